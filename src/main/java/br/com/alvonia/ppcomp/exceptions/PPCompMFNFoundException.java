package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 100 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompMFNFoundException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 100.
     */
    public PPCompMFNFoundException() {
        super(100);
    }
}
