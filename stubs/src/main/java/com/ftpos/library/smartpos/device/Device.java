/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * device information (serial, versions), the contactless field and the cancel of the current
 * operation (the PIN keypad).
 */
package com.ftpos.library.smartpos.device;

import android.content.Context;
import android.os.RemoteException;

import com.ftpos.library.smartpos.pin.PinPad;

import java.util.HashMap;
import java.util.Map;

public class Device {
    private static Device instance;

    private Device() {
    }

    public static synchronized Device getInstance(Context context) {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    public String getCustomerSN() throws RemoteException {
        return "7200000000123456";
    }

    public String getHardwareVersion() {
        return "GPOS720-HW-V1.0";
    }

    /** "SECFW: " then the 20-character version, then the build. */
    public String getSecureFirmwareVersion() {
        return "SECFW: GPOS720-SP-V01.02.03 build 20230817";
    }

    public Map<String, String> getEMVKernelNameVersion() {
        Map<String, String> map = new HashMap<>();
        map.put("EMV", "EMV L2 V4.3k");
        map.put("EntryPoint", "EntryPoint V1.0.3");
        map.put("PayPass", "PayPass V3.1.4");
        map.put("PayWave", "PayWave V2.2.1");
        map.put("ExpressPay", "ExpressPay V4.0.2");
        map.put("D-PAS/ZIP", "D-PAS V1.0.1");
        map.put("pure", "PURE V2.1.0");
        map.put("qUICS", "qUICS V2.0.1");
        return map;
    }

    public Map<String, String> getSystemModulesVersion() {
        Map<String, String> map = new HashMap<>();
        map.put("F20-PCD-SW", "PCD-SW V1.0.5");
        return map;
    }

    public int setNfcFieldIntensity(int mode, int level) {
        return 0;
    }

    public void cancelOperation() {
        PinPad.cancel();
    }
}
