// Stand-in for the pinpad engine (the terminal's native library), run as a Robolectric shadow:
// the native of LEMV that gives the kernel a CA public key from the CAPK table records.
package br.com.talrezo.gpos720.engine;

import br.com.talrezo.gpos720.emv.LEMV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(LEMV.class)
public class ShadowLEMV {

    /**
     * The key of that index for the RID (the first 5 bytes of rid), laid out as
     * LEMV.processTransaction reads it: modulus length, modulus, exponent length, exponent.
     */
    @Implementation
    protected static byte[] getCAPK(int index, byte[] rid) {
        if (rid == null || rid.length < 5) {
            return null;
        }
        byte[] wanted = Arrays.copyOf(rid, 5);
        for (EmvRecords.Capk k : EmvRecords.capks(EmvCommands.acquirer)) {
            if (k.index == (index & 0xFF) && Arrays.equals(k.rid, wanted)) {
                byte[] out = new byte[2 + k.modulus.length + k.exponent.length];
                out[0] = (byte) k.modulus.length;
                System.arraycopy(k.modulus, 0, out, 1, k.modulus.length);
                out[1 + k.modulus.length] = (byte) k.exponent.length;
                System.arraycopy(k.exponent, 0, out, 2 + k.modulus.length, k.exponent.length);
                return out;
            }
        }
        return null;
    }
}
