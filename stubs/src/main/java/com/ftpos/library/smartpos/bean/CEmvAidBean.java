/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the parameter set of one contact EMV application (AID, ASI, action codes, capabilities).
 */
package com.ftpos.library.smartpos.bean;

public class CEmvAidBean extends TlvBean {
    public CEmvAidBean(String aid) {
        super(aid);
    }

    public void setmASI_1F14(String v) { put("1F14", v); }
    public void setmTerminalActionCodeDefault_1F04(String v) { put("1F04", v); }
    public void setmTerminalActionCodeDenial_1F05(String v) { put("1F05", v); }
    public void setmTerminalActionCodeOnline_1F06(String v) { put("1F06", v); }
    public void setmTerminalCapabilities_9F33(String v) { put("9F33", v); }
    public void setTransSupportFloorlimitCheck_1F12(String v) { put("1F12", v); }
    public void setTransSupportTransLog_1F13(String v) { put("1F13", v); }
    public void setTransSupportRandomTransSelection_1F15(String v) { put("1F15", v); }
    public void setTransSupportVelocityCheck_1F16(String v) { put("1F16", v); }
}
