package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 31 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCommErrException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 31.
     */
    public PPCompCommErrException() {
        super(31);
    }
}
