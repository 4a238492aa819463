package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 8001 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompJNIException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 8001.
     */
    public PPCompJNIException() {
        super(8001);
    }
}
