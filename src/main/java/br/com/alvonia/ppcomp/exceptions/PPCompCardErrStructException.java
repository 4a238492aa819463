package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 66 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCardErrStructException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 66.
     */
    public PPCompCardErrStructException() {
        super(66);
    }
}
