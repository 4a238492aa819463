/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the POS system settings (screen turn-off).
 */
package com.ftpos.library.smartpos.posSystem;

import android.content.Context;

public class PosSystem {
    private static PosSystem instance;

    private boolean screenOffEnabled = true;

    private PosSystem() {
    }

    public static synchronized PosSystem getInstance(Context context) {
        if (instance == null) {
            instance = new PosSystem();
        }
        return instance;
    }

    public synchronized int enableTurningOffScreen(boolean enable, int timeoutSeconds) {
        screenOffEnabled = enable;
        return 0;
    }
}
