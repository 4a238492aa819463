/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the contactless parameter set of one Discover application.
 */
package com.ftpos.library.smartpos.bean;

public class CDiscoverBean extends TlvBean {
    public CDiscoverBean(String aid) {
        super(aid);
    }

    public void setASI_1F14(String v) { put("1F14", v); }
    public void setKernelID_1F60(String v) { put("1F60", v); }
    public void setTransCurrencyCode_5F2A(String v) { put("5F2A", v); }
    public void setTransType_9C(String v) { put("9C", v); }
    public void setAppVersionNumber_9F09(String v) { put("9F09", v); }
    public void setMerchantCategoryCode_9F15(String v) { put("9F15", v); }
    public void setTerminalCountryCode_9F1A(String v) { put("9F1A", v); }
    public void setIFDSerial_9F1E(String v) { putText("9F1E", v); }
    public void setTerminalType_9F35(String v) { put("9F35", v); }
    public void setTerminalTransactionQualifier_9F66(String v) { put("9F66", v); }
    public void setReaderContactlessFloorLimit_DF8123(String v) { put("DF8123", v); }
    public void setReaderContactlessTransactionLimit_DF8124(String v) { put("DF8124", v); }
    public void setCVMRequiredLimit_DF8126(String v) { put("DF8126", v); }
}
