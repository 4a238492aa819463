/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the binding of the POS services, which here are always there.
 */
package com.ftpos.library.smartpos.servicemanager;

import android.content.Context;

public class ServiceManager {
    private ServiceManager() {
    }

    public static void bindPosServer(Context context, OnServiceConnectCallback callback) {
        callback.onSuccess();
    }
}
