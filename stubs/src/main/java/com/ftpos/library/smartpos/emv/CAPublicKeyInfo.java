/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * a certification authority public key given to the EMV kernel.
 */
package com.ftpos.library.smartpos.emv;

public class CAPublicKeyInfo {
    byte[] rid;
    byte index;
    byte[] pubKey;
    byte[] exponent;
    byte digestFlag;

    public void setRid(byte[] rid) {
        this.rid = rid;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setPubKey(byte[] pubKey) {
        this.pubKey = pubKey;
    }

    public void setExponent(byte[] exponent) {
        this.exponent = exponent;
    }

    public void setDigestFlag(byte digestFlag) {
        this.digestFlag = digestFlag;
    }
}
