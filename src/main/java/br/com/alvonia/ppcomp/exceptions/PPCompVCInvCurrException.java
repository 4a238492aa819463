package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 75 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompVCInvCurrException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 75.
     */
    public PPCompVCInvCurrException() {
        super(75);
    }
}
