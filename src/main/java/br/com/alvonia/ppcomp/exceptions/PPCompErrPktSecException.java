package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 9 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompErrPktSecException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 9.
     */
    public PPCompErrPktSecException() {
        super(9);
    }
}
