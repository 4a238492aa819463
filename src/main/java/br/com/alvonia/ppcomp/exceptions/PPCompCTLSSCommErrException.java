package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 81 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCTLSSCommErrException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 81.
     */
    public PPCompCTLSSCommErrException() {
        super(81);
    }
}
