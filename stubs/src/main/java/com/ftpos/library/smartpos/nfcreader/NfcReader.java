/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the contactless reader, answering from the card presented with Cards.presentContactless.
 */
package com.ftpos.library.smartpos.nfcreader;

import android.content.Context;

import com.ftpos.library.smartpos.card.Cards;
import com.ftpos.library.smartpos.card.SimulatedCard;

public class NfcReader {
    private static NfcReader instance;
    private volatile boolean fieldOn;

    private NfcReader() {
    }

    public static synchronized NfcReader getInstance(Context context) {
        if (instance == null) {
            instance = new NfcReader();
        }
        return instance;
    }

    public int checkNFCCardreader() {
        return 0;
    }

    /** Switches the field on. */
    public int mifarePowerOn() {
        fieldOn = true;
        return 0;
    }

    public int close() {
        fieldOn = false;
        SimulatedCard card = Cards.contactless();
        if (card != null) {
            card.powerOff();
        }
        return 0;
    }

    public boolean isExist() {
        return Cards.contactless() != null;
    }

    /** Waits up to timeout seconds, on its own thread, for a card to activate. */
    public int openCard(int timeout, OnNfcReaderCallback callback) {
        long end = System.currentTimeMillis() + Math.max(0, timeout) * 1000L;
        fieldOn = true;
        Thread t = new Thread(() -> {
            while (true) {
                SimulatedCard card = Cards.contactless();
                if (card != null && fieldOn) {
                    callback.onCardATR(card.powerOn());
                    return;
                }
                if (!fieldOn || System.currentTimeMillis() >= end) {
                    callback.onError(Cards.NO_CARD);
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    callback.onError(Cards.NO_CARD);
                    return;
                }
            }
        }, "nfc-open");
        t.setDaemon(true);
        t.start();
        return 0;
    }

    public int sendApduCustomer(byte[] cmd, int len, byte[] out, int[] outLen) {
        return Cards.exchange(Cards.contactless(), cmd, len, out, outLen);
    }
}
