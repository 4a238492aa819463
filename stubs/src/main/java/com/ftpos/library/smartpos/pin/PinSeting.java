/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the settings of the PIN keypad service (keys, PIN lengths, timeout and the Buttons to read).
 */
package com.ftpos.library.smartpos.pin;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.ftpos.library.smartpos.emv.Emv;

public class PinSeting {
    int onlinePinKeyType;
    int onlinePinKeyIndex;
    boolean onlinePinByPass;
    int onlinePinBlockFormat;
    String pan;
    int timeout;
    boolean randomKeyboard;
    int minPinLen;
    int maxPinLen = 12;
    int optionPinLenLessThanMinValue;
    int optionAllowGreaterThanMaxValue;
    int optionZeroPinLen;
    Button[] buttonNum;
    Button buttonOK;
    Button buttonCancel;
    Button buttonDel;
    View buttonKeyboard;

    public PinSeting(Context context, Emv emv) {
    }

    public void setOnlinePinKeyType(int keyType) {
        onlinePinKeyType = keyType;
    }

    public void setOnlinePinKeyIndex(int index) {
        onlinePinKeyIndex = index;
    }

    public void setOnlinePinByPass(boolean byPass) {
        onlinePinByPass = byPass;
    }

    public void setOnlinePinBlockFormat(int format) {
        onlinePinBlockFormat = format;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    /** Timeout in seconds; 0 means the default of 60. */
    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    public void setRandomkeyboard(boolean random) {
        randomKeyboard = random;
    }

    public void setMinPinLen(int len) {
        minPinLen = len;
    }

    public void setMaxPinLen(int len) {
        maxPinLen = len;
    }

    public void setOptionPinLenLessThanMinValue(int option) {
        optionPinLenLessThanMinValue = option;
    }

    public void setOptionAllowGreaterThanMaxValue(int option) {
        optionAllowGreaterThanMaxValue = option;
    }

    public void setOptionZeroPinLen(int option) {
        optionZeroPinLen = option;
    }

    /** Digit buttons: buttonNum[i] enters digit i (unless the keyboard is random). */
    public void setButtonNum(Button[] buttons) {
        buttonNum = buttons;
    }

    public void setButtonOK(Button button) {
        buttonOK = button;
    }

    public void setButtonCancel(Button button) {
        buttonCancel = button;
    }

    public void setButtonDel(Button button) {
        buttonDel = button;
    }

    public void setButtonKeyboard(View view) {
        buttonKeyboard = view;
    }
}
