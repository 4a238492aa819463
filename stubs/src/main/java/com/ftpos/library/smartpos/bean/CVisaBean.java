/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the contactless parameter set of one Visa application.
 */
package com.ftpos.library.smartpos.bean;

public class CVisaBean extends TlvBean {
    public CVisaBean(String aid) {
        super(aid);
    }

    public void setmASI_1F14(String v) { put("1F14", v); }
    public void setmZeroAmountAllowed_1F33(String v) { put("1F33", v); }
    public void setmKernelID_1F60(String v) { put("1F60", v); }
    public void setmTransCurrencyCode_5F2A(String v) { put("5F2A", v); }
    public void setmTransCurrencyExponent_5F36(String v) { put("5F36", v); }
    public void setmTransType_9C(String v) { put("9C", v); }
    public void setmTerminalCountryCode_9F1A(String v) { put("9F1A", v); }
    public void setmIFDSerial_9F1E(String v) { putText("9F1E", v); }
    public void setmTerminalType_9F35(String v) { put("9F35", v); }
    public void setmTerminalTransactionQualifier_9F66(String v) { put("9F66", v); }
    public void setmReaderContactlessFloorLimit_DF8123(String v) { put("DF8123", v); }
    public void setmReaderContactlessTransactionLimit_DF8124(String v) { put("DF8124", v); }
    public void setmCVMRequiredLimit_DF8126(String v) { put("DF8126", v); }
}
