package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 61 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompErrCardException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 61.
     */
    public PPCompErrCardException() {
        super(61);
    }
}
