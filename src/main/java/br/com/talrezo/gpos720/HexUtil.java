package br.com.talrezo.gpos720;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Hex and BCD conversions.
 */
public final class HexUtil {

    private HexUtil() {
    }

    /**
     * @return the bytes as uppercase hex, two digits each
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b & 0xFF gives 0..255, e.g. (byte) 0x9C gives 156, which prints as "9C".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * @return the ISO-8859-1 bytes of the text as uppercase hex
     */
    public static String toHexString(String text) {
        // Characters above U+00FF are not in ISO-8859-1 and become '?' (3F).
        return toHexString(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * @return the bytes of a hex string (two digits a byte)
     */
    public static byte[] hexToBytes(String hex) {
        // An odd length drops the last digit, e.g. "0A1" gives the single byte 0x0A. A non-hex
        // pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * @return the value of a BCD byte, e.g. 0x25 gives 25
     */
    public static int bcdToInt(byte bcd) {
        // Masking after the shift drops the sign bits, e.g. 0x99 (negative as a byte) gives 9*10+9
        // = 99.
        return ((bcd >> 4) & 0x0F) * 10 + (bcd & 0x0F);
    }

    /**
     * Turns a binary amount (hex) into the 12-digit numeric form of EMV amounts, e.g. "00002710"
     * gives "000000010000". Null or empty stays as it is.
     */
    public static String formatAmount(String hex) {
        if (hex == null || hex.isEmpty()) {
            return hex;
        }
        // The width is a minimum: values above 999999999999 give more than 12 digits.
        return String.format(Locale.ROOT, "%012d", Long.parseLong(hex, 16));
    }
}
