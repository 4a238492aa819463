package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 22 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompNoApplicException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 22.
     */
    public PPCompNoApplicException() {
        super(22);
    }
}
