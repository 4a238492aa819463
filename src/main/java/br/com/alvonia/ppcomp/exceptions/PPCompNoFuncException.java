package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 18 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompNoFuncException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 18.
     */
    public PPCompNoFuncException() {
        super(18);
    }
}
