package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 62 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCardInvException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 62.
     */
    public PPCompCardInvException() {
        super(62);
    }
}
