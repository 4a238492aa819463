package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 71 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCardAppNautException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 71.
     */
    public PPCompCardAppNautException() {
        super(71);
    }
}
