package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 60 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompDumbCardException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 60.
     */
    public PPCompDumbCardException() {
        super(60);
    }
}
