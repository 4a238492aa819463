package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 65 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCardExpiredException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 65.
     */
    public PPCompCardExpiredException() {
        super(65);
    }
}
