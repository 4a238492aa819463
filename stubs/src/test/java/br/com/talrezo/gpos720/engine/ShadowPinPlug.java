// Stand-in for the pinpad engine (the terminal's native library), run as a Robolectric shadow:
// PinPlug's native testCancel, which PIN entry polls for a cancel.
package br.com.talrezo.gpos720.engine;

import br.com.talrezo.gpos720.PinPlug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PinPlug.class)
public class ShadowPinPlug {

    /** True once the caller aborted the command running (PP_Abort). */
    @Implementation
    protected static boolean testCancel() {
        return PinpadEngine.aborted();
    }
}
