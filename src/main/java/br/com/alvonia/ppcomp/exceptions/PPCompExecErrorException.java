package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 16 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompExecErrorException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 16.
     */
    public PPCompExecErrorException() {
        super(16);
    }
}
