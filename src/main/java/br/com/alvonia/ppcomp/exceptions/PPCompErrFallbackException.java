package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 76 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompErrFallbackException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 76.
     */
    public PPCompErrFallbackException() {
        super(76);
    }
}
