package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 17 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompInvModelException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 17.
     */
    public PPCompInvModelException() {
        super(17);
    }
}
