// Stand-in for the pinpad engine (the terminal's native library), run as a Robolectric shadow:
// reads the fixed-width fields of an ABECS command's data, one after the other.
package br.com.talrezo.gpos720.engine;

import br.com.talrezo.gpos720.HexUtil;

final class Fields {

    /** A field is missing or malformed: the command is answered 011 (invalid parameter). */
    static final class BadField extends RuntimeException {
        BadField(String message) {
            super(message);
        }
    }

    private final String data;
    private int pos;

    Fields(String data) {
        this.data = data == null ? "" : data;
    }

    /** The next n characters as they are. */
    String text(int n) {
        if (n < 0 || pos + n > data.length()) {
            throw new BadField("field of " + n + " at " + pos + " past the data (" + data.length() + ")");
        }
        String value = data.substring(pos, pos + n);
        pos += n;
        return value;
    }

    /** Up to n characters: a trailing field (a message) may come shorter. */
    String textUpTo(int n) {
        return text(Math.min(n, remaining()));
    }

    /** The next n characters as a decimal number. */
    int num(int n) {
        String value = text(n);
        if (value.isEmpty() || !isDigits(value)) {
            throw new BadField("not a number: " + value);
        }
        return Integer.parseInt(value);
    }

    /** The next n characters as hex, n / 2 bytes. */
    byte[] hex(int n) {
        return hexToBytes(text(n));
    }

    String rest() {
        return text(remaining());
    }

    int remaining() {
        return data.length() - pos;
    }

    static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            throw new BadField("not hex: " + hex);
        }
        return HexUtil.hexToBytes(hex);
    }
}
