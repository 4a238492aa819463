/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the answer of NfcReader.openCard.
 */
package com.ftpos.library.smartpos.nfcreader;

public interface OnNfcReaderCallback {
    void onCardATR(byte[] atr);

    void onError(int error);
}
