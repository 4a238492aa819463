/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * a byte array holder that SDK calls fill as an output parameter.
 */
package com.ftpos.library.smartpos.datautils;

public class BytesTypeValue {
    private byte[] data = new byte[0];

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
