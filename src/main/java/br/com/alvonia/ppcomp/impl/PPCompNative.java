package br.com.alvonia.ppcomp.impl;

/**
 * Functions of the pinpad engine that are called directly instead of through ABECS commands.
 * The engine is the terminal's native library, loaded by the GPOS720 pinpad access.
 */
class PPCompNative {

    /**
     * Holds only static natives; the private constructor keeps it from being instantiated.
     */
    private PPCompNative() {
    }

    static native void selectLanguage(int language);

    static native void setPinTimeout(int timeout);

    static native String getCTLSVersion();

    /**
     * @return a four-digit status followed by the value of the parameter
     */
    static native String getParameter(String parameter);

    static native void runLoop();
}
