package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 41 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompMCDataErrException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 41.
     */
    public PPCompMCDataErrException() {
        super(41);
    }
}
