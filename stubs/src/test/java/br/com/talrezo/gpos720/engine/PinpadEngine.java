// Stand-in for the pinpad engine (the terminal's native library), run as a Robolectric shadow:
// the ABECS link (frames, ACK, NAK, EOT), the engine's own thread that runs one command at a time,
// the engine's state (open, parameters, tables) and the dispatch of each command.
package br.com.talrezo.gpos720.engine;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The link: {@link #send} takes one frame (SYN, payload stuffed with 13h, ETB, CRC-16 XMODEM of
 * payload + ETB), answers ACK and runs the command on the engine thread, which queues the
 * response frame (command, 3-digit status, 3-digit length and data) when done; {@link #receive}
 * hands the queue out one unit (a single byte or a whole frame) per call. A bad frame is answered
 * NAK; an abort while a command runs is answered EOT and that command's response gets status 013.
 *
 * <p>The data given to a command is the payload after the 3-letter code and, when the next three
 * characters are digits, after that length too; the length is not checked, so fields sent after the
 * counted data (PP_StartGoOnChip's scripts and ids, PP_FinishChip's complementing data) are kept.
 */
public final class PinpadEngine {

    static final int ACK = 0x06;
    static final int EOT = 0x04;
    static final int NAK = 0x15;
    static final int SYN = 0x16;
    static final int ETB = 0x17;
    static final int DLE = 0x13;

    static final String OK = "000";
    static final String INVALID_CALL = "010";
    static final String INVALID_PARAM = "011";
    static final String CANCELLED = "013";
    static final String NOT_OPEN = "015";
    static final String NO_FUNCTION = "018";
    static final String INTERNAL_ERROR = "040";
    static final String OVERFLOW = "045";

    /** The commands whose data and response are binary records (tag, length, value). */
    private static final Set<String> BINARY = Set.of("EBX", "GIX");
    private static final Set<String> KNOWN = Set.of("OPN", "CLO", "GIN", "DSP", "DEX", "GPN", "ENB",
            "EBX", "GIX", "GDU", "DWK", "CKE", "CHP", "RMC", "TLI", "TLR", "TLE", "GTS", "CNG", "GEN",
            "GCR", "GOC", "FNC");
    private static final String NO_VERSION = "0000000000";

    private static final Object lock = new Object();
    private static final LinkedBlockingQueue<byte[]> output = new LinkedBlockingQueue<>();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "pinpad-engine");
        thread.setDaemon(true);
        return thread;
    });

    // Commands are numbered as they arrive; all guarded by lock.
    private static long received;
    private static long answered;
    private static long running;
    private static long abortedCommand;
    private static boolean open;
    private static final Map<Integer, List<String>> tables = new TreeMap<>();
    private static final Map<Integer, String> versions = new TreeMap<>();
    private static int loadAcquirer = -1;
    private static String loadVersion;
    private static List<String> loading;

    private static final Map<String, String> parameters = new ConcurrentHashMap<>();
    private static volatile int pinTimeout = 60;
    private static volatile int language;

    private PinpadEngine() {
    }

    // ---- the link ------------------------------------------------------------------------------

    /** enviaComando: checks the frame, queues ACK (or NAK) and starts the command. */
    static int send(byte[] frame, int length) {
        byte[] payload = unframe(frame, length);
        if (payload == null || payload.length < 3) {
            output.add(new byte[]{NAK});
            return length;
        }
        String text = new String(payload, StandardCharsets.ISO_8859_1);
        String command = text.substring(0, 3);
        boolean counted = text.length() >= 6 && Fields.isDigits(text.substring(3, 6));
        String data = text.substring(counted ? 6 : 3);
        long number;
        synchronized (lock) {
            // Anything still queued belongs to an earlier command; a command still running is
            // superseded: aborted() tells it to end and its response is dropped.
            output.clear();
            number = ++received;
            output.add(new byte[]{ACK});
        }
        worker.execute(() -> run(number, command, data));
        return length;
    }

    /** recebeResposta: one queued unit, waiting up to timeout ms; 0 when none. */
    static int receive(byte[] buffer, long timeout) {
        byte[] unit;
        try {
            unit = output.poll(Math.max(0, timeout), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        if (unit == null) {
            return 0;
        }
        if (buffer == null || unit.length > buffer.length) {
            return -1;
        }
        System.arraycopy(unit, 0, buffer, 0, unit.length);
        return unit.length;
    }

    /** abortaComando: the command not yet answered ends; EOT now, its response with 013. */
    static void abort() {
        synchronized (lock) {
            if (received != answered && abortedCommand != received) {
                abortedCommand = received;
                output.add(new byte[]{EOT});
            }
        }
    }

    private static void run(long number, String command, String data) {
        synchronized (lock) {
            if (number != received) {
                return;
            }
            running = number;
        }
        String result;
        try {
            result = execute(command, data);
        } catch (Throwable t) {
            System.err.println("pinpad engine: " + command + " failed: " + t);
            result = INTERNAL_ERROR;
        }
        synchronized (lock) {
            running = 0;
            if (number != received) {
                return;
            }
            answered = number;
            if (abortedCommand == number) {
                result = CANCELLED;
            }
            output.add(frame(response(command, result)));
        }
    }

    /** The response payload: command, status, and the length and data when there are data. */
    static byte[] response(String command, String result) {
        String status = result != null && result.length() >= 3 && Fields.isDigits(result.substring(0, 3))
                ? result.substring(0, 3) : INTERNAL_ERROR;
        String data = result != null && result.length() > 3 ? result.substring(3) : "";
        if (data.length() > 999) {
            status = OVERFLOW;
            data = "";
        }
        String text = command + status;
        // Binary answers always carry the length: PP_AbecsExec strips a 9-byte header.
        if (!data.isEmpty() || (BINARY.contains(command) && status.equals(OK))) {
            text += String.format("%03d", data.length()) + data;
        }
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] frame(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SYN);
        for (byte b : payload) {
            int c = b & 0xFF;
            if (c == DLE || c == SYN || c == ETB) {
                out.write(DLE);
                out.write(c + 0x20);
            } else {
                out.write(c);
            }
        }
        out.write(ETB);
        byte[] crc = crc(payload);
        out.write(crc, 0, 2);
        return out.toByteArray();
    }

    /** The payload of a well-formed frame, or null. */
    static byte[] unframe(byte[] frame, int length) {
        if (frame == null || length < 4 || length > frame.length || (frame[0] & 0xFF) != SYN) {
            return null;
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int i = 1;
        while (i < length && (frame[i] & 0xFF) != ETB) {
            int c = frame[i] & 0xFF;
            if (c == SYN) {
                return null;
            }
            if (c == DLE) {
                if (i + 1 >= length) {
                    return null;
                }
                c = (frame[++i] & 0xFF) - 0x20;
                if (c != DLE && c != SYN && c != ETB) {
                    return null;
                }
            }
            payload.write(c);
            i++;
        }
        if (i + 3 != length) {
            return null;
        }
        byte[] bytes = payload.toByteArray();
        byte[] crc = crc(bytes);
        if (crc[0] != frame[i + 1] || crc[1] != frame[i + 2]) {
            return null;
        }
        return bytes;
    }

    /** CRC-16 XMODEM (poly 1021h, init 0) of payload + ETB, high byte first. */
    static byte[] crc(byte[] payload) {
        int crc = 0;
        for (int i = 0; i <= payload.length; i++) {
            int b = i < payload.length ? payload[i] & 0xFF : ETB;
            crc ^= b << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    // ---- what the other parts of the stand-in ask ----------------------------------------------

    /** True once the running command was aborted (or superseded); false again for the next one. */
    static boolean aborted() {
        synchronized (lock) {
            return running != 0 && (abortedCommand == running || running != received);
        }
    }

    /** Sleeps ms, then tells whether the running command was aborted. */
    static boolean pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
        }
        return aborted();
    }

    static int pinTimeout() {
        return pinTimeout;
    }

    /** PP_SetGPinTout: 1 to 60 s kept (PinPlug.getPIN refuses more than 60); 0 or less: 60. */
    static void setPinTimeout(int seconds) {
        pinTimeout = seconds <= 0 ? 60 : Math.min(seconds, 60);
    }

    public static int language() {
        return language;
    }

    static void setLanguage(int value) {
        language = value;
    }

    /** The value CNG stored for that 2-digit parameter id, or null. */
    static String parameter(String id) {
        return parameters.get(id);
    }

    /**
     * The active table records of that acquirer, each without its length prefix. Tables loaded
     * for acquirer 00 serve every acquirer that has none of its own; acquirer 00 gets them all.
     */
    static List<String> tableRecords(int acquirer) {
        synchronized (lock) {
            List<String> records = new ArrayList<>();
            if (acquirer == 0) {
                tables.values().forEach(records::addAll);
            } else if (tables.containsKey(acquirer)) {
                records.addAll(tables.get(acquirer));
            } else if (tables.containsKey(0)) {
                records.addAll(tables.get(0));
            }
            return records;
        }
    }

    /** The version of that acquirer's active tables (or of acquirer 00's), "0000000000" if none. */
    static String tableVersion(int acquirer) {
        synchronized (lock) {
            String version = versions.get(acquirer);
            if (version == null) {
                version = versions.get(0);
            }
            return version == null ? NO_VERSION : version;
        }
    }

    /** Test hook: back to the start state (closed, no tables, no parameters, nothing queued). */
    public static void reset() {
        synchronized (lock) {
            received++;
            answered = received;
            abortedCommand = 0;
            output.clear();
            open = false;
            tables.clear();
            versions.clear();
            loadAcquirer = -1;
            loadVersion = null;
            loading = null;
            parameters.clear();
            pinTimeout = 60;
            language = 0;
        }
    }

    // ---- the commands --------------------------------------------------------------------------

    /** Runs one command: the 3-digit status followed by the response data. */
    static String execute(String command, String data) {
        if (!KNOWN.contains(command)) {
            return NO_FUNCTION;
        }
        synchronized (lock) {
            if (!open && !command.equals("OPN")) {
                return NOT_OPEN;
            }
        }
        try {
            switch (command) {
                case "OPN":
                    setOpen(true);
                    return OK;
                case "CLO":
                    EngineCommands.close(data);
                    setOpen(false);
                    return OK;
                case "GEN":
                    return generic(data);
                case "CNG":
                    return changeParameter(data);
                case "TLI":
                    return tableLoadInit(data);
                case "TLR":
                    return tableLoadRecords(data);
                case "TLE":
                    return tableLoadEnd();
                case "GTS":
                    return OK + tableVersion(new Fields(data).num(2));
                case "GCR":
                case "GOC":
                case "FNC":
                    return EmvCommands.run(command, data);
                default:
                    return EngineCommands.run(command, data);
            }
        } catch (Fields.BadField e) {
            return INVALID_PARAM;
        }
    }

    private static void setOpen(boolean value) {
        synchronized (lock) {
            open = value;
        }
    }

    /** GEN: three letters and that command's data (with or without its length); its answer. */
    private static String generic(String data) {
        Fields f = new Fields(data);
        String command = f.text(3);
        String rest = f.rest();
        if (rest.length() >= 3 && Fields.isDigits(rest.substring(0, 3))
                && Integer.parseInt(rest.substring(0, 3)) == rest.length() - 3) {
            rest = rest.substring(3);
        }
        return execute(command, rest);
    }

    /** CNG: parameter id N2 and its value, kept for PP_GetParameter. */
    private static String changeParameter(String data) {
        Fields f = new Fields(data);
        String id = String.format("%02d", f.num(2));
        parameters.put(id, f.rest());
        return OK;
    }

    /** TLI: acquirer N2, table version A10; a load starts. */
    private static String tableLoadInit(String data) {
        Fields f = new Fields(data);
        int acquirer = f.num(2);
        String version = f.text(10);
        synchronized (lock) {
            loadAcquirer = acquirer;
            loadVersion = version;
            loading = new ArrayList<>();
        }
        return OK;
    }

    /** TLR: record count N2, then each record as its 3-digit length and data. */
    private static String tableLoadRecords(String data) {
        Fields f = new Fields(data);
        int count = f.num(2);
        String records = f.rest();
        // The length counts the data after it; a length that counts itself too is taken as well.
        List<String> parsed = splitRecords(records, count, 0);
        if (parsed == null) {
            parsed = splitRecords(records, count, 3);
        }
        if (parsed == null) {
            return INVALID_PARAM;
        }
        synchronized (lock) {
            if (loading == null) {
                return INVALID_CALL;
            }
            loading.addAll(parsed);
        }
        return OK;
    }

    private static List<String> splitRecords(String records, int count, int lengthIncluded) {
        Fields f = new Fields(records);
        List<String> list = new ArrayList<>();
        try {
            for (int i = 0; i < count; i++) {
                list.add(f.text(f.num(3) - lengthIncluded));
            }
        } catch (Fields.BadField e) {
            return null;
        }
        return f.remaining() == 0 ? list : null;
    }

    /** TLE: the records loaded since TLI become the active tables of that acquirer. */
    private static String tableLoadEnd() {
        synchronized (lock) {
            if (loading == null) {
                return INVALID_CALL;
            }
            tables.put(loadAcquirer, loading);
            versions.put(loadAcquirer, loadVersion);
            loading = null;
            loadAcquirer = -1;
            loadVersion = null;
        }
        return OK;
    }
}
