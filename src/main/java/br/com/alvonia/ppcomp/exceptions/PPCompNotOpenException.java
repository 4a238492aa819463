package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 15 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompNotOpenException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 15.
     */
    public PPCompNotOpenException() {
        super(15);
    }
}
