/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * the key manager. Keys are kept per key group and slot: 3DES master keys, working keys loaded
 * under them (per module and slot) and DUKPT initial keys with their KSN. At creation it holds
 * the keys a terminal would have had injected (the public constants below) in the ABECS groups.
 */
package com.ftpos.library.smartpos.keymanager;

import android.content.Context;

import com.ftpos.library.smartpos.datautils.BytesTypeValue;
import com.ftpos.library.smartpos.datautils.IntArrayTypeValue;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class KeyManager {
    /** Groups that hold the injected keys. */
    public static final String[] INJECTED_GROUPS =
            {"ABECS_KEY_GROUP", "ABECS_KEY_GROUP_PIN", "ABECS_KEY_GROUP_DAT"};
    /** Injected 3DES master keys (16 bytes): MASTER_KEYS[s] is in slot s of every injected group. */
    public static final byte[][] MASTER_KEYS = {
            KeyCrypto.hex("0123456789ABCDEF0123456789ABCDEF"),
            KeyCrypto.hex("1032547698BADCFE1032547698BADCFE"),
            KeyCrypto.hex("2B7E151628AED2A6ABF7158809CF4F3C"),
            KeyCrypto.hex("F1E2D3C4B5A69788796A5B4C3D2E1F01"),
    };
    /** Injected DUKPT base derivation key (the X9.24-1 test BDK); the initial keys derive from it. */
    public static final byte[] DUKPT_BDK = KeyCrypto.hex("0123456789ABCDEFFEDCBA9876543210");
    /**
     * Injected initial KSNs (counter 0): DUKPT_INITIAL_KSNS[s] is in DUKPT slot s of every injected
     * group, with the initial key derived from DUKPT_BDK. The first transaction uses counter 1.
     */
    public static final byte[][] DUKPT_INITIAL_KSNS = {
            KeyCrypto.hex("FFFF9876543210E00000"),
            KeyCrypto.hex("FFFF9876543211E00000"),
            KeyCrypto.hex("FFFF9876543212E00000"),
            KeyCrypto.hex("FFFF9876543213E00000"),
    };

    private static final int ERR_NO_KEY = 1;
    private static final int ERR_PARAM = 2;
    private static final int ERR_CRYPTO = 3;
    private static final int ERR_KSN_EXHAUSTED = 4;
    private static final int MODULE_DUKPT = 1;
    private static final int KEY_TYPE_DUKPT = 1;
    private static final int KEY_TYPE_MK_WK = 2;
    private static final int MODE_ECB = 2;

    private static KeyManager instance;

    private final Map<String, Group> groups = new HashMap<>();
    private Group current;

    private static final class Group {
        final Map<Integer, byte[]> masterKeys = new HashMap<>();
        final Map<Integer, byte[]> workingKeys = new HashMap<>(); // key: module * 1000 + slot
        final Map<Integer, byte[]> dukptKeys = new HashMap<>();
        final Map<Integer, byte[]> dukptKsns = new HashMap<>();
    }

    private KeyManager() {
        try {
            for (String name : INJECTED_GROUPS) {
                Group g = group(name);
                for (int s = 0; s < MASTER_KEYS.length; s++) {
                    g.masterKeys.put(s, MASTER_KEYS[s].clone());
                }
                for (int s = 0; s < DUKPT_INITIAL_KSNS.length; s++) {
                    byte[] ksn = DUKPT_INITIAL_KSNS[s].clone();
                    g.dukptKeys.put(s, KeyCrypto.initialKey(DUKPT_BDK, ksn));
                    KeyCrypto.setCounter(ksn, 1);
                    g.dukptKsns.put(s, ksn);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        current = group(INJECTED_GROUPS[0]);
    }

    public static synchronized KeyManager getInstance(Context context) {
        if (instance == null) {
            instance = new KeyManager();
        }
        return instance;
    }

    private Group group(String name) {
        return groups.computeIfAbsent(name, n -> new Group());
    }

    /** Selects the group later calls use; an unknown name selects a new, empty group. */
    public synchronized int setKeyGroupName(String name) {
        if (name == null || name.isEmpty()) {
            return ERR_PARAM;
        }
        current = group(name);
        return 0;
    }

    /**
     * Loads a working key into (module, index): key holds it encrypted (3DES ECB) under the
     * master key in slot decryptIndex of the current group; kcv receives its check value.
     */
    public synchronized int loadSymKey(int module, int index, int keyType, int algo, int decryptIndex,
                                       byte[] key, int len, byte[] kcv) {
        byte[] mk = current.masterKeys.get(decryptIndex);
        if (mk == null) {
            return ERR_NO_KEY;
        }
        if (key == null || len > key.length || (len != 8 && len != 16 && len != 24)) {
            return ERR_PARAM;
        }
        byte[] enc = new byte[len];
        System.arraycopy(key, 0, enc, 0, len);
        try {
            byte[] plain = KeyCrypto.tdes(mk, enc, false);
            current.workingKeys.put(module * 1000 + index, plain);
            if (kcv != null) {
                System.arraycopy(KeyCrypto.kcv(plain), 0, kcv, 0, Math.min(3, kcv.length));
            }
        } catch (GeneralSecurityException e) {
            return ERR_CRYPTO;
        }
        return 0;
    }

    /** KCV of the master key (keyType 2) or DUKPT initial key (keyType 1) in that slot. */
    public synchronized int getKeyKCV(int keyType, int index, BytesTypeValue kcv) {
        byte[] key = key(keyType, index);
        if (key == null) {
            return ERR_NO_KEY;
        }
        try {
            kcv.setData(KeyCrypto.kcv(key));
        } catch (GeneralSecurityException e) {
            return ERR_CRYPTO;
        }
        return 0;
    }

    public synchronized int getKeyStatus(int keyType, int index) {
        return key(keyType, index) == null ? ERR_NO_KEY : 0;
    }

    private byte[] key(int keyType, int index) {
        if (keyType == KEY_TYPE_MK_WK) {
            return current.masterKeys.get(index);
        }
        if (keyType == KEY_TYPE_DUKPT) {
            return current.dukptKeys.get(index);
        }
        return null;
    }

    /**
     * Installed keys of the current group, each as hex 0x1KSS: K the kind (1 DUKPT, 2 master or
     * working key), SS the slot.
     */
    public synchronized int getInstalledKey(int max, IntArrayTypeValue keys) {
        TreeSet<Integer> found = new TreeSet<>();
        for (int slot : current.dukptKeys.keySet()) {
            addKeyId(found, KEY_TYPE_DUKPT, slot);
        }
        for (int slot : current.masterKeys.keySet()) {
            addKeyId(found, KEY_TYPE_MK_WK, slot);
        }
        for (int id : current.workingKeys.keySet()) {
            addKeyId(found, KEY_TYPE_MK_WK, id % 1000);
        }
        int[] out = found.stream().mapToInt(Integer::intValue).limit(Math.max(0, max)).toArray();
        keys.setmData(out);
        return 0;
    }

    private static void addKeyId(TreeSet<Integer> found, int kind, int slot) {
        if (slot >= 0 && slot <= 0xFF) {
            found.add(0x1000 | (kind << 8) | slot);
        }
    }

    /**
     * Encrypts dataLen bytes of data (zero-padded to the block size) in ECB (mode 2) with 3DES
     * (algo 1) or AES (algo 2). Module 1 uses the current DUKPT key of that slot (keyType 1 gives
     * the PIN variant, as the PIN keypad uses it, any other the data variant); other modules use
     * the working key loaded into (module, index).
     */
    public synchronized int symEncryptByIndex(int module, int index, int keyType, int algo, byte[] iv,
                                              int ivLen, byte[] data, int dataLen, int mode,
                                              BytesTypeValue out) {
        if (mode != MODE_ECB || data == null || dataLen < 0 || dataLen > data.length) {
            return ERR_PARAM;
        }
        try {
            byte[] key;
            if (module == MODULE_DUKPT) {
                byte[] ik = current.dukptKeys.get(index);
                if (ik == null) {
                    return ERR_NO_KEY;
                }
                key = KeyCrypto.transactionKey(ik, current.dukptKsns.get(index),
                        keyType == KEY_TYPE_DUKPT);
            } else {
                key = current.workingKeys.get(module * 1000 + index);
                if (key == null) {
                    return ERR_NO_KEY;
                }
            }
            int block = algo == 1 ? 8 : 16;
            byte[] padded = new byte[(dataLen + block - 1) / block * block];
            System.arraycopy(data, 0, padded, 0, dataLen);
            if (algo == 1) {
                out.setData(KeyCrypto.tdes(key, padded, true));
            } else if (algo == 2) {
                out.setData(KeyCrypto.aes(key, padded));
            } else {
                return ERR_PARAM;
            }
        } catch (GeneralSecurityException e) {
            return ERR_CRYPTO;
        }
        return 0;
    }

    /** The 10-byte KSN of the DUKPT key in that slot, as the next encryption uses it. */
    public synchronized int exportDukptKsn(int module, int index, BytesTypeValue ksn) {
        byte[] value = current.dukptKsns.get(index);
        if (value == null) {
            return ERR_NO_KEY;
        }
        ksn.setData(value.clone());
        return 0;
    }

    public synchronized int increaseKSN(int module, int index) {
        byte[] ksn = current.dukptKsns.get(index);
        if (ksn == null) {
            return ERR_NO_KEY;
        }
        int next = KeyCrypto.nextCounter(KeyCrypto.counter(ksn));
        if (next < 0) {
            return ERR_KSN_EXHAUSTED;
        }
        KeyCrypto.setCounter(ksn, next);
        return 0;
    }
}
