/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the card slots of the simulated terminal (stand-in only): tests insert and remove the ICC, the
 * SAMs (slots 1 and 2) and the contactless card here; the readers and the EMV kernel use them.
 */
package com.ftpos.library.smartpos.card;

import java.util.Arrays;

public final class Cards {
    /** Reader return codes: no card in the slot, card not powered, bad parameter. */
    public static final int NO_CARD = 80;
    public static final int NOT_POWERED = 81;
    public static final int BAD_PARAMETER = 262;

    private static SimulatedCard icc;
    private static SimulatedCard contactless;
    private static final SimulatedCard[] sams = new SimulatedCard[2];

    private Cards() {
    }

    public static synchronized void insertIcc(SimulatedCard card) {
        card.powerOff();
        icc = card;
    }

    public static synchronized void removeIcc() {
        if (icc != null) {
            icc.powerOff();
        }
        icc = null;
    }

    public static synchronized SimulatedCard icc() {
        return icc;
    }

    /** Inserts a SAM in slot 1 or 2. */
    public static synchronized void insertSam(int slot, SimulatedCard card) {
        card.powerOff();
        sams[slot - 1] = card;
    }

    public static synchronized void removeSam(int slot) {
        if (sams[slot - 1] != null) {
            sams[slot - 1].powerOff();
        }
        sams[slot - 1] = null;
    }

    public static synchronized SimulatedCard sam(int slot) {
        return slot == 1 || slot == 2 ? sams[slot - 1] : null;
    }

    public static synchronized void presentContactless(SimulatedCard card) {
        card.powerOff();
        contactless = card;
    }

    public static synchronized void removeContactless() {
        if (contactless != null) {
            contactless.powerOff();
        }
        contactless = null;
    }

    public static synchronized SimulatedCard contactless() {
        return contactless;
    }

    /** One APDU exchange as the readers do it: the answer (data and status word) goes to out. */
    public static int exchange(SimulatedCard card, byte[] cmd, int len, byte[] out, int[] outLen) {
        if (card == null) {
            return NO_CARD;
        }
        if (!card.isPowered()) {
            return NOT_POWERED;
        }
        if (cmd == null || len < 4 || len > cmd.length || out == null || outLen == null || outLen.length == 0) {
            return BAD_PARAMETER;
        }
        byte[] answer = card.transmit(Arrays.copyOf(cmd, len));
        if (answer.length > out.length) {
            return BAD_PARAMETER;
        }
        System.arraycopy(answer, 0, out, 0, answer.length);
        outLen[0] = answer.length;
        return 0;
    }
}
