package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 35 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompDataNotFoundException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 35.
     */
    public PPCompDataNotFoundException() {
        super(35);
    }
}
