package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 70 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCardAppNavException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 70.
     */
    public PPCompCardAppNavException() {
        super(70);
    }
}
