package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 32 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompUnknownStatException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 32.
     */
    public PPCompUnknownStatException() {
        super(32);
    }
}
