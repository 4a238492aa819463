/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the answer of Emv.searchCard.
 */
package com.ftpos.library.smartpos.emv;

public interface OnSearchCardCallback {
    void onSuccess(int cardType, TrackData data);

    void onError(int error);
}
