package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 40 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompIntErrException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 40.
     */
    public PPCompIntErrException() {
        super(40);
    }
}
