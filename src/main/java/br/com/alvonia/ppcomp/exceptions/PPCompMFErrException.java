package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 102 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompMFErrException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 102.
     */
    public PPCompMFErrException() {
        super(102);
    }
}
