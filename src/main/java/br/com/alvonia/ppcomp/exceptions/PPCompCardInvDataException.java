package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 69 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCardInvDataException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 69.
     */
    public PPCompCardInvDataException() {
        super(69);
    }
}
