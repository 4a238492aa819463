package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 52 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompSamInvException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 52.
     */
    public PPCompSamInvException() {
        super(52);
    }
}
