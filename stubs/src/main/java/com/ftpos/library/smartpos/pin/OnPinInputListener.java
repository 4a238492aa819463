/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the callbacks of the PIN keypad service.
 */
package com.ftpos.library.smartpos.pin;

public interface OnPinInputListener {
    void onDispalyPin(int digit, int keyType);

    void onSuccess(byte[] pinBlock);

    void onError(int errCode);

    void onTimeout();

    void onCancel();

    void onSetDigits(Object textView, char digit);
}
