package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 3 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompNoSecException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 3.
     */
    public PPCompNoSecException() {
        super(3);
    }
}
