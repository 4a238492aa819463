/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * one candidate application offered by the kernel for selection, from the card's FCI.
 */
package com.ftpos.library.smartpos.emv;

import com.ftpos.library.smartpos.bean.Tlv;

import java.util.Map;

public class CandidateAIDInfo {
    private final Map<String, String> fci;

    CandidateAIDInfo(Map<String, String> fci) {
        this.fci = fci;
    }

    private byte[] get(String tag) {
        String v = fci.get(tag);
        return v == null ? null : Tlv.bytes(v);
    }

    /** Issuer code table index (9F11), 0 when absent. */
    public int getCodeTableIndex_tag9F11() {
        byte[] v = get("9F11");
        return v == null || v.length == 0 ? 0 : v[0] & 0xFF;
    }

    public byte[] getAppname_tag9F12() {
        return get("9F12");
    }

    public byte[] getApplicationLabel_tag50() {
        return get("50");
    }

    public byte[] getAPI_tag87() {
        return get("87");
    }

    public byte[] getDFName_tag84() {
        return get("84");
    }
}
