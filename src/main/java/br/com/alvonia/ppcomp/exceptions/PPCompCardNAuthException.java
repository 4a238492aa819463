package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 64 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCardNAuthException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 64.
     */
    public PPCompCardNAuthException() {
        super(64);
    }
}
