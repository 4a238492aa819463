/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the PIN keypad service. It reads the Buttons set in PinSeting (clicks), builds an ISO 9564
 * format 0 PIN block from the PAN and encrypts it under the chosen key through the KeyManager. An
 * offline PIN goes to the card instead, in a VERIFY, and its status word is the outcome.
 * start() is called by Emv.StartPinInput, cancel() by Device.cancelOperation.
 */
package com.ftpos.library.smartpos.pin;

import android.widget.Button;

import com.ftpos.library.smartpos.bean.Tlv;
import com.ftpos.library.smartpos.card.SimulatedCard;
import com.ftpos.library.smartpos.datautils.BytesTypeValue;
import com.ftpos.library.smartpos.keymanager.KeyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PinPad {
    /** PIN length outside [min, max] on OK (PinPlug.mapErrorCode: default, -403). */
    private static final int ERR_PIN_LENGTH = 40;
    /** PIN key missing or encryption failed (PinPlug.mapErrorCode: default, -403). */
    private static final int ERR_PIN_KEY = 41;
    private static final int DEFAULT_TIMEOUT_S = 60;
    private static final int KEY_TYPE_DUKPT = 1;
    private static final int KEY_TYPE_WORKING = 4;

    private static PinPad active;

    private final OnPinInputListener listener;
    private final int keyType;
    private final int keyIndex;
    private final boolean byPass;
    private final String pan;
    private final int minLen;
    private final int maxLen;
    private final long timeoutMs;
    private final SimulatedCard offlineCard;
    private final StringBuilder pin = new StringBuilder();
    private long deadline;
    private boolean done;

    private PinPad(PinSeting s, OnPinInputListener listener, SimulatedCard offlineCard) {
        this.listener = listener;
        this.offlineCard = offlineCard;
        keyType = s.onlinePinKeyType;
        keyIndex = s.onlinePinKeyIndex;
        byPass = s.onlinePinByPass;
        pan = s.pan;
        minLen = s.minPinLen;
        maxLen = Math.min(s.maxPinLen, 12);
        timeoutMs = 1000L * (s.timeout > 0 ? s.timeout : DEFAULT_TIMEOUT_S);
    }

    /**
     * Starts an entry on the settings' Buttons; an entry still active is dropped silently. With an
     * offline card, the PIN typed is verified by that card.
     */
    public static int start(PinSeting settings, OnPinInputListener listener, SimulatedCard offlineCard) {
        if (settings == null || listener == null) {
            return -1;
        }
        PinPad pad = new PinPad(settings, listener, offlineCard);
        PinPad old;
        synchronized (PinPad.class) {
            old = active;
            active = pad;
        }
        if (old != null) {
            old.finish();
        }
        List<Character> digits = new ArrayList<>();
        for (char c = '0'; c <= '9'; c++) {
            digits.add(c);
        }
        if (settings.randomKeyboard) {
            Collections.shuffle(digits);
        }
        Button[] buttons = settings.buttonNum != null ? settings.buttonNum : new Button[0];
        for (int i = 0; i < buttons.length && i < 10; i++) {
            if (buttons[i] == null) {
                continue;
            }
            char digit = digits.get(i);
            if (settings.randomKeyboard) {
                listener.onSetDigits(buttons[i], digit);
            }
            buttons[i].setOnClickListener(v -> pad.digit(digit));
        }
        if (settings.buttonDel != null) {
            settings.buttonDel.setOnClickListener(v -> pad.delete());
        }
        if (settings.buttonCancel != null) {
            settings.buttonCancel.setOnClickListener(v -> {
                if (pad.finish()) {
                    listener.onCancel();
                }
            });
        }
        if (settings.buttonOK != null) {
            settings.buttonOK.setOnClickListener(v -> pad.confirm());
        }
        synchronized (pad) {
            pad.deadline = System.currentTimeMillis() + pad.timeoutMs;
        }
        Thread timer = new Thread(pad::waitTimeout, "PinPad-timeout");
        timer.setDaemon(true);
        timer.start();
        return 0;
    }

    /** Ends the active entry, if any, with onCancel. */
    public static void cancel() {
        PinPad pad;
        synchronized (PinPad.class) {
            pad = active;
        }
        if (pad != null && pad.finish()) {
            pad.listener.onCancel();
        }
    }

    /** Marks the entry ended; true only for the call that ended it. */
    private boolean finish() {
        synchronized (this) {
            if (done) {
                return false;
            }
            done = true;
            notifyAll();
        }
        synchronized (PinPad.class) {
            if (active == this) {
                active = null;
            }
        }
        return true;
    }

    private void waitTimeout() {
        synchronized (this) {
            while (!done) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        if (finish()) {
            listener.onTimeout();
        }
    }

    private void digit(char digit) {
        int count;
        synchronized (this) {
            if (done) {
                return;
            }
            deadline = System.currentTimeMillis() + timeoutMs;
            if (pin.length() >= maxLen) {
                return;
            }
            pin.append(digit);
            count = pin.length();
        }
        listener.onDispalyPin(count, 0);
    }

    private void delete() {
        int count;
        synchronized (this) {
            if (done) {
                return;
            }
            deadline = System.currentTimeMillis() + timeoutMs;
            if (pin.length() > 0) {
                pin.setLength(pin.length() - 1);
            }
            count = pin.length();
        }
        listener.onDispalyPin(count, 0);
    }

    private void confirm() {
        String entered;
        synchronized (this) {
            entered = pin.toString();
        }
        int len = entered.length();
        boolean valid = len == 0 ? byPass : len >= minLen && len <= maxLen;
        if (!finish()) {
            return;
        }
        if (!valid) {
            listener.onError(ERR_PIN_LENGTH);
        } else if (len == 0) {
            // PIN bypassed: no block (the caller keeps a zeroed one).
            listener.onSuccess(null);
        } else if (offlineCard != null) {
            verify(entered);
        } else {
            byte[] block = encrypt(clearBlock(entered, pan));
            if (block == null) {
                listener.onError(ERR_PIN_KEY);
            } else {
                listener.onSuccess(block);
            }
        }
    }

    /**
     * VERIFY with the plaintext PIN block (ISO 9564 format 2): 9000 is reported through onSuccess,
     * another status word through onError. From its own thread, as the device's service reports.
     */
    private void verify(String entered) {
        byte[] apdu = Tlv.bytes("0020008008" + SimulatedCard.plainPinBlock(entered));
        Thread t = new Thread(() -> {
            byte[] r = offlineCard.transmit(apdu);
            int sw = (r[r.length - 2] & 0xFF) << 8 | r[r.length - 1] & 0xFF;
            if (sw == 0x9000) {
                listener.onSuccess(null);
            } else {
                listener.onError(sw);
            }
        }, "PinPad-verify");
        t.setDaemon(true);
        t.start();
    }

    /** Key type 4: the working key loaded into module 4; 1: the DUKPT key (PIN variant). */
    private byte[] encrypt(byte[] clear) {
        if (keyType != KEY_TYPE_WORKING && keyType != KEY_TYPE_DUKPT) {
            // No online key set (offline PIN): the block is handed over in clear.
            return clear;
        }
        BytesTypeValue out = new BytesTypeValue();
        int res = KeyManager.getInstance(null).symEncryptByIndex(keyType == KEY_TYPE_DUKPT ? 1 : 4,
                keyIndex, keyType == KEY_TYPE_DUKPT ? 1 : 2, 1, new byte[8], 8, clear, 8, 2, out);
        return res == 0 ? out.getData() : null;
    }

    /** ISO 9564 format 0: PIN field XOR the PAN field (12 rightmost digits without check digit). */
    static byte[] clearBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length()))
                .append(pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = pan == null ? "" : pan.replaceAll("[^0-9]", "");
        digits = digits.isEmpty() ? "" : digits.substring(0, digits.length() - 1);
        if (digits.length() > 12) {
            digits = digits.substring(digits.length() - 12);
        }
        String panField = "0000" + "0".repeat(12 - digits.length()) + digits;
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            int p = Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16);
            int a = Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16);
            block[i] = (byte) (p ^ a);
        }
        return block;
    }
}
