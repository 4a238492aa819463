package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 1 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompProcessingException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 1.
     */
    public PPCompProcessingException() {
        super(1);
    }
}
