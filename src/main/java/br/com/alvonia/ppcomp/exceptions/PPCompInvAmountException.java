package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 77 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompInvAmountException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 77.
     */
    public PPCompInvAmountException() {
        super(77);
    }
}
