package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 20 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompTabExpException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 20.
     */
    public PPCompTabExpException() {
        super(20);
    }
}
