/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the callbacks of an EMV kernel run; the calls that expect an answer wait for Emv.respondEvent.
 */
package com.ftpos.library.smartpos.emv;

import java.util.List;

public interface OnEmvResponse {
    void onAppSelect(boolean reselect, List<CandidateAIDInfo> candidates);

    void onPinEntry(int pinType);

    void onOnlineProcess(String data);

    void onEndProcess(int status, String data);

    void onDisplayPanInfo(String info);

    void onSearchCard();

    void onSearchCardAgain();

    void onProcessInteractionPoint(int step);

    void onObtainData(int op, byte[] tag, byte[] value);

    Amount onUpdateTransAmount();
}
