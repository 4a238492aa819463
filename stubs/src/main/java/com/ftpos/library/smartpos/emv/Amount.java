/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the amounts of a transaction (authorised and other), in minor units.
 */
package com.ftpos.library.smartpos.emv;

public class Amount {
    private final long mAmount;
    private final long mOtherAmount;

    public Amount(long amount, long otherAmount) {
        mAmount = amount;
        mOtherAmount = otherAmount;
    }

    public long getmAmount() {
        return mAmount;
    }

    public long getmOtherAmount() {
        return mOtherAmount;
    }
}
