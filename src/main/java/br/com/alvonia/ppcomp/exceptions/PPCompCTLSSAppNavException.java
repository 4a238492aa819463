package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 84 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCTLSSAppNavException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 84.
     */
    public PPCompCTLSSAppNavException() {
        super(84);
    }
}
