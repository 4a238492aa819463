package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 72 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompNoBalanceException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 72.
     */
    public PPCompNoBalanceException() {
        super(72);
    }
}
