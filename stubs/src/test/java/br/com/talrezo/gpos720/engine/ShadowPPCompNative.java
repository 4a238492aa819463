// Stand-in for the pinpad engine (the terminal's native library), run as a Robolectric shadow:
// the functions PPComp calls directly (language, PIN timeout, contactless version, parameters).
package br.com.talrezo.gpos720.engine;

import br.com.talrezo.gpos720.emv.HCLESS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "br.com.alvonia.ppcomp.impl.PPCompNative")
public class ShadowPPCompNative {

    /** The contactless kernels HCLESS.getVersion knows. */
    private static final byte[] KERNELS = {1, 2, 3, 4, 5, 8};

    @Implementation
    protected static void selectLanguage(int language) {
        PinpadEngine.setLanguage(language);
    }

    @Implementation
    protected static void setPinTimeout(int timeout) {
        PinpadEngine.setPinTimeout(timeout);
    }

    /** Each kernel with a version: its id N2 and its version A20. */
    @Implementation
    protected static String getCTLSVersion() {
        StringBuilder versions = new StringBuilder();
        for (byte kernel : KERNELS) {
            String version;
            try {
                version = HCLESS.getVersion(kernel);
            } catch (RuntimeException e) {
                version = null;
            }
            if (version != null && !version.isEmpty()) {
                String v = version.length() > 20 ? version.substring(0, 20) : version;
                versions.append(String.format("%02d%-20s", kernel, v));
            }
        }
        return versions.toString();
    }

    /**
     * The parameter id N2 (what follows it is ignored): "0000" and the value CNG stored, "0035"
     * (data not found) when none was stored, "0011" when the id is not two digits.
     */
    @Implementation
    protected static String getParameter(String parameter) {
        if (parameter == null || parameter.length() < 2 || !Fields.isDigits(parameter.substring(0, 2))) {
            return "0011";
        }
        String value = PinpadEngine.parameter(parameter.substring(0, 2));
        return value == null ? "0035" : "0000" + value;
    }

    @Implementation
    protected static void runLoop() {
    }
}
