package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 12 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompTimeoutException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 12.
     */
    public PPCompTimeoutException() {
        super(12);
    }
}
