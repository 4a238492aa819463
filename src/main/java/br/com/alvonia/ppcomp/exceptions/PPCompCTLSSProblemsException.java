package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 83 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCTLSSProblemsException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 83.
     */
    public PPCompCTLSSProblemsException() {
        super(83);
    }
}
