/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the contactless parameter set of one American Express application.
 */
package com.ftpos.library.smartpos.bean;

public class CAmexBean extends TlvBean {
    public CAmexBean(String aid) {
        super(aid);
    }

    public void setTerminalActionCodeDefault_1F04(String v) { put("1F04", v); }
    public void setTerminalActionCodeDenial_1F05(String v) { put("1F05", v); }
    public void setTerminalActionCodeOnline_1F06(String v) { put("1F06", v); }
    public void setASI_1F14(String v) { put("1F14", v); }
    public void setKernelID_1F60(String v) { put("1F60", v); }
    public void setTransCurrencyCode_5F2A(String v) { put("5F2A", v); }
    public void setTransCurrencyExponent_5F36(String v) { put("5F36", v); }
    public void setTransType_9C(String v) { put("9C", v); }
    public void setAppVersionNumber_9F09(String v) { put("9F09", v); }
    public void setTerminalCountryCode_9F1A(String v) { put("9F1A", v); }
    public void setIFDSerial_9F1E(String v) { putText("9F1E", v); }
    public void setTerminalCapabilities_9F33(String v) { put("9F33", v); }
    public void setTerminalType_9F35(String v) { put("9F35", v); }
    public void setAdditionalTerminalCapabilities_9F40(String v) { put("9F40", v); }
    public void setContactlessReaderCapabilities_9F6D(String v) { put("9F6D", v); }
    public void setEnhancedContactlessReaderCapabilities_9F6E(String v) { put("9F6E", v); }
    public void setReaderContactlessFloorLimit_DF8123(String v) { put("DF8123", v); }
    public void setReaderContactlessTransactionLimit_DF8124(String v) { put("DF8124", v); }
    public void setCVMRequiredLimit_DF8126(String v) { put("DF8126", v); }
}
