package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 42 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompErrPinException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 42.
     */
    public PPCompErrPinException() {
        super(42);
    }
}
