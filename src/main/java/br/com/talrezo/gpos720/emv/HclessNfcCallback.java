package br.com.talrezo.gpos720.emv;

import com.ftpos.library.smartpos.nfcreader.OnNfcReaderCallback;

/**
 * NFC reader callback for HCLESS: stores the card ATR or records the
 * reader error in the transaction result.
 */
final class HclessNfcCallback implements OnNfcReaderCallback {

    @Override
    public final void onCardATR(final byte[] atr) {
        // The reader is marked done before the ATR or error is recorded.
        HCLESS.readerDone();
        HCLESS.atr = atr;
    }

    @Override
    public final void onError(final int error) {
        HCLESS.readerDone();
        HCLESS.emvResult.setErrorCode(error, -21);
    }
}
