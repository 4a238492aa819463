/*
 * Caches terminal data as hex strings keyed by numeric tag id and rebuilds simple TLV strings from
 * them.
 */
package br.com.talrezo.gpos720.emv;

import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.TraceLogger;

import java.util.HashMap;
import java.util.Map;

class TlvStore {
    private final TraceLogger LOG = new TraceLogger(TlvStore.class.getSimpleName());
    final Map<Integer, String> values;

    TlvStore() {
        values = new HashMap<>();
    }

    final void put(int id, String value) {
        // Null or empty values are dropped, so get and contains never see an empty entry.
        if (value == null || value.isEmpty()) {
            return;
        }
        values.put(id, value);
    }

    final void putBytes(int id, byte[] value) {
        if (value == null) {
            return;
        }
        put(id, HexUtil.toHexString(value));
    }

    final String get(int id) {
        if (!values.containsKey(id)) {
            return "";
        }
        return values.get(id);
    }

    final boolean contains(int id) {
        return values.containsKey(id);
    }

    final String toTlvString(int id) {
        if (!contains(id)) {
            return "";
        }
        // Joins the tag, a one-byte length and the value, so id 0x9F02 with twelve hex digits
        // gives 9F0206 followed by the value.
        String tag = String.format("%X", id);
        String value = get(id);
        String length = String.format("%02X", value.length() / 2);
        return tag + length + value;
    }

    final void clear() {
        values.clear();
    }
}
