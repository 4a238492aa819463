/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the EMV service: parameter sets, terminal data (setTLV/getTLV), the kernel run (EmvKernel) and
 * the card search.
 */
package com.ftpos.library.smartpos.emv;

import android.content.Context;

import com.ftpos.library.smartpos.bean.Tlv;
import com.ftpos.library.smartpos.card.Cards;
import com.ftpos.library.smartpos.pin.OnPinInputListener;
import com.ftpos.library.smartpos.pin.PinPad;
import com.ftpos.library.smartpos.pin.PinSeting;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Emv {
    private static Emv instance;

    /** Terminal and transaction data given by setTLV, kept across runs. */
    final Map<String, String> terminal = new ConcurrentHashMap<>();
    volatile Map<String, String> defaults = Map.of();
    final List<Map<String, String>> contactAids = new CopyOnWriteArrayList<>();
    final List<Map<String, String>> contactlessAids = new CopyOnWriteArrayList<>();
    private final List<CAPublicKeyInfo> caKeys = new CopyOnWriteArrayList<>();
    /** The last kernel run: getTLV answers from its data after it ended. */
    private volatile EmvKernel kernel;

    private Emv() {
    }

    public static synchronized Emv getInstance(Context context) {
        if (instance == null) {
            instance = new Emv();
        }
        return instance;
    }

    public void switchDebug(int on) {
        // the stand-in has no kernel trace
    }

    /** 0 adds (or replaces, by AID) a contact parameter set, 1 deletes it, 2 clears all. */
    public int manageEmvAppParameters(int op, byte[] tlv) {
        if (op == 2 && (kernel == null || kernel.ended())) {
            // clearing the tables before a new transaction also drops the last run's data
            kernel = null;
        }
        return manage(contactAids, op, tlv);
    }

    /** The same for the contactless parameter sets. */
    public int manageEmvclAppParameters(int op, byte[] tlv) {
        return manage(contactlessAids, op, tlv);
    }

    private static int manage(List<Map<String, String>> sets, int op, byte[] tlv) {
        if (op == 2) {
            sets.clear();
            return 0;
        }
        if (tlv == null || op < 0 || op > 1) {
            return -1;
        }
        Map<String, String> set;
        try {
            set = Tlv.flat(tlv, new LinkedHashMap<>());
        } catch (IllegalArgumentException e) {
            return -1;
        }
        String aid = set.get("9F06");
        if (aid == null) {
            return -1;
        }
        sets.removeIf(s -> aid.equals(s.get("9F06")));
        if (op == 0) {
            sets.add(set);
        }
        return 0;
    }

    /** 0 adds (or replaces, by RID and index) a key, 1 deletes it, 2 clears all. */
    public int manageCAPubKey(int op, CAPublicKeyInfo key) {
        if (op == 2) {
            caKeys.clear();
            return 0;
        }
        if (key == null || key.rid == null || key.rid.length < 5 || op < 0 || op > 1
                || (op == 0 && (key.pubKey == null || key.pubKey.length == 0 || key.exponent == null))) {
            return -1;
        }
        caKeys.removeIf(k -> k.index == key.index
                && Arrays.equals(Arrays.copyOf(k.rid, 5), Arrays.copyOf(key.rid, 5)));
        if (op == 0) {
            caKeys.add(key);
        }
        return 0;
    }

    public int manageDRL(int op, byte[] drl) {
        return 0;
    }

    public int setCRL(int op, byte[] crl) {
        return 0;
    }

    public int setExceptionList(int op, byte[] list) {
        return 0;
    }

    public int setDefaultAppParameters(byte[] tlv) {
        try {
            defaults = Tlv.flat(tlv, new ConcurrentHashMap<>());
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The IFD serial number (9F1E) of the default parameters, as text. */
    public String getDefaultIFDSerial() {
        String serial = defaults.get("9F1E");
        return serial == null ? "00000000" : new String(Tlv.bytes(serial), StandardCharsets.US_ASCII);
    }

    /** Sets (or, with an empty value, removes) a terminal data object. */
    public int setTLV(String tag, String value) {
        try {
            if (tag == null || Tlv.bytes(tag).length == 0) {
                return -1;
            }
            if (value == null || value.isEmpty()) {
                terminal.remove(tag.toUpperCase());
            } else {
                terminal.put(tag.toUpperCase(), Tlv.hex(Tlv.bytes(value)));
            }
            return 0;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Writes tag, one length byte (81 and the length for tag 90) and value to out; len[0] gets
     * that total, or 0 when the tag is absent.
     */
    public int getTLV(String tag, byte[] out, int[] len) {
        String value = tag == null ? null : lookup(tag.toUpperCase());
        if (value == null || tag.length() % 2 != 0) {
            len[0] = 0;
            return -1;
        }
        byte[] t = Tlv.bytes(tag);
        byte[] v = Tlv.bytes(value);
        byte[] l = tag.equals("90") ? new byte[] {(byte) 0x81, (byte) v.length} : new byte[] {(byte) v.length};
        byte[] all = Arrays.copyOf(t, t.length + l.length + v.length);
        System.arraycopy(l, 0, all, t.length, l.length);
        System.arraycopy(v, 0, all, t.length + l.length, v.length);
        System.arraycopy(all, 0, out, 0, Math.min(all.length, out.length));
        len[0] = all.length;
        return 0;
    }

    String lookup(String tag) {
        EmvKernel k = kernel;
        if (k != null) {
            return k.lookup(tag);
        }
        String v = terminal.get(tag);
        return v != null ? v : defaults.get(tag);
    }

    /** Answers the callback the kernel waits on; -1 when no kernel runs. */
    public int respondEvent(String answer) {
        EmvKernel k = target();
        if (k == null || k.ended()) {
            return -1;
        }
        k.answer(answer);
        return 0;
    }

    /** A kernel thread acts on its own run only, even once a newer run started. */
    private EmvKernel target() {
        EmvKernel self = EmvKernel.self();
        return self != null ? self : kernel;
    }

    public int startEMV(Amount amount, TransRequest request, OnEmvResponse callback) {
        if (amount == null || request == null || callback == null) {
            return -1;
        }
        EmvKernel k;
        synchronized (this) {
            if (kernel != null && !kernel.ended()) {
                return -1;
            }
            k = new EmvKernel(this, amount, request, callback,
                    request.cardType == 2 ? Cards.contactless() : request.cardType == 1 ? Cards.icc() : null);
            kernel = k;
        }
        k.start();
        return 0;
    }

    /** Ends a running kernel: its waits end and onEndProcess(1, null) is called once. */
    public int stopEMV() {
        EmvKernel k = target();
        if (k != null) {
            k.stop();
        }
        return 0;
    }

    /**
     * The host's answer, used once the kernel's onOnlineProcess is answered: onlineResult 0 the
     * host answered (the ARC decides), 1 declined or not reached. The second value (the callers
     * pass null) is not used.
     */
    public int setIssuerOnlineResponseData(int onlineResult, String unused, String arc, String authData,
                                           String script71, String script72) {
        EmvKernel k = target();
        if (k == null || !k.waitingOnline()) {
            return -1;
        }
        k.issuerResponse(onlineResult, arc, authData, script71, script72);
        return 0;
    }

    /** Waits up to timeout seconds for an inserted (1) or presented (2) card; 89 on timeout. */
    public int searchCard(int timeoutSeconds, OnSearchCardCallback callback) {
        long end = System.currentTimeMillis() + Math.max(0, timeoutSeconds) * 1000L;
        Thread t = new Thread(() -> {
            while (true) {
                int type = Cards.icc() != null ? 1 : Cards.contactless() != null ? 2 : 0;
                if (type != 0) {
                    callback.onSuccess(type, new TrackData());
                    return;
                }
                if (System.currentTimeMillis() >= end) {
                    callback.onError(89);
                    return;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    callback.onError(89);
                    return;
                }
            }
        }, "emv-search");
        t.setDaemon(true);
        t.start();
        return 0;
    }

    /** An offline PIN that the running kernel waits for is verified by the card (VERIFY). */
    public int StartPinInput(PinSeting settings, OnPinInputListener listener) {
        EmvKernel k = target();
        return PinPad.start(settings, listener, k != null ? k.offlinePinCard() : null);
    }
}
