package br.com.talrezo.gpos720.emv;

import com.ftpos.library.smartpos.nfcreader.OnNfcReaderCallback;

/**
 * NFC reader callback for HCLESS: stores the card ATR or records the
 * reader error in the transaction result.
 */
final class HclessNfcCallback implements OnNfcReaderCallback {

    @Override
    public final void onCardATR(final byte[] atr) {
        // The ATR or error is recorded before the reader is marked done.
        HCLESS.atr = atr;
        HCLESS.readerDone();
    }

    @Override
    public final void onError(final int error) {
        HCLESS.emvResult.setErrorCode(error, -21);
        HCLESS.readerDone();
    }
}
