/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the four status LEDs. It keeps the state set.
 */
package com.ftpos.library.smartpos.led;

import android.content.Context;

public class Led {
    private static Led instance;

    private final boolean[] on = new boolean[4];

    private Led() {
    }

    public static synchronized Led getInstance(Context context) {
        if (instance == null) {
            instance = new Led();
        }
        return instance;
    }

    public synchronized int ledStatus(boolean red, boolean yellow, boolean green, boolean blue) {
        on[0] = red;
        on[1] = yellow;
        on[2] = green;
        on[3] = blue;
        return 0;
    }
}
