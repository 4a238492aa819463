package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 14 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompAlreadyOpenException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 14.
     */
    public PPCompAlreadyOpenException() {
        super(14);
    }
}
