package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 80 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCTLSSMultipleException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 80.
     */
    public PPCompCTLSSMultipleException() {
        super(80);
    }
}
