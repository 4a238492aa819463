package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 10 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompInvCallException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 10.
     */
    public PPCompInvCallException() {
        super(10);
    }
}
