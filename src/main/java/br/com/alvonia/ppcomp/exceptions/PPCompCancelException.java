package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 13 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCancelException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 13.
     */
    public PPCompCancelException() {
        super(13);
    }
}
