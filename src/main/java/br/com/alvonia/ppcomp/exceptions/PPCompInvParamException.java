package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 11 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompInvParamException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 11.
     */
    public PPCompInvParamException() {
        super(11);
    }
}
