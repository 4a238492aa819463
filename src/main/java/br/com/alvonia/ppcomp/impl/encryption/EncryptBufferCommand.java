package br.com.alvonia.ppcomp.impl.encryption;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The binary ABECS data of the EBX command: one field each for the mode, the key index and the
 * data, as a 2-byte tag, a 2-byte length and the value (ASCII). The pinpad answers the encrypted
 * data in tag 804E, which PP_EncryptBuffer stores in {@link #result}.
 */
public class EncryptBufferCommand {
    public static final int TAG_MODE = 0x0031;
    public static final int TAG_KEY_INDEX = 0x0032;
    public static final int TAG_DATA = 0x0033;

    private final int mode;
    private final int keyIndex;
    private final int dataLength;
    private final String data;
    public String result = "";

    public EncryptBufferCommand(int mode, int keyIndex, int dataLength, String data) {
        this.mode = mode;
        this.keyIndex = keyIndex;
        this.dataLength = dataLength;
        this.data = data;
    }

    /**
     * Example: mode 2, key index 5 and data "ABCD" with length 4 give 00 31 00 01 "2", 00 32 00 02
     * "05", 00 33 00 04 "ABCD". A dataLength larger than the data throws.
     */
    public byte[] build() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, TAG_MODE, String.valueOf(mode));
        field(out, TAG_KEY_INDEX, String.format("%02d", keyIndex));
        field(out, TAG_DATA, data.substring(0, dataLength));
        return out.toByteArray();
    }

    /**
     * ISO-8859-1 gives one byte per char. write() keeps only the low 8 bits, so tag and length go
     * out big-endian in two bytes each.
     */
    private static void field(ByteArrayOutputStream out, int tag, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        out.write(tag >> 8);
        out.write(tag);
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }
}
