package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 1000 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompErrException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 1000.
     */
    public PPCompErrException() {
        super(1000);
    }
}
