package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 73 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompLimitExcException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 73.
     */
    public PPCompLimitExcException() {
        super(73);
    }
}
