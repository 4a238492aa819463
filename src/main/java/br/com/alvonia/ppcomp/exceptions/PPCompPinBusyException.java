package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 44 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompPinBusyException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 44.
     */
    public PPCompPinBusyException() {
        super(44);
    }
}
