/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the buzzer. It keeps the state set and makes no sound.
 */
package com.ftpos.library.smartpos.buzzer;

import android.content.Context;

public class Buzzer {
    private static Buzzer instance;

    private boolean enabled = true;
    private int frequency;

    private Buzzer() {
    }

    public static synchronized Buzzer getInstance(Context context) {
        if (instance == null) {
            instance = new Buzzer();
        }
        return instance;
    }

    /** 1 enables, 0 disables the buzzer. */
    public synchronized int enableBuzzer(int enable) {
        enabled = enable != 0;
        return 0;
    }

    public synchronized int setBuzzerFrequency(int hz) {
        frequency = hz;
        return 0;
    }

    public synchronized int beep(int mode, int onMs, int offMs, int count) {
        return 0;
    }
}
