package br.com.talrezo.alvonia.bibliotecapinpad.comum.util;

import java.util.Locale;

/**
 * Helpers for ABECS fields.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @return the value as decimal digits, zero-padded to the given width
     */
    public static String convertLongToAsc(long value, int digits) {
        // e.g. (42, 3) gives "042". The width is a minimum, so a longer value is not cut.
        return String.format(Locale.ROOT, "%0" + digits + "d", value);
    }
}
