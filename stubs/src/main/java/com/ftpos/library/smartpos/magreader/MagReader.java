/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the magnetic stripe reader (the project only creates it).
 */
package com.ftpos.library.smartpos.magreader;

import android.content.Context;

public class MagReader {
    private static MagReader instance;

    private MagReader() {
    }

    public static synchronized MagReader getInstance(Context context) {
        if (instance == null) {
            instance = new MagReader();
        }
        return instance;
    }
}
