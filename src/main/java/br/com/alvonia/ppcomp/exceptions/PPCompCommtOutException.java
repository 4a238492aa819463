package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 34 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCommtOutException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 34.
     */
    public PPCompCommtOutException() {
        super(34);
    }
}
