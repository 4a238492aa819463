package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 33 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompRspErrException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 33.
     */
    public PPCompRspErrException() {
        super(33);
    }
}
