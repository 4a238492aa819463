/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the result of binding the POS services.
 */
package com.ftpos.library.smartpos.servicemanager;

public interface OnServiceConnectCallback {
    void onSuccess();

    void onFail(int code);
}
