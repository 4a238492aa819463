/*
 * Holds one process-wide record of a transaction's online result, cardholder outcome and library
 * error code, created lazily with double-checked locking on a volatile field. reset restores the
 * unset values. setErrorCode either records an explicit code or translates a kernel status into
 * the library's own error numbers, and a kernel status never replaces an error already recorded.
 */
package br.com.talrezo.gpos720.emv;

import br.com.talrezo.gpos720.TraceLogger;

class EmvResult {
    private static final TraceLogger LOG = new TraceLogger(EmvResult.class.getSimpleName());
    private static volatile EmvResult instance;

    /**
     * Raw online result as passed to completeTransaction; -1 until set.
     */
    int onlineResult;
    /**
     * Cardholder verification outcome chosen in processTransaction; -1 means none was chosen.
     */
    int outcome;
    /**
     * Zero means no error; LEMV.finalResult returns this value instead of its own argument
     * whenever it is nonzero.
     */
    int errorCode;

    static EmvResult getInstance() {
        if (instance == null) {
            synchronized (EmvResult.class) {
                if (instance == null) {
                    instance = new EmvResult();
                }
            }
        }
        return instance;
    }

    private EmvResult() {
        reset();
    }

    /**
     * The -1 values mark outcome and online result as unset, and processTransaction reports any
     * value not above zero as byte 0.
     */
    final void reset() {
        onlineResult = -1;
        outcome = -1;
        errorCode = 0;
    }

    /**
     * A nonzero code always overwrites the error; the kernel status is mapped only when no error is
     * set yet.
     */
    final void setErrorCode(int status, int code) {
        if (code != 0) {
            errorCode = code;
        }

        LOG.nest('+');

        // maps the kernel result code to the library's return code
        if (errorCode == 0) {
            switch (status) {
                case -536739836:
                case 21:
                    errorCode = -88;
                    break;

                case -536739833:
                case 89:
                    errorCode = -6;
                    break;

                // Statuses in this group leave errorCode at 0, so they count as success.
                case -536739830:
                case -536739829:
                case -536739826:
                case -536739822:
                case 0:
                case 3:
                case 9:
                case 16:
                case 50:
                case 53:
                case 62:
                case 63:
                case 65:
                case 66:
                case 67:
                case 69:
                case 70:
                case 71:
                case 73:
                    break;

                case -536739823:
                case -536674301:
                case 1:
                case 34:
                case 35:
                case 43:
                    errorCode = -1;
                    break;

                case 2:
                case 32:
                    errorCode = -82;
                    break;

                case 4:
                case 118:
                    errorCode = -3;
                    break;

                case 7:
                case 87:
                    errorCode = -2;
                    break;

                case 20:
                    errorCode = -5;
                    break;

                case 22:
                case 136:
                    errorCode = -80;
                    break;

                case 24:
                case 26:
                    errorCode = -84;
                    break;

                case 29:
                case 33:
                case 38:
                    errorCode = -83;
                    break;

                case 39:
                    errorCode = -81;
                    break;

                case 40:
                    errorCode = -90;
                    break;

                case 76:
                    errorCode = -94;
                    break;

                case 77:
                case 78:
                case 85:
                case 86:
                    errorCode = -23;
                    break;

                case 80:
                    errorCode = -21;
                    break;

                case 91:
                    errorCode = -96;
                    break;

                // Any status not listed, such as 5, becomes -89.
                default:
                    errorCode = -89;
                    break;
            }
        }
        LOG.nest('-');
    }
}
