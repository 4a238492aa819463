/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the contact IC card reader, answering from the card inserted with Cards.insertIcc.
 */
package com.ftpos.library.smartpos.icreader;

import android.content.Context;

import com.ftpos.library.smartpos.card.Cards;
import com.ftpos.library.smartpos.card.SimulatedCard;
import com.ftpos.library.smartpos.datautils.BytesTypeValue;
import com.ftpos.library.smartpos.datautils.IntTypeValue;

public class IcReader {
    private static IcReader instance;

    private IcReader() {
    }

    public static synchronized IcReader getInstance(Context context) {
        if (instance == null) {
            instance = new IcReader();
        }
        return instance;
    }

    /** Data 1 when a card is inserted, 0 when not. */
    public int getCardStatus(IntTypeValue status) {
        status.setData(Cards.icc() != null ? 1 : 0);
        return 0;
    }

    /** Powers the card up and gives its ATR. */
    public int reset(BytesTypeValue atr) {
        SimulatedCard card = Cards.icc();
        if (card == null) {
            return Cards.NO_CARD;
        }
        atr.setData(card.powerOn());
        return 0;
    }

    public int close() {
        SimulatedCard card = Cards.icc();
        if (card != null) {
            card.powerOff();
        }
        return 0;
    }

    public int sendApduCustomer(byte[] cmd, int len, byte[] out, int[] outLen) {
        return Cards.exchange(Cards.icc(), cmd, len, out, outLen);
    }
}
