package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 79 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompCardBlockedException extends PPCompException {
    /**
     * Takes no arguments; every instance carries the fixed status 79.
     */
    public PPCompCardBlockedException() {
        super(79);
    }
}
