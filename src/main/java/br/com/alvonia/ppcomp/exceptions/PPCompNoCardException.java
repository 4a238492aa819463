package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 43 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompNoCardException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 43.
     */
    public PPCompNoCardException() {
        super(43);
    }
}
