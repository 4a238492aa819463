package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 82 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCTLSSInvalidatException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 82.
     */
    public PPCompCTLSSInvalidatException() {
        super(82);
    }
}
