package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 85 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCTLSSAppNautException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 85.
     */
    public PPCompCTLSSAppNautException() {
        super(85);
    }
}
