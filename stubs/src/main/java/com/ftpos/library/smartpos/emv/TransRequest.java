/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the options of one EMV kernel run (transaction type, card type, callbacks, wait bound).
 */
package com.ftpos.library.smartpos.emv;

public class TransRequest {
    final int transType;
    int cardType = 1;
    boolean appSelectCallback;
    boolean seePhoneContinue;
    int maxWaitSeconds = 60;
    /** Index n: call onProcessInteractionPoint(n). */
    final boolean[] points = new boolean[10];

    public TransRequest(int transType) {
        this.transType = transType;
    }

    /** 1 contact ICC, 2 contactless. */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setEnableAppSelectCallback(boolean on) {
        appSelectCallback = on;
    }

    public void setFinalSelectCallback(boolean on) {
        points[1] = on;
    }

    public void setGetProcessOptionCallback(boolean on) {
        points[2] = on;
    }

    public void setReadRecordCallback(boolean on) {
        points[3] = on;
    }

    public void setOfflineDataAuthenticationCallback(boolean on) {
        points[4] = on;
    }

    public void setProcessLimitCallback(boolean on) {
        points[5] = on;
    }

    public void setCardHolderVerfyCallback(boolean on) {
        points[6] = on;
    }

    public void setTerminalRiskCallback(boolean on) {
        points[7] = on;
    }

    public void setTerminalActionAnalysisCallback(boolean on) {
        points[8] = on;
    }

    public void setIssuerAuthenticationCallback(boolean on) {
        points[9] = on;
    }

    public void setSeePhoneContinueTrans(boolean on) {
        seePhoneContinue = on;
    }

    /** Bound, in seconds, of each wait of the kernel for an answer. */
    public void setMaxTimeoutEMVThreadWait(int seconds) {
        maxWaitSeconds = seconds;
    }
}
