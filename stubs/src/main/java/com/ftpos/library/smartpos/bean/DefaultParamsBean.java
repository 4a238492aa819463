/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the terminal-wide default parameters of the EMV kernel.
 */
package com.ftpos.library.smartpos.bean;

public class DefaultParamsBean extends TlvBean {
    public void setmAdditionalTerminalCapabilities_9F40(String v) { put("9F40", v); }
    public void setmTerminalType_9F35(String v) { put("9F35", v); }
    public void setmIFDSerial_9F1E(String v) { putText("9F1E", v); }
}
