package br.com.alvonia.ppcomp.impl.encryption;

/**
 * Fields of PP_EncryptBuffer's input: mode N1 and key index N2, then, for the modes other than
 * 0 and 1 (which go to the pinpad unchanged as ENB), the data length N3 and the data (hex).
 */
public class EncryptBufferInput {
    public final int mode;
    public final int keyIndex;
    public int dataLength;
    public String data;

    public EncryptBufferInput(String input) {
        mode = Integer.parseInt(input.substring(0, 1));
        keyIndex = Integer.parseInt(input.substring(1, 3));
        // Modes 0 and 1 carry no length or data, so those fields stay 0 and null.
        if (mode != 0 && mode != 1) {
            // Example: "205004ABCD" gives mode 2, key index 5, length 4 and data "ABCD".
            dataLength = Integer.parseInt(input.substring(3, 6));
            data = input.substring(6, 6 + dataLength);
        }
    }
}
