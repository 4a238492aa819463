package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 19 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompErrMandatException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 19.
     */
    public PPCompErrMandatException() {
        super(19);
    }
}
