package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 74 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCardNotEffectException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 74.
     */
    public PPCompCardNotEffectException() {
        super(74);
    }
}
