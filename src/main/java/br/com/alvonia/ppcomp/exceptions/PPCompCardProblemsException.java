package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 68 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCardProblemsException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 68.
     */
    public PPCompCardProblemsException() {
        super(68);
    }
}
