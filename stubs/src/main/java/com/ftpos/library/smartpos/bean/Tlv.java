/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * BER-TLV helper shared by the parameter beans, the EMV kernel and the simulated cards.
 */
package com.ftpos.library.smartpos.bean;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Tlv {
    private Tlv() {
    }

    public static byte[] bytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("bad hex: " + hex);
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("bad hex: " + hex);
            }
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    public static String hex(byte[] b) {
        return hex(b, 0, b.length);
    }

    public static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i]));
        }
        return sb.toString();
    }

    /** Hex of the ASCII bytes of a text, e.g. "AB" gives "4142". */
    public static String ascii(String text) {
        return hex(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Tag, BER length and value, all hex. */
    public static String encode(String tag, String value) {
        int n = value.length() / 2;
        String len = n < 0x80 ? String.format("%02X", n)
                : n < 0x100 ? String.format("81%02X", n) : String.format("82%04X", n);
        return tag.toUpperCase() + len + value.toUpperCase();
    }

    /** The top-level objects of a TLV stream as {tag, value} hex pairs; stops at malformed data. */
    public static List<String[]> list(byte[] d) {
        return walk(d, true);
    }

    /** The entries of a data object list as {tag, length in decimal}. */
    public static List<String[]> dol(byte[] d) {
        return walk(d, false);
    }

    private static List<String[]> walk(byte[] d, boolean withValues) {
        List<String[]> out = new ArrayList<>();
        int i = 0;
        while (i < d.length) {
            if (withValues && (d[i] == 0 || d[i] == (byte) 0xFF)) {
                i++;
                continue;
            }
            int start = i;
            if ((d[i++] & 0x1F) == 0x1F) {
                while (i < d.length && (d[i++] & 0x80) != 0) {
                    // further tag bytes
                }
            }
            if (i >= d.length) {
                break;
            }
            int tagEnd = i;
            int len = d[i++] & 0xFF;
            if (!withValues) {
                out.add(new String[] {hex(d, start, tagEnd - start), Integer.toString(len)});
                continue;
            }
            if (len == 0x81 && i < d.length) {
                len = d[i++] & 0xFF;
            } else if (len == 0x82 && i + 1 < d.length) {
                len = (d[i] & 0xFF) << 8 | (d[i + 1] & 0xFF);
                i += 2;
            }
            if (i + len > d.length) {
                break;
            }
            out.add(new String[] {hex(d, start, tagEnd - start), hex(d, i, len)});
            i += len;
        }
        return out;
    }

    /** Puts every primitive object into out, walking into constructed ones. */
    public static Map<String, String> flat(byte[] d, Map<String, String> out) {
        for (String[] e : list(d)) {
            if ((Integer.parseInt(e[0].substring(0, 2), 16) & 0x20) != 0) {
                flat(bytes(e[1]), out);
            } else {
                out.put(e[0], e[1]);
            }
        }
        return out;
    }
}
