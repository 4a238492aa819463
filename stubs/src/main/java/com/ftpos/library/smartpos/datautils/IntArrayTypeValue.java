/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * an int array holder that SDK calls fill as an output parameter.
 */
package com.ftpos.library.smartpos.datautils;

public class IntArrayTypeValue {
    private int[] mData = new int[0];

    public int[] getmData() {
        return mData;
    }

    public void setmData(int[] data) {
        mData = data;
    }
}
