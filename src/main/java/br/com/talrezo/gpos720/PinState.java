/*
 * Holds two public static flags, pinBusy and pinReady, both starting false.
 */
package br.com.talrezo.gpos720;

public class PinState {
    private static final TraceLogger log = new TraceLogger(PinState.class.getSimpleName());
    public static boolean pinBusy = false;
    public static boolean pinReady = false;
}
