package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 50 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompSamErrException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 50.
     */
    public PPCompSamErrException() {
        super(50);
    }
}
