package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 45 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompRspOverflowException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 45.
     */
    public PPCompRspOverflowException() {
        super(45);
    }
}
