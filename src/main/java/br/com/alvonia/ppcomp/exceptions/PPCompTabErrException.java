package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 21 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompTabErrException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 21.
     */
    public PPCompTabErrException() {
        super(21);
    }
}
