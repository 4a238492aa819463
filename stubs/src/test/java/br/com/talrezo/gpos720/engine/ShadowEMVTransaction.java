// Stand-in for the pinpad engine (the terminal's native library), run as a Robolectric shadow:
// the natives of EMVTransaction (PIN for the contact kernel, terminal data).
package br.com.talrezo.gpos720.engine;

import br.com.talrezo.gpos720.emv.EMVTransaction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EMVTransaction.class)
public class ShadowEMVTransaction {

    /** Online PIN through PinPlug.getPIN with the running GOC's key; 0 captured, 1 failed, 2 cancelled. */
    @Implementation
    protected int getOnlinePIN() {
        return EmvCommands.capturePin(false, 0);
    }

    /** Offline PIN (the card checks it); same answers, 3 when no tries are left. */
    @Implementation
    protected int getOfflinePIN(int getPinValue) {
        return EmvCommands.capturePin(true, getPinValue);
    }

    @Implementation
    protected static void setPINResult(int pinResult) {
        EmvCommands.pinResult(pinResult);
    }

    /** Terminal data from the running GCR/GOC and the current AID record; null when unknown. */
    @Implementation
    protected static byte[] getTermData(int tag) {
        return EmvCommands.termData(tag);
    }
}
