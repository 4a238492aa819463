package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 78 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompErrMaxAidException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 78.
     */
    public PPCompErrMaxAidException() {
        super(78);
    }
}
