/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the SAM reader (slots 1 and 2), answering from the SAMs inserted with Cards.insertSam.
 */
package com.ftpos.library.smartpos.psamreader;

import android.content.Context;

import com.ftpos.library.smartpos.card.Cards;
import com.ftpos.library.smartpos.card.SimulatedCard;
import com.ftpos.library.smartpos.datautils.BytesTypeValue;
import com.ftpos.library.smartpos.datautils.IntTypeValue;

public class PsamReader {
    private static PsamReader instance;

    private PsamReader() {
    }

    public static synchronized PsamReader getInstance(Context context) {
        if (instance == null) {
            instance = new PsamReader();
        }
        return instance;
    }

    public int getCardStatus(int slot, IntTypeValue status) {
        if (slot != 1 && slot != 2) {
            return Cards.BAD_PARAMETER;
        }
        status.setData(Cards.sam(slot) != null ? 1 : 0);
        return 0;
    }

    public int reset(int slot, BytesTypeValue atr) {
        SimulatedCard card = Cards.sam(slot);
        if (card == null) {
            return Cards.NO_CARD;
        }
        atr.setData(card.powerOn());
        return 0;
    }

    public int close(int slot) {
        SimulatedCard card = Cards.sam(slot);
        if (card != null) {
            card.powerOff();
        }
        return 0;
    }

    public int sendApduCustomer(int slot, byte[] cmd, int len, byte[] out, int[] outLen) {
        return Cards.exchange(Cards.sam(slot), cmd, len, out, outLen);
    }
}
