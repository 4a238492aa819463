/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the EMV kernel run started by Emv.startEMV, on its own thread, for the inserted (contact) or
 * presented (contactless) simulated card: application selection, GET PROCESSING OPTIONS, READ
 * RECORD, processing restrictions, cardholder verification (CVM list), terminal risk management,
 * terminal action analysis, GENERATE AC, online processing, issuer authentication and scripts.
 */
package com.ftpos.library.smartpos.emv;

import com.ftpos.library.smartpos.bean.Tlv;
import com.ftpos.library.smartpos.card.Cards;
import com.ftpos.library.smartpos.card.SimulatedCard;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class EmvKernel implements Runnable {
    /** onEndProcess statuses (as EmvResult and EMVTransaction read them). */
    static final int STOPPED = 1;
    static final int TIMEOUT = 20;
    static final int NO_APPLICATION = 24;
    static final int OFFLINE_DECLINED = 66;
    static final int OFFLINE_APPROVED = 67;
    static final int ONLINE_DECLINED = 69;
    static final int ONLINE_APPROVED = 70;
    static final int CARD_ERROR = 77;
    static final int NO_CARD = 80;
    static final int KERNEL_ERROR = 255;

    private static final ThreadLocal<EmvKernel> SELF = new ThreadLocal<>();
    private static final String STOP = new String("stop");
    private static final String CDOL1 = "9F02069F03069F1A0295055F2A029A039C019F3704";
    private static final String CDOL2 = "8A02" + CDOL1;
    private static final String[] ONLINE_TAGS = {"5F2A", "5F34", "82", "84", "8A", "95", "9A", "9C", "9F02",
        "9F03", "9F09", "9F10", "9F1A", "9F1E", "9F26", "9F27", "9F33", "9F34", "9F35", "9F36", "9F37"};

    private record Candidate(String aid, Map<String, String> fci, int rank) {
    }

    /** Unwinds the kernel thread once the run ended. */
    private static final class Stop extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Stop() {
            super(null, null, false, false);
        }
    }

    private final Emv emv;
    private final Amount amount;
    private final TransRequest request;
    private final OnEmvResponse cb;
    private final SimulatedCard card;
    private final boolean contactless;
    private final Map<String, String> data = new ConcurrentHashMap<>();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final AtomicBoolean ended = new AtomicBoolean();
    private final byte[] tvr = new byte[5];
    private final byte[] tsi = new byte[2];
    private volatile Map<String, String> aidSet = Map.of();
    private volatile boolean waitingOnline;
    private volatile boolean waitingOfflinePin;
    private int hostResult = 1;
    private String arc;
    private String authData;
    private List<String[]> scripts = List.of();

    EmvKernel(Emv emv, Amount amount, TransRequest request, OnEmvResponse cb, SimulatedCard card) {
        this.emv = emv;
        this.amount = amount;
        this.request = request;
        this.cb = cb;
        this.card = card;
        this.contactless = request.cardType == 2;
    }

    static EmvKernel self() {
        return SELF.get();
    }

    void start() {
        Thread t = new Thread(this, "emv-kernel");
        t.setDaemon(true);
        t.start();
    }

    boolean ended() {
        return ended.get();
    }

    boolean waitingOnline() {
        return waitingOnline && !ended();
    }

    /** The card that verifies the offline PIN this run waits for; null when it waits for none. */
    SimulatedCard offlinePinCard() {
        return waitingOfflinePin && !ended() ? card : null;
    }

    void answer(String a) {
        answers.offer(a == null ? "" : a);
    }

    void stop() {
        if (ended.compareAndSet(false, true)) {
            answers.offer(STOP);
            cb.onEndProcess(STOPPED, null);
        }
    }

    /** Kept before the answer to onOnlineProcess, which the answer queue orders after. */
    void issuerResponse(int result, String arc, String auth, String s71, String s72) {
        hostResult = result;
        this.arc = arc;
        // the authentication data may come as field 55 (91 and scripts as TLV) or as 91's value
        List<String[]> found = new ArrayList<>();
        String auth91 = null;
        for (String[] e : tlvList(auth)) {
            if (e[0].equals("91")) {
                auth91 = e[1];
            } else if (e[0].equals("71") || e[0].equals("72")) {
                found.add(e);
            }
        }
        authData = auth91 != null ? auth91 : auth == null || auth.isEmpty() ? null : auth;
        addScripts(found, "71", s71);
        addScripts(found, "72", s72);
        scripts = found;
    }

    /** Scripts given as 71/72 templates, or as one script's content. */
    private static void addScripts(List<String[]> out, String type, String s) {
        if (s != null && !s.isEmpty()) {
            List<String[]> list = tlvList(s);
            if (!list.isEmpty() && list.get(0)[0].equals(type)) {
                out.addAll(list);
            } else {
                out.add(new String[] {type, s});
            }
        }
    }

    private static List<String[]> tlvList(String hex) {
        try {
            return hex == null ? List.of() : Tlv.list(Tlv.bytes(hex));
        } catch (IllegalArgumentException e) {
            return List.of();
        }
    }

    /** Card and kernel data first, then terminal data, the chosen parameter set, the defaults. */
    String lookup(String tag) {
        String v = data.get(tag);
        if (v == null) {
            v = emv.terminal.get(tag);
        }
        if (v == null) {
            v = aidSet.get(tag);
        }
        return v != null ? v : emv.defaults.get(tag);
    }

    @Override
    public void run() {
        SELF.set(this);
        try {
            transaction();
        } catch (Stop ignored) {
            // the run ended
        } catch (RuntimeException e) {
            try {
                end(KERNEL_ERROR, e.toString());
            } catch (Stop ignored) {
                // ended
            }
        }
    }

    private void transaction() {
        if (card == null) {
            end(NO_CARD, null);
        }
        card.powerOn();
        LocalDateTime now = LocalDateTime.now();
        data.put("9F02", String.format("%012d", amount.getmAmount()));
        data.put("9F03", String.format("%012d", amount.getmOtherAmount()));
        putIfUnset("9A", now.format(DateTimeFormatter.ofPattern("yyMMdd")));
        putIfUnset("9F21", now.format(DateTimeFormatter.ofPattern("HHmmss")));
        putIfUnset("9C", String.format("%02X", request.transType & 0xFF));
        byte[] un = new byte[4];
        new SecureRandom().nextBytes(un);
        data.put("9F37", Tlv.hex(un));
        flag(tvr, 0, 0);
        flag(tsi, 0, 0);

        List<Candidate> candidates = candidates();
        if (candidates.isEmpty()) {
            end(NO_APPLICATION, null);
        }
        Candidate chosen = contactless || !request.appSelectCallback ? candidates.get(0) : choose(candidates);
        byte[] fci = send(0x00, 0xA4, 0x04, 0x00, Tlv.bytes(chosen.aid));
        Tlv.flat(fci, data);
        data.put("4F", chosen.aid);
        data.put("9F06", chosen.aid);
        aidSet = sets().stream().filter(s -> matches(s, chosen.aid)).findFirst().orElse(Map.of());
        point(1);

        String pdol = data.get("9F38");
        byte[] gpo = send(0x80, 0xA8, 0x00, 0x00, Tlv.bytes(Tlv.encode("83", pdol == null ? "" : dol(pdol))));
        String aip;
        String afl;
        if (gpo.length > 0 && gpo[0] == (byte) 0x80) {
            String v = Tlv.list(gpo).get(0)[1];
            aip = v.substring(0, 4);
            afl = v.substring(4);
        } else {
            Map<String, String> m = Tlv.flat(gpo, new LinkedHashMap<>());
            aip = m.get("82");
            afl = m.get("94");
        }
        if (aip == null || afl == null || aip.length() != 4) {
            end(CARD_ERROR, null);
        }
        data.put("82", aip);
        data.put("94", afl);
        point(2);

        byte[] a = Tlv.bytes(afl);
        for (int i = 0; i + 3 < a.length; i += 4) {
            for (int rec = a[i + 1] & 0xFF; rec <= (a[i + 2] & 0xFF); rec++) {
                byte[] r = send(0x00, 0xB2, rec, (a[i] & 0xF8) | 0x04, null);
                if (r.length == 0 || r[0] != 0x70) {
                    end(CARD_ERROR, null);
                }
                Tlv.flat(r, data);
            }
        }
        // a contactless card may carry its expiry only in track 2 (57)
        if (!data.containsKey("5A") || !(contactless || data.containsKey("5F24"))) {
            flag(tvr, 0, 0x20);
            end(CARD_ERROR, null);
        }
        point(3);

        // offline data authentication is not performed by this kernel
        flag(tvr, 0, 0x80);
        point(4);

        restrictions();
        point(5);

        long total = amount.getmAmount() + amount.getmOtherAmount();
        if (contactless && total <= digits(lookup("DF8126"))) {
            data.put("9F34", "1F0002");
        } else {
            cardholderVerification();
        }
        point(6);

        String floor = lookup("9F1B");
        if (floor != null && floor.length() == 8 && total >= Long.parseLong(floor, 16)) {
            flag(tvr, 3, 0x80);
        }
        flag(tsi, 0, 0x08);
        point(7);

        int cid = analysis(total);
        point(8);
        cid = generateAc(cid, data.getOrDefault("8C", CDOL1));
        if (cid == 0x80) {
            online();
        }
        data.put("8A", Tlv.ascii(cid == 0x40 ? "Y1" : "Z1"));
        end(cid == 0x40 ? OFFLINE_APPROVED : OFFLINE_DECLINED, onlineData());
    }

    /** The card's applications matching the parameter sets, by SELECT (next for partial sets). */
    private List<Candidate> candidates() {
        List<Candidate> list = new ArrayList<>();
        for (Map<String, String> set : sets()) {
            String aid = set.get("9F06");
            boolean partial = "00".equals(set.get("1F14"));
            byte[] r = card.transmit(apdu(0x00, 0xA4, 0x04, 0x00, Tlv.bytes(aid)));
            while (ok(r)) {
                Map<String, String> fci = Tlv.flat(Arrays.copyOf(r, r.length - 2), new LinkedHashMap<>());
                String name = fci.getOrDefault("84", "");
                if (matches(set, name) && list.stream().noneMatch(c -> c.aid.equals(name))) {
                    String api = fci.getOrDefault("87", "00");
                    int rank = Integer.parseInt(api.substring(0, 2), 16) & 0x0F;
                    list.add(new Candidate(name, fci, rank == 0 ? 16 : rank));
                }
                if (!partial) {
                    break;
                }
                r = card.transmit(apdu(0x00, 0xA4, 0x04, 0x02, Tlv.bytes(aid)));
            }
        }
        list.sort(Comparator.comparingInt(Candidate::rank));
        return list;
    }

    private List<Map<String, String>> sets() {
        return contactless ? emv.contactlessAids : emv.contactAids;
    }

    private static boolean matches(Map<String, String> set, String aid) {
        String a = set.get("9F06");
        return a != null && ("00".equals(set.get("1F14")) ? aid.startsWith(a) : aid.equals(a));
    }

    /**
     * onAppSelect and its answer "1F6601NN": NN counts, as the caller's list does, one entry per
     * candidate and matching parameter set.
     */
    private Candidate choose(List<Candidate> candidates) {
        List<CandidateAIDInfo> infos = new ArrayList<>();
        candidates.forEach(c -> infos.add(new CandidateAIDInfo(c.fci)));
        check();
        cb.onAppSelect(false, infos);
        String index = value(await(), "1F66");
        int n = index == null ? 0 : Integer.parseInt(index, 16);
        for (Candidate c : candidates) {
            for (Map<String, String> set : sets()) {
                if (matches(set, c.aid) && n-- == 0) {
                    return c;
                }
            }
        }
        end(NO_APPLICATION, null);
        return null;
    }

    private void restrictions() {
        String date = lookup("9A");
        String expiry = data.get("5F24");
        String effective = data.get("5F25");
        if (date != null && expiry != null && expiry.compareTo(date) < 0) {
            flag(tvr, 1, 0x40);
        }
        if (date != null && effective != null && effective.compareTo(date) > 0) {
            flag(tvr, 1, 0x20);
        }
        String cardVersion = data.get("9F08");
        String terminalVersion = lookup("9F09");
        if (cardVersion != null && terminalVersion != null && !cardVersion.equals(terminalVersion)) {
            flag(tvr, 1, 0x80);
        }
    }

    /** CVM list (8E) processing; sets 9F34, TVR byte 3 and TSI. */
    private void cardholderVerification() {
        String list = data.get("8E");
        if ((Tlv.bytes(data.get("82"))[0] & 0x10) == 0) {
            data.put("9F34", "3F0000");
            return;
        }
        flag(tsi, 0, 0x40);
        if (list == null || list.length() < 20) {
            flag(tvr, 0, 0x20);
            data.put("9F34", "3F0000");
            return;
        }
        byte[] cvm = Tlv.bytes(list);
        long x = Long.parseLong(list.substring(0, 8), 16);
        long y = Long.parseLong(list.substring(8, 16), 16);
        String last = null;
        for (int i = 8; i + 1 < cvm.length; i += 2) {
            int code = cvm[i] & 0xFF;
            int cond = cvm[i + 1] & 0xFF;
            int method = code & 0x3F;
            if (!conditionMet(cond, method, x, y)) {
                continue;
            }
            String rule = String.format("%02X%02X", code, cond);
            boolean pinMethod = method >= 0x01 && method <= 0x05;
            int result = -1;
            if (!pinMethod && method != 0x00 && method != 0x1E && method != 0x1F) {
                flag(tvr, 2, 0x40);
            } else if (method != 0x00 && !supported(method)) {
                flag(tvr, 2, pinMethod ? 0x10 : 0);
            } else if (method == 0x1F) {
                result = 0x02;
            } else if (method == 0x1E) {
                result = 0x00;
            } else if (method == 0x02 && pin(2)) {
                flag(tvr, 2, 0x04);
                result = 0x00;
            } else if (pinMethod && method != 0x02 && pin(method == 0x01 || method == 0x03 ? 1 : 4)) {
                result = method == 0x03 || method == 0x05 ? 0x00 : 0x02;
            }
            if (result >= 0) {
                data.put("9F34", rule + String.format("%02X", result));
                return;
            }
            last = rule;
            if ((code & 0x40) == 0) {
                break;
            }
        }
        flag(tvr, 2, 0x80);
        data.put("9F34", last == null ? "3F0000" : last + "01");
    }

    /** CV rule conditions (attended terminal): 01 unattended cash and unknown codes fail. */
    private boolean conditionMet(int cond, int method, long x, long y) {
        long amt = amount.getmAmount();
        String currency = data.get("9F42");
        boolean sameCurrency = currency == null || currency.equals(lookup("5F2A"));
        return switch (cond) {
            case 0x00 -> true;
            case 0x02 -> amount.getmOtherAmount() == 0 && !"01".equals(lookup("9C"));
            case 0x03 -> supported(method);
            case 0x04 -> "01".equals(lookup("9C"));
            case 0x05 -> amount.getmOtherAmount() > 0;
            case 0x06 -> sameCurrency && amt < x;
            case 0x07 -> sameCurrency && amt > x;
            case 0x08 -> sameCurrency && amt < y;
            case 0x09 -> sameCurrency && amt > y;
            default -> false;
        };
    }

    /** The bits of terminal capabilities (9F33) byte 2 a method needs; every method without 9F33. */
    private boolean supported(int method) {
        String caps = lookup("9F33");
        int c = caps == null || caps.length() < 4 ? 0xFF : Integer.parseInt(caps.substring(2, 4), 16);
        int need = switch (method) {
            case 0x01 -> 0x80;
            case 0x02 -> 0x40;
            case 0x03 -> 0xA0;
            case 0x04 -> 0x10;
            case 0x05 -> 0x30;
            case 0x1E -> 0x20;
            case 0x1F -> 0x08;
            default -> 0;
        };
        return need != 0 && (c & need) == need;
    }

    /**
     * onPinEntry and its answer 1F63: 02 is a PIN entered, for an offline PIN only once the card
     * took it (VERIFY 9000); 04 and 05 are an offline PIN the card refused until no tries were left.
     * The card's try counter (9F17) is read by GET DATA before an offline PIN. Contactless answers
     * null.
     */
    private boolean pin(int type) {
        boolean offline = type != 2;
        if (offline) {
            byte[] r = card.transmit(apdu(0x80, 0xCA, 0x9F, 0x17, null));
            if (ok(r)) {
                Tlv.flat(Arrays.copyOf(r, r.length - 2), data);
            }
        }
        check();
        waitingOfflinePin = offline;
        cb.onPinEntry(type);
        String a = await();
        waitingOfflinePin = false;
        String answer = value(a, "1F63");
        boolean entered = a.isEmpty() ? contactless && type == 2
                : "02".equals(answer) && (!offline || card.pinVerified());
        if (!entered) {
            flag(tvr, 2, "04".equals(answer) || "05".equals(answer) ? 0x20 : 0x08);
        }
        return entered;
    }

    /** Terminal action analysis: AAC on denial codes, ARQC for an amount, else TC. */
    private int analysis(long total) {
        if (masked("1F05") || masked("9F0E")) {
            return 0x00;
        }
        return total > 0 || masked("1F06") || masked("9F0F") ? 0x80 : 0x40;
    }

    private boolean masked(String tag) {
        String v = lookup(tag);
        if (v == null || v.length() != 10) {
            return false;
        }
        byte[] m = Tlv.bytes(v);
        for (int i = 0; i < 5; i++) {
            if ((m[i] & tvr[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    /** GENERATE AC asking for the cryptogram type; returns the type the card gave (9F27). */
    private int generateAc(int type, String cdol) {
        Tlv.flat(send(0x80, 0xAE, type, 0x00, Tlv.bytes(dol(cdol))), data);
        flag(tsi, 0, 0x20);
        String cid = data.get("9F27");
        if (cid == null || data.get("9F26") == null) {
            end(CARD_ERROR, null);
        }
        return Integer.parseInt(cid, 16) & 0xC0;
    }

    private void online() {
        waitingOnline = true;
        check();
        cb.onOnlineProcess(onlineData());
        await();
        waitingOnline = false;
        String code = responseCode(arc);
        boolean approved = hostResult == 0 && (code == null || code.equals("00") || code.equals("10")
                || code.equals("11"));
        data.put("8A", Tlv.ascii(code != null ? code : hostResult == 0 ? "00" : "Z3"));
        if (authData != null) {
            byte[] r = card.transmit(apdu(0x00, 0x82, 0x00, 0x00, Tlv.bytes(authData)));
            flag(tsi, 0, 0x10);
            if (!ok(r)) {
                flag(tvr, 4, 0x40);
            }
        }
        point(9);
        StringBuilder results = new StringBuilder();
        runScripts("71", results);
        int cid = generateAc(approved ? 0x40 : 0x00, data.getOrDefault("8D", CDOL2));
        runScripts("72", results);
        if (results.length() > 0) {
            // script results: 9F5B, and 1F0E where the callers read them
            data.put("1F0E", results.toString());
            data.put("9F5B", results.toString());
        }
        end(cid == 0x40 ? ONLINE_APPROVED : ONLINE_DECLINED, onlineData());
    }

    /** The ARC as its two characters, from text ("00") or hex of the text ("3030"). */
    private static String responseCode(String s) {
        while (s != null && s.length() > 2 && s.matches("([0-9A-Fa-f]{2})+")) {
            s = new String(Tlv.bytes(s), StandardCharsets.US_ASCII);
        }
        return s;
    }

    /** Sends each command (86) of the issuer scripts; 5 result bytes per script. */
    private void runScripts(String type, StringBuilder results) {
        for (String[] script : scripts) {
            if (!script[0].equals(type)) {
                continue;
            }
            String id = "00000000";
            int commands = 0;
            int failed = 0;
            for (String[] e : tlvList(script[1])) {
                if (e[0].equals("9F18")) {
                    id = e[1];
                } else if (e[0].equals("86") && failed == 0) {
                    commands++;
                    if (!ok(card.transmit(Tlv.bytes(e[1])))) {
                        failed = Math.min(commands, 0x0F);
                    }
                }
            }
            flag(tsi, 0, 0x04);
            boolean success = commands > 0 && failed == 0;
            if (!success) {
                flag(tvr, 4, type.equals("71") ? 0x20 : 0x10);
            }
            results.append(String.format("%02X", success ? 0x20 : 0x10 | failed)).append(id);
        }
    }

    /** The values a data object list asks for, each cut or padded with zeros to its length. */
    private String dol(String dolHex) {
        StringBuilder out = new StringBuilder();
        for (String[] e : Tlv.dol(Tlv.bytes(dolHex))) {
            String v = lookup(e[0]);
            byte[] b = v == null ? new byte[0] : Tlv.bytes(v);
            byte[] f = new byte[Integer.parseInt(e[1])];
            boolean numeric = e[0].equals("9F02") || e[0].equals("9F03") || e[0].equals("9A") || e[0].equals("9C");
            int n = Math.min(b.length, f.length);
            System.arraycopy(b, 0, f, numeric && b.length < f.length ? f.length - b.length : 0, n);
            out.append(Tlv.hex(f));
        }
        return out.toString();
    }

    private String onlineData() {
        StringBuilder sb = new StringBuilder();
        for (String tag : ONLINE_TAGS) {
            String v = lookup(tag);
            if (v != null) {
                sb.append(Tlv.encode(tag, v));
            }
        }
        return sb.toString();
    }

    private void point(int step) {
        if (request.points[step]) {
            check();
            cb.onProcessInteractionPoint(step);
            await();
        }
    }

    private void check() {
        if (ended.get()) {
            throw new Stop();
        }
    }

    private String await() {
        check();
        String a;
        try {
            a = answers.poll(Math.max(1, request.maxWaitSeconds), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            a = null;
        }
        if (a == STOP || ended.get()) {
            throw new Stop();
        }
        if (a == null) {
            end(TIMEOUT, null);
        }
        return a;
    }

    private void end(int status, String out) {
        if (ended.compareAndSet(false, true)) {
            cb.onEndProcess(status, out);
        }
        throw new Stop();
    }

    /** Sends a command to the card (still in its slot); the answer's data when it is 9000. */
    private byte[] send(int cla, int ins, int p1, int p2, byte[] body) {
        if ((contactless ? Cards.contactless() : Cards.icc()) != card) {
            end(CARD_ERROR, null);
        }
        byte[] r = card.transmit(apdu(cla, ins, p1, p2, body));
        if (!ok(r)) {
            end(CARD_ERROR, null);
        }
        return Arrays.copyOf(r, r.length - 2);
    }

    private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] body) {
        int n = body == null ? 0 : body.length;
        byte[] a = new byte[n == 0 ? 5 : 6 + n];
        a[0] = (byte) cla;
        a[1] = (byte) ins;
        a[2] = (byte) p1;
        a[3] = (byte) p2;
        if (n > 0) {
            a[4] = (byte) n;
            System.arraycopy(body, 0, a, 5, n);
        }
        return a;
    }

    private static boolean ok(byte[] r) {
        return r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0;
    }

    private static String value(String tlv, String tag) {
        return tlvList(tlv).stream().filter(e -> e[0].equals(tag)).map(e -> e[1]).findFirst().orElse(null);
    }

    private static long digits(String s) {
        return s != null && s.matches("\\d{1,18}") ? Long.parseLong(s) : 0;
    }

    private void putIfUnset(String tag, String value) {
        if (lookup(tag) == null) {
            data.put(tag, value);
        }
    }

    private void flag(byte[] bits, int index, int mask) {
        bits[index] |= (byte) mask;
        data.put(bits == tvr ? "95" : "9B", Tlv.hex(bits));
    }
}
