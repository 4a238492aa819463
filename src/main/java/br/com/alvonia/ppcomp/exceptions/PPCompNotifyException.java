package br.com.alvonia.ppcomp.exceptions;

import br.com.alvonia.ppcomp.PPCompException;

/**
 * Status 2 of the pinpad (see {@link PPCompException#set(int)}).
 */
public class PPCompNotifyException extends PPCompException {
    /**
     * The only status here that also carries the caller's description; the status is always 2.
     */
    public PPCompNotifyException(String description) {
        super(2, description);
    }
}
