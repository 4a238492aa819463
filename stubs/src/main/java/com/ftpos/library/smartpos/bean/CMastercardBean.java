/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the contactless parameter set of one Mastercard application.
 */
package com.ftpos.library.smartpos.bean;

public class CMastercardBean extends TlvBean {
    public CMastercardBean(String aid) {
        super(aid);
    }

    public void setmASI_1F14(String v) { put("1F14", v); }
    public void setmKernelID_1F60(String v) { put("1F60", v); }
    public void setmTransCurrencyCode_5F2A(String v) { put("5F2A", v); }
    public void setmTransCurrencyExponent_5F36(String v) { put("5F36", v); }
    public void setmTransType_9C(String v) { put("9C", v); }
    public void setmAppVersionNumber_9F09(String v) { put("9F09", v); }
    public void setmMerchantCategoryCode_9F15(String v) { put("9F15", v); }
    public void setmMerchantID_9F16(String v) { put("9F16", v); }
    public void setmTerminalCountryCode_9F1A(String v) { put("9F1A", v); }
    public void setmTerminalID_9F1C(String v) { put("9F1C", v); }
    public void setmIFDSerial_9F1E(String v) { putText("9F1E", v); }
    public void setmTerminalCapabilities_9F33(String v) { put("9F33", v); }
    public void setmTerminalType_9F35(String v) { put("9F35", v); }
    public void setmAdditionalTerminalCapabilities_9F40(String v) { put("9F40", v); }
    public void setmCardDataInputCapability_DF8117(String v) { put("DF8117", v); }
    public void setmCVMCapability_Required_DF8118(String v) { put("DF8118", v); }
    public void setmCVMCapability_NotRequired_DF8119(String v) { put("DF8119", v); }
    public void setmKernelConfiguration_DF811B(String v) { put("DF811B", v); }
    public void setmSecurityCapability_DF811F(String v) { put("DF811F", v); }
    public void setmTerminalActionCodeDefault_DF8120(String v) { put("DF8120", v); }
    public void setmTerminalActionCodeDenial_DF8121(String v) { put("DF8121", v); }
    public void setmTerminalActionCodeOnline_DF8122(String v) { put("DF8122", v); }
    public void setmReaderContactlessFloorLimit_DF8123(String v) { put("DF8123", v); }
    public void setmNoOndeviceCVMTransactionLimit_DF8124(String v) { put("DF8124", v); }
    public void setmOndeviceCVMTransactionLimit_DF8125(String v) { put("DF8125", v); }
    public void setmCVMRequiredLimit_DF8126(String v) { put("DF8126", v); }
    public void setmExtraTags(String v) { extra(v); }
}
