// Stand-in for the pinpad engine (the terminal's native library), run as a Robolectric shadow:
// the commands it answers by calling the Java plugs (Info, UI, PinPlug, IFDPlug, HCLESS).
package br.com.talrezo.gpos720.engine;

import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.IFDPlug;
import br.com.talrezo.gpos720.Info;
import br.com.talrezo.gpos720.PinPlug;
import br.com.talrezo.gpos720.UI;
import br.com.talrezo.gpos720.emv.HCLESS;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Each command returns the 3-digit status followed by the response data. Keys: PinPlug runs in
 * group mode, so PIN keys are looked up in the key group ABECS_KEY_GROUP_PIN and data keys in
 * ABECS_KEY_GROUP_DAT, the groups the key map (GIN) reads.
 *
 * <p>GIN key maps, one digit per slot 00 to 99 (keymap.dat: key class 1 PIN / 2 data, key type
 * 1 DUKPT / 2 MK/WK): "01" PIN MK/WK, "02" PIN DUKPT, "03" data MK/WK, "04" data DUKPT.
 */
final class EngineCommands {

    private static final int SLOTS = 100;
    private static final int TAG_CARD_PRESENT = 0x0300;
    private static final int TAG_ATR = 0x0305;
    private static final int ICC = 1;
    private static final long POLL_MS = 50;
    private static final String ICC_ERROR = "061";
    private static final String NO_CARD = "043";
    private static final String KEY_ERROR = "042";
    private static final String DUMB_CARD = "060";
    private static final String SAM_ERROR = "050";
    private static final String NO_SAM = "051";
    private static final String SPEC_VERSION = "2.12";
    /** The Info ids GIX answers when it is given none. */
    private static final int[] INFO_IDS = {0x8001, 0x8002, 0x8003, 0x8004, 0x8006, 0x8008, 0x8009,
            0x800A, 0x8010, 0x8011, 0x8012, 0x8013, 0x8014, 0x8015, 0x8016, 0x8018};

    private EngineCommands() {
    }

    static String run(String command, String data) {
        switch (command) {
            case "GIN":
                return getInfo(data);
            case "DSP":
                message(new Fields(data).textUpTo(32), TipoNotificacao.DSP_2X16);
                return PinpadEngine.OK;
            case "DEX":
                message(data, TipoNotificacao.DSP_LIVRE);
                return PinpadEngine.OK;
            case "GPN":
                return getPin(data);
            case "ENB":
                return encrypt(data);
            case "EBX":
                return encryptBinary(data);
            case "GIX":
                return getInfoBinary(data);
            case "GDU":
                return getDukpt(data);
            case "DWK":
                return checkKey(data);
            case "CKE":
                return checkEvent(data);
            case "CHP":
                return chipDirect(data);
            case "RMC":
                return removeCard(data);
            default:
                return PinpadEngine.NO_FUNCTION;
        }
    }

    /** CLO: message A32 shown as a free message (an empty one clears the display). */
    static void close(String data) {
        message(new Fields(data).textUpTo(32), TipoNotificacao.DSP_LIVRE);
    }

    private static void message(String text, TipoNotificacao type) {
        UI.message(text.getBytes(StandardCharsets.ISO_8859_1), type.ordinal());
    }

    /** PinPlug's negative results as ABECS statuses. */
    static String status(int result) {
        switch (result) {
            case 0:
                return PinpadEngine.OK;
            case -402:
                return PinpadEngine.CANCELLED;
            case -400:
                return "012";
            case -406:
            case -1:
                return KEY_ERROR;
            case -8:
                return PinpadEngine.INVALID_PARAM;
            default:
                return PinpadEngine.INTERNAL_ERROR;
        }
    }

    private static String info(int id) {
        try {
            String value = Info.getInfo(id);
            return value == null ? "" : value;
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String fit(String value, int width) {
        String s = value.length() > width ? value.substring(0, width) : value;
        return String.format("%-" + width + "s", s);
    }

    // ---- GIN -----------------------------------------------------------------------------------

    /** GIN: index N2; "00" the general information, "01" to "04" a key map. */
    private static String getInfo(String data) {
        int index = data.isEmpty() ? 0 : new Fields(data).num(2);
        if (index == 0) {
            return PinpadEngine.OK
                    + fit(info(0x8004), 20)
                    + fit(info(0x8003), 19)
                    + "C"
                    + fit(info(0x8006), 20)
                    + SPEC_VERSION
                    + fit(info(0x8008), 16)
                    + fit(info(0x8001), 20);
        }
        if (index > 4) {
            return PinpadEngine.INVALID_PARAM;
        }
        boolean pin = index <= 2;
        boolean dukpt = index % 2 == 0;
        byte[] map = new byte[SLOTS];
        int result;
        try {
            PinPlug.setGroupMode(1);
            result = PinPlug.getKeyMapFromSdk(pin, dukpt, map);
        } catch (RuntimeException e) {
            result = -7;
        }
        if (result != 0) {
            map = new byte[SLOTS];
            result = PinPlug.getKeyMapFromFile(dukpt ? 1 : 2, pin ? 1 : 2, map);
            if (result != 0) {
                return status(result);
            }
        }
        StringBuilder digits = new StringBuilder();
        for (byte b : map) {
            digits.append((char) ('0' + Math.min(Math.max(b, 0), 9)));
        }
        return PinpadEngine.OK + digits;
    }

    // ---- PIN and keys --------------------------------------------------------------------------

    /**
     * GPN: method N1 (odd = DUKPT), key index N2, working key H32, PAN length N2, PAN A19,
     * entries N1, min N2, max N2, message A32 -> PIN block H16, KSN H20.
     */
    private static String getPin(String data) {
        Fields f = new Fields(data);
        boolean dukpt = f.num(1) % 2 == 1;
        int key = f.num(2);
        byte[] workingKey = f.hex(32);
        int panLength = f.num(2);
        String pan = f.text(19);
        f.num(1);
        int min = f.num(2);
        int max = f.num(2);
        String title = f.textUpTo(32);
        if (panLength > pan.length()) {
            return PinpadEngine.INVALID_PARAM;
        }
        byte[] block = new byte[8];
        byte[] ksn = new byte[10];
        PinPlug.setGroupMode(1);
        int result = PinPlug.getPIN(title.getBytes(StandardCharsets.ISO_8859_1), dukpt,
                pan.substring(0, panLength), key, min, max, min == 0, false, false,
                PinpadEngine.pinTimeout(), workingKey, block, ksn);
        if (result != 0) {
            return status(result);
        }
        return PinpadEngine.OK + HexUtil.toHexString(block) + HexUtil.toHexString(ksn);
    }

    /** ENB: method N1 (1 = DUKPT), key index N2, working key H32, data H16 -> H16, KSN H20. */
    private static String encrypt(String data) {
        Fields f = new Fields(data);
        int method = f.num(1);
        int key = f.num(2);
        byte[] workingKey = f.hex(32);
        byte[] plain = f.hex(16);
        if (method > 1) {
            return PinpadEngine.INVALID_PARAM;
        }
        byte[] encrypted = new byte[8];
        byte[] ksn = new byte[10];
        PinPlug.setGroupMode(1);
        int result = method == 1 ? PinPlug.getKeyInfo(false, true, key, ksn) : 0;
        if (result == 0) {
            result = PinPlug.encryptData(method == 1, key, workingKey, plain, encrypted, ksn,
                    plain.length, true);
        }
        if (result != 0) {
            return status(result);
        }
        return PinpadEngine.OK + HexUtil.toHexString(encrypted) + HexUtil.toHexString(ksn);
    }

    /**
     * EBX: records 0031h mode, 0032h key index, 0033h data (hex), values ASCII. Mode 2 and up with
     * the DUKPT key: 3DES for mode 2, AES otherwise. Answer: 804Eh encrypted data, 804Fh KSN.
     */
    private static String encryptBinary(String data) {
        byte[] records = data.getBytes(StandardCharsets.ISO_8859_1);
        byte[] modeValue = record(records, 0x0031);
        byte[] keyValue = record(records, 0x0032);
        byte[] dataValue = record(records, 0x0033);
        if (modeValue == null || keyValue == null || dataValue == null) {
            return PinpadEngine.INVALID_PARAM;
        }
        int mode = new Fields(ascii(modeValue)).num(modeValue.length);
        int key = new Fields(ascii(keyValue)).num(keyValue.length);
        byte[] plain = Fields.hexToBytes(ascii(dataValue));
        if (mode < 2 || plain.length == 0) {
            return PinpadEngine.INVALID_PARAM;
        }
        boolean des = mode == 2;
        int block = des ? 8 : 16;
        byte[] padded = Arrays.copyOf(plain, (plain.length + block - 1) / block * block);
        byte[] encrypted = new byte[padded.length];
        byte[] ksn = new byte[10];
        PinPlug.setGroupMode(1);
        // encryptData answers a missing DUKPT key as an internal error: ask for the key first.
        int result = PinPlug.getKeyInfo(false, true, key, ksn);
        if (result == 0) {
            result = PinPlug.encryptData(true, key, new byte[0], padded, encrypted, ksn,
                    padded.length, des);
        }
        if (result != 0) {
            return status(result);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putRecord(out, 0x804E, encrypted);
        putRecord(out, 0x804F, ksn);
        return PinpadEngine.OK + ascii(out.toByteArray());
    }

    /** GDU: key index N2 -> KSN H20 of the PIN DUKPT key. */
    private static String getDukpt(String data) {
        int key = new Fields(data).num(2);
        byte[] ksn = new byte[10];
        PinPlug.setGroupMode(1);
        int result = PinPlug.getKeyInfo(true, true, key, ksn);
        if (result != 0) {
            return status(result);
        }
        return PinpadEngine.OK + HexUtil.toHexString(ksn);
    }

    /** DWK: method N1 (odd = DUKPT), key index N2; 000 when that PIN key is there, 042 if not. */
    private static String checkKey(String data) {
        Fields f = new Fields(data);
        boolean dukpt = f.num(1) % 2 == 1;
        int key = f.num(2);
        PinPlug.setGroupMode(1);
        return status(PinPlug.getKeyInfo(true, dukpt, key, new byte[10]));
    }

    // ---- GIX -----------------------------------------------------------------------------------

    /** GIX: record 0001h holds 2-byte ids; a record per id with Info.getInfo(id) (empty if unknown). */
    private static String getInfoBinary(String data) {
        byte[] records = data.getBytes(StandardCharsets.ISO_8859_1);
        byte[] ids = record(records, 0x0001);
        int[] list;
        if (ids == null) {
            list = INFO_IDS;
        } else {
            list = new int[ids.length / 2];
            for (int i = 0; i < list.length; i++) {
                list[i] = ((ids[2 * i] & 0xFF) << 8) | (ids[2 * i + 1] & 0xFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int id : list) {
            putRecord(out, id, info(id).getBytes(StandardCharsets.ISO_8859_1));
        }
        return PinpadEngine.OK + ascii(out.toByteArray());
    }

    /** The value of the first record with that tag, or null. */
    private static byte[] record(byte[] records, int tag) {
        int p = 0;
        while (p + 4 <= records.length) {
            int t = ((records[p] & 0xFF) << 8) | (records[p + 1] & 0xFF);
            int len = ((records[p + 2] & 0xFF) << 8) | (records[p + 3] & 0xFF);
            p += 4;
            if (p + len > records.length) {
                throw new Fields.BadField("record " + Integer.toHexString(t) + " past the data");
            }
            if (t == tag) {
                return Arrays.copyOfRange(records, p, p + len);
            }
            p += len;
        }
        return null;
    }

    private static void putRecord(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag >> 8);
        out.write(tag);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static String ascii(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    // ---- cards ---------------------------------------------------------------------------------

    private static boolean present(int handle) {
        int[] len = new int[1];
        byte[] value = new byte[1];
        return IFDPlug.getCapabilities(handle, TAG_CARD_PRESENT, len, value) == 0 && value[0] == 1;
    }

    private static boolean contactless() {
        return HCLESS.checkCard() == 0;
    }

    private static void iccRemoved() {
        IFDPlug.power(ICC, 2);
    }

    /**
     * CKE: key N1, magnetic N1, ICC N1, contactless N1 (1 = watch). Waits for the first change:
     * 2 ICC inserted, 3 ICC removed, 4 contactless card; keys and magnetic cards never come.
     */
    private static String checkEvent(String data) {
        Fields f = new Fields(data);
        f.num(1);
        f.num(1);
        boolean icc = f.num(1) == 1;
        boolean ctls = f.num(1) == 1;
        boolean iccWasIn = icc && present(ICC);
        while (true) {
            if (icc && present(ICC) != iccWasIn) {
                if (iccWasIn) {
                    iccRemoved();
                    return PinpadEngine.OK + "3";
                }
                return PinpadEngine.OK + "2";
            }
            if (ctls && contactless()) {
                return PinpadEngine.OK + "4";
            }
            if (PinpadEngine.pause(POLL_MS)) {
                return PinpadEngine.CANCELLED;
            }
        }
    }

    /** RMC: message A32 shown as "remove card"; waits until the ICC is out. */
    private static String removeCard(String data) {
        message(new Fields(data).textUpTo(32), TipoNotificacao.DSP_RETIRE_CARTAO);
        while (present(ICC)) {
            if (PinpadEngine.pause(POLL_MS)) {
                return PinpadEngine.CANCELLED;
            }
        }
        iccRemoved();
        return PinpadEngine.OK;
    }

    /**
     * CHP: slot N1 (0 ICC, 1-2 SAM), APDU length N3 (bytes), APDU hex -> response length N3
     * (bytes), response hex. 61xx is followed by GET RESPONSE and 6Cxx by the command with Le xx,
     * as a T=0 reader does.
     */
    private static String chipDirect(String data) {
        Fields f = new Fields(data);
        int slot = f.num(1);
        int length = f.num(3);
        if (slot > 2) {
            return PinpadEngine.INVALID_PARAM;
        }
        // The length counts bytes; a length that counts hex digits is taken as well.
        byte[] apdu = f.hex(f.remaining() >= 2 * length ? 2 * length : length);
        if (apdu.length < 4) {
            return PinpadEngine.INVALID_PARAM;
        }
        int handle = slot + 1;
        boolean sam = slot > 0;
        if (!present(handle)) {
            return sam ? NO_SAM : NO_CARD;
        }
        int[] atrLength = new int[1];
        IFDPlug.getCapabilities(handle, TAG_ATR, atrLength, new byte[64]);
        if (atrLength[0] == 0 && IFDPlug.power(handle, 1) != 0) {
            return sam ? SAM_ERROR : DUMB_CARD;
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] command = apdu;
        for (int round = 0; round < 16; round++) {
            byte[] reply = transmit(handle, command);
            if (reply == null) {
                return sam ? SAM_ERROR : ICC_ERROR;
            }
            int sw1 = reply[reply.length - 2] & 0xFF;
            int sw2 = reply[reply.length - 1];
            if (sw1 == 0x61) {
                answer.write(reply, 0, reply.length - 2);
                command = new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, (byte) sw2};
            } else if (sw1 == 0x6C) {
                command = withLe(apdu, (byte) sw2);
            } else {
                answer.write(reply, 0, reply.length);
                byte[] bytes = answer.toByteArray();
                return PinpadEngine.OK + String.format("%03d", bytes.length) + HexUtil.toHexString(bytes);
            }
        }
        return sam ? SAM_ERROR : ICC_ERROR;
    }

    /** The reply (data and status word), or null on a reader error. */
    private static byte[] transmit(int handle, byte[] command) {
        byte[] output = new byte[512];
        int[] outLength = {output.length};
        int result = IFDPlug.transmit(handle, command, outLength, output, (char) 0);
        if (result != 0 || outLength[0] < 2 || outLength[0] > output.length) {
            return null;
        }
        return Arrays.copyOf(output, outLength[0]);
    }

    /** The command again with Le: the last byte replaced, or Le added after the data. */
    private static byte[] withLe(byte[] apdu, byte le) {
        boolean hasLe = apdu.length == 5 || (apdu.length > 5 && apdu.length > 5 + (apdu[4] & 0xFF));
        byte[] command = Arrays.copyOf(apdu, hasLe ? apdu.length : apdu.length + 1);
        command[command.length - 1] = le;
        return command;
    }
}
