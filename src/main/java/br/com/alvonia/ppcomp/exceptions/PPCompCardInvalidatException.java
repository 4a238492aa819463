package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 67 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCardInvalidatException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 67.
     */
    public PPCompCardInvalidatException() {
        super(67);
    }
}
