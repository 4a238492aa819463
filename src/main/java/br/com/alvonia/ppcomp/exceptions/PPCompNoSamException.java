package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 51 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompNoSamException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 51.
     */
    public PPCompNoSamException() {
        super(51);
    }
}
