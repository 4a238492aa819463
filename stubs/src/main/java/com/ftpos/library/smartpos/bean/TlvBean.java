/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * common part of the parameter beans: values kept by tag, encoded as BER-TLV.
 */
package com.ftpos.library.smartpos.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class TlvBean {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final StringBuilder extra = new StringBuilder();

    TlvBean() {
    }

    TlvBean(String aid) {
        put("9F06", aid);
    }

    /** Keeps a hex value under its tag; a null or empty value is left out. */
    final void put(String tag, String value) {
        if (value != null && !value.isEmpty()) {
            values.put(tag, value);
        }
    }

    /** 9F1E (IFD serial number) is text: it is kept as the hex of its ASCII bytes. */
    final void putText(String tag, String text) {
        if (text != null && !text.isEmpty()) {
            values.put(tag, Tlv.ascii(text));
        }
    }

    /** Ready TLV hex appended as is. */
    final void extra(String tlvHex) {
        if (tlvHex != null) {
            extra.append(tlvHex);
        }
    }

    public byte[] toTlvByteArray() {
        StringBuilder sb = new StringBuilder();
        values.forEach((tag, value) -> sb.append(Tlv.encode(tag, value)));
        return Tlv.bytes(sb.append(extra).toString());
    }
}
