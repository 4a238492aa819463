/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the real-time clock. It checks and keeps the date and time set.
 */
package com.ftpos.library.smartpos.rtc;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RTC {
    private static final int ERR_FORMAT = 1;

    private static RTC instance;

    private Date dateTime;

    private RTC() {
    }

    public static synchronized RTC getInstance(Context context) {
        if (instance == null) {
            instance = new RTC();
        }
        return instance;
    }

    /** Sets the clock from "yyyyMMddHHmmss"; a malformed value answers 1. */
    public synchronized int setRTCDateTime(String value) {
        if (value == null || !value.matches("\\d{14}")) {
            return ERR_FORMAT;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        format.setLenient(false);
        try {
            dateTime = format.parse(value);
        } catch (ParseException e) {
            return ERR_FORMAT;
        }
        return 0;
    }
}
