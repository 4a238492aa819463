/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * a simulated smart card (stand-in only, no such class in the SDK). It has an ATR and a list of
 * EMV applications, each with its FCI and record data as tag -> hex value, and answers APDUs as a
 * plain card does. A SAM is a card with an ATR and no applications. It may hold an offline PIN
 * with its try counter (9F17), checked by VERIFY.
 */
package com.ftpos.library.smartpos.card;

import com.ftpos.library.smartpos.bean.Tlv;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimulatedCard {
    /** Tags the card gives in its GET PROCESSING OPTIONS and GENERATE AC answers, not in records. */
    private static final Set<String> NOT_IN_RECORDS = Set.of("82", "94", "9F10", "9F26", "9F27", "9F36");

    private final byte[] atr;
    private final List<Application> apps = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private byte[] key = Tlv.bytes("0123456789ABCDEFFEDCBA9876543210");
    private boolean powered;
    private Application selected;
    private byte[] pending;
    private String pin;
    private int pinTryLimit;
    private int pinTries;
    private boolean pinVerified;

    public SimulatedCard(String atrHex) {
        atr = Tlv.bytes(atrHex);
    }

    /** Adds an EMV application with this AID (hex) and returns it to be filled. */
    public Application application(String aidHex) {
        Application app = new Application(this, aidHex.toUpperCase());
        apps.add(app);
        return app;
    }

    /** Sets the card's 16-byte 3DES key used for the application cryptograms. */
    public SimulatedCard key(String hex) {
        byte[] k = Tlv.bytes(hex);
        if (k.length != 16) {
            throw new IllegalArgumentException("the card key has 16 bytes");
        }
        key = k;
        return this;
    }

    /** Sets the offline PIN (digits) and its try counter, which a matching VERIFY resets to this count. */
    public synchronized SimulatedCard pin(String digits, int tries) {
        pin = digits;
        pinTryLimit = tries;
        pinTries = tries;
        apps.forEach(app -> app.records = null);
        return this;
    }

    /** True once a VERIFY matched the PIN, until the card is powered off or on again. */
    public synchronized boolean pinVerified() {
        return pinVerified;
    }

    /** The plaintext PIN block that VERIFY takes (ISO 9564 format 2), as hex. */
    public static String plainPinBlock(String digits) {
        return (String.format("2%X", digits.length()) + digits + "F".repeat(14)).substring(0, 16);
    }

    /** Hex of a text, for labels and names: ascii("VISA CREDITO"). */
    public static String ascii(String text) {
        return Tlv.ascii(text);
    }

    public synchronized byte[] powerOn() {
        powered = true;
        selected = null;
        pending = null;
        pinVerified = false;
        return atr.clone();
    }

    public synchronized void powerOff() {
        powered = false;
        selected = null;
        pending = null;
        pinVerified = false;
    }

    public synchronized boolean isPowered() {
        return powered;
    }

    /** Answers one command APDU with data (if any) and the status word. */
    public synchronized byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        if (apdu.length > 5 && apdu.length < 5 + lc) {
            return sw(0x6700);
        }
        byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), Math.min(5 + lc, apdu.length));
        int le = apdu.length == 5 ? apdu[4] & 0xFF : 0;
        // Any command with CLA 84 gets 9000 once an application is selected, and its MAC is never
        // checked; a real EMV card verifies the secure messaging MAC of an issuer script command.
        if (cla == 0x84) {
            // issuer script commands (secure messaging): accepted by the selected application
            return sw(selected != null ? 0x9000 : 0x6985);
        }
        return switch (ins) {
            case 0xA4 -> select(p1, p2, data);
            case 0xC0 -> pending != null ? ok(pending) : sw(0x6985);
            case 0x84 -> challenge(le == 0 ? 8 : le);
            case 0xB2 -> readRecord(p1, p2);
            case 0xCA -> getData(p1 == 0 ? String.format("%02X", p2) : String.format("%02X%02X", p1, p2));
            case 0xA8 -> getProcessingOptions(data);
            case 0xAE -> generateAc(p1, data);
            // EXTERNAL AUTHENTICATE succeeds with any data once an application is selected; a real
            // card checks the issuer authentication data it carries.
            case 0x82 -> sw(selected != null ? 0x9000 : 0x6985);
            case 0x20 -> pin != null ? verify(p2, data) : sw(0x6D00);
            default -> sw(0x6D00);
        };
    }

    private byte[] challenge(int length) {
        byte[] challenge = new byte[length];
        random.nextBytes(challenge);
        return ok(challenge);
    }

    private byte[] select(int p1, int p2, byte[] name) {
        if (p1 != 0x04) {
            return sw(0x6A82);
        }
        String prefix = Tlv.hex(name);
        // P2 02: next application whose AID starts with the name (partial selection)
        int from = (p2 & 0x03) == 0x02 && selected != null ? apps.indexOf(selected) + 1 : 0;
        for (int i = from; i < apps.size(); i++) {
            Application app = apps.get(i);
            if (app.aid.startsWith(prefix)) {
                selected = app;
                StringBuilder a5 = new StringBuilder();
                app.fci.forEach((tag, value) -> a5.append(Tlv.encode(tag, value)));
                return ok(Tlv.bytes(Tlv.encode("6F", Tlv.encode("84", app.aid) + Tlv.encode("A5", a5.toString()))));
            }
        }
        return sw(0x6A82);
    }

    private byte[] readRecord(int record, int p2) {
        if (selected == null) {
            return sw(0x6985);
        }
        List<byte[]> records = selected.records();
        if ((p2 & 0x07) != 0x04 || p2 >> 3 != 1) {
            return sw(0x6A82);
        }
        if (record < 1 || record > records.size()) {
            return sw(0x6A83);
        }
        return ok(records.get(record - 1));
    }

    private byte[] getData(String tag) {
        if (selected == null) {
            return sw(0x6985);
        }
        String value = tag.equals("9F36") ? String.format("%04X", selected.atc)
                : tag.equals("9F17") && pin != null ? String.format("%02X", pinTries) : selected.data.get(tag);
        return value != null ? ok(Tlv.bytes(Tlv.encode(tag, value))) : sw(0x6A88);
    }

    /** VERIFY of a plaintext PIN (P2 80, ISO 9564 format 2 block): 63Cx with x tries left, 6983 blocked. */
    private byte[] verify(int p2, byte[] block) {
        if (selected == null || p2 != 0x80 || block.length != 8) {
            return sw(selected == null ? 0x6985 : 0x6A86);
        }
        if (pinTries == 0) {
            return sw(0x6983);
        }
        pinVerified = Tlv.hex(block).equals(plainPinBlock(pin));
        pinTries = pinVerified ? pinTryLimit : pinTries - 1;
        apps.forEach(app -> app.records = null);
        return sw(pinVerified ? 0x9000 : 0x63C0 | pinTries);
    }

    private byte[] getProcessingOptions(byte[] pdolData) {
        if (selected == null) {
            return sw(0x6985);
        }
        if (pdolData.length == 0 || pdolData[0] != (byte) 0x83) {
            return sw(0x6700);
        }
        selected.atc++;
        String aip = selected.data.getOrDefault("82", "1800");
        String afl = String.format("0801%02X00", selected.records().size());
        return ok(Tlv.bytes(Tlv.encode("77", Tlv.encode("82", aip) + Tlv.encode("94", afl))));
    }

    /** The cryptogram is a 3DES CBC MAC of the CDOL data and the ATC under the card key. */
    private byte[] generateAc(int p1, byte[] cdolData) {
        // The answer's CID always repeats the cryptogram type asked for in P1, unlike a real EMV
        // card, which may answer with a lower type than requested.
        int cid = p1 & 0xC0;
        if (selected == null || cid == 0xC0) {
            return sw(selected == null ? 0x6985 : 0x6A86);
        }
        String atc = String.format("%04X", selected.atc);
        String body = Tlv.encode("9F27", String.format("%02X", cid)) + Tlv.encode("9F36", atc)
                + Tlv.encode("9F26", Tlv.hex(mac(Tlv.bytes(Tlv.hex(cdolData) + atc))));
        String iad = selected.data.get("9F10");
        if (iad != null) {
            body += Tlv.encode("9F10", iad);
        }
        return ok(Tlv.bytes(Tlv.encode("77", body)));
    }

    private byte[] mac(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        try {
            byte[] k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
            byte[] out = c.doFinal(padded);
            return Arrays.copyOfRange(out, out.length - 8, out.length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] ok(byte[] data) {
        pending = data;
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) 0x90;
        return out;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    /** One EMV application of the card. */
    public static class Application {
        private final SimulatedCard card;
        private final String aid;
        private final Map<String, String> fci = new LinkedHashMap<>();
        private final Map<String, String> data = new LinkedHashMap<>();
        private int atc;
        private List<byte[]> records;

        Application(SimulatedCard card, String aid) {
            this.card = card;
            this.aid = aid;
        }

        /** A tag of the FCI proprietary template (A5): 50, 87, 9F11, 9F12, 5F2D, 9F38... */
        public Application fci(String tag, String hex) {
            fci.put(tag.toUpperCase(), Tlv.hex(Tlv.bytes(hex)));
            return this;
        }

        /**
         * A tag of the application data: read by READ RECORD (5A, 57, 5F24, 8E...), except 82 (AIP,
         * in the GPO answer), 9F36 (first ATC) and 9F10 (in the GENERATE AC answer).
         */
        public Application record(String tag, String hex) {
            tag = tag.toUpperCase();
            data.put(tag, Tlv.hex(Tlv.bytes(hex)));
            if (tag.equals("9F36")) {
                atc = Integer.parseInt(hex, 16);
            }
            records = null;
            return this;
        }

        /** Adds another application to the same card. */
        public Application application(String aidHex) {
            return card.application(aidHex);
        }

        public SimulatedCard card() {
            return card;
        }

        /** The record data packed into 70 templates of up to about 200 bytes (SFI 1). */
        private List<byte[]> records() {
            if (records == null) {
                records = new ArrayList<>();
                StringBuilder cur = new StringBuilder();
                for (Map.Entry<String, String> e : data.entrySet()) {
                    if (NOT_IN_RECORDS.contains(e.getKey())) {
                        continue;
                    }
                    // a recorded PIN try counter (9F17) gives the card's count
                    boolean counter = e.getKey().equals("9F17") && card.pin != null;
                    String tlv = Tlv.encode(e.getKey(), counter ? String.format("%02X", card.pinTries) : e.getValue());
                    if (cur.length() > 0 && cur.length() + tlv.length() > 400) {
                        records.add(Tlv.bytes(Tlv.encode("70", cur.toString())));
                        cur.setLength(0);
                    }
                    cur.append(tlv);
                }
                if (cur.length() > 0 || records.isEmpty()) {
                    records.add(Tlv.bytes(Tlv.encode("70", cur.toString())));
                }
            }
            return records;
        }
    }
}
