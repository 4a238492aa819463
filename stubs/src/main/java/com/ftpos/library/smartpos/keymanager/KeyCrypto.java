/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the ciphers the key manager uses (3DES, AES, KCV) and ANSI X9.24-1 TDES DUKPT key derivation.
 */
package com.ftpos.library.smartpos.keymanager;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class KeyCrypto {
    private static final byte[] KEY_MASK = hex("C0C0C0C000000000C0C0C0C000000000");
    private static final byte[] PIN_VARIANT = hex("00000000000000FF00000000000000FF");
    private static final byte[] DATA_VARIANT = hex("0000000000FF00000000000000FF0000");
    private static final int COUNTER_MASK = 0x1FFFFF;

    private KeyCrypto() {
    }

    static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** 3DES ECB without padding; a 16-byte key is used as K1 K2 K1, an 8-byte key as single DES. */
    static byte[] tdes(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) {
            k[i] = key[i % key.length];
        }
        if (key.length == 16) {
            System.arraycopy(key, 0, k, 16, 8);
        }
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    static byte[] aes(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    /** Key check value: the first 3 bytes of the key encrypting 8 zero bytes. */
    static byte[] kcv(byte[] key) throws GeneralSecurityException {
        byte[] out = new byte[3];
        System.arraycopy(tdes(key, new byte[8], true), 0, out, 0, 3);
        return out;
    }

    /** Initial key from the base derivation key and the initial KSN (counter bits cleared). */
    static byte[] initialKey(byte[] bdk, byte[] ksn) throws GeneralSecurityException {
        byte[] base = new byte[8];
        System.arraycopy(ksn, 0, base, 0, 8);
        base[7] &= (byte) 0xE0;
        byte[] out = new byte[16];
        System.arraycopy(tdes(bdk, base, true), 0, out, 0, 8);
        System.arraycopy(tdes(xor(bdk, KEY_MASK), base, true), 0, out, 8, 8);
        return out;
    }

    /** 21-bit transaction counter in the last bytes of a 10-byte KSN. */
    static int counter(byte[] ksn) {
        return ((ksn[7] & 0x1F) << 16) | ((ksn[8] & 0xFF) << 8) | (ksn[9] & 0xFF);
    }

    static void setCounter(byte[] ksn, int counter) {
        ksn[7] = (byte) ((ksn[7] & 0xE0) | ((counter >> 16) & 0x1F));
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
    }

    /** Next counter an originating device may use (at most 10 one bits), or -1 when exhausted. */
    static int nextCounter(int counter) {
        int next = counter + 1;
        while (next <= COUNTER_MASK && Integer.bitCount(next) > 10) {
            next++;
        }
        return next > COUNTER_MASK ? -1 : next;
    }

    /** Current transaction key for the KSN, with the PIN or the data variant applied. */
    static byte[] transactionKey(byte[] initialKey, byte[] ksn, boolean pin)
            throws GeneralSecurityException {
        byte[] reg = new byte[8];
        System.arraycopy(ksn, 2, reg, 0, 8);
        reg[5] &= (byte) 0xE0;
        reg[6] = 0;
        reg[7] = 0;
        int counter = counter(ksn);
        byte[] key = initialKey.clone();
        for (int bit = 0x100000; bit != 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg[5] |= (byte) (bit >> 16);
                reg[6] |= (byte) (bit >> 8);
                reg[7] |= (byte) bit;
                key = nonReversibleKey(key, reg);
            }
        }
        return xor(key, pin ? PIN_VARIANT : DATA_VARIANT);
    }

    private static byte[] nonReversibleKey(byte[] key, byte[] reg) throws GeneralSecurityException {
        byte[] out = new byte[16];
        System.arraycopy(halfKey(xor(key, KEY_MASK), reg), 0, out, 0, 8);
        System.arraycopy(halfKey(key, reg), 0, out, 8, 8);
        return out;
    }

    private static byte[] halfKey(byte[] key, byte[] reg) throws GeneralSecurityException {
        byte[] left = new byte[8];
        byte[] right = new byte[8];
        System.arraycopy(key, 0, left, 0, 8);
        System.arraycopy(key, 8, right, 0, 8);
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"));
        return xor(c.doFinal(xor(reg, right)), right);
    }

    static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }
}
