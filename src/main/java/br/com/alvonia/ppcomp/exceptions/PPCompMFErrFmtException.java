package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 101 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompMFErrFmtException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 101.
     */
    public PPCompMFErrFmtException() {
        super(101);
    }
}
