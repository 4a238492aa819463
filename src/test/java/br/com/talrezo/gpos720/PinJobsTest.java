/*
 * Checks PIN capture and encryption through the pinpad session. The PIN is typed either on the
 * PinPadActivity the library starts, when PP_SetKbd gets nulls, or on app buttons bound by
 * appKeys. PP_GetPIN's answer is then decrypted or compared with known values. key24, crypt and
 * format0 rebuild the expected 3DES blocks with JCE. encryptedWorkingKey wraps WORKING_KEY under a
 * KeyManager master key, which is how gpn and the encrypt test hand keys in. press, type and
 * pinScreen idle the main looper after UI actions so posted work runs before the next step, and
 * EmvJobsTest reuses several of these helpers.
 */
package br.com.talrezo.gpos720;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.alvonia.ppcomp.PinpadSession;
import br.com.alvonia.ppcomp.exceptions.PPCompCancelException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrPinException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvParamException;
import br.com.alvonia.ppcomp.exceptions.PPCompTimeoutException;

import com.ftpos.library.smartpos.keymanager.KeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** PIN entry on the library's screen and on the app's keys, keys and data encryption. */
@RunWith(RobolectricTestRunner.class)
public class PinJobsTest extends PinpadSession {
    /**
     * A double-length 3DES key K1K2, with K1 = 1111111111111111 and K2 = 2222222222222222.
     */
    static final String WORKING_KEY = "11111111111111112222222222222222";
    private static final String PAN = "5555444433332222";

    /**
     * JCE's DESede takes a 24-byte key, so the two-key form K1K2 is stretched to K1K2K1. copyOf
     * pads to 24 bytes with zeros, then the arraycopy writes bytes 0-7 (K1) into bytes 16-23.
     */
    private static byte[] key24(byte[] key16) {
        byte[] k = java.util.Arrays.copyOf(key16, 24);
        System.arraycopy(key16, 0, k, 16, 8);
        return k;
    }

    /**
     * ECB with no padding: data must be a multiple of 8 bytes, or doFinal throws
     * IllegalBlockSizeException.
     */
    static byte[] crypt(int mode, byte[] key16, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key24(key16), "DESede"));
        return cipher.doFinal(data);
    }

    /** The working key as a terminal receives it: encrypted under the injected master key of the slot. */
    static String encryptedWorkingKey(int slot) throws Exception {
        return HexUtil.toHexString(crypt(Cipher.ENCRYPT_MODE, KeyManager.MASTER_KEYS[slot], HexUtil.hexToBytes(WORKING_KEY)));
    }

    /** GPN with the working key sent encrypted under the injected master key of slot 1. */
    private static String gpn(int method, int keyIndex, String pan, String min) throws Exception {
        // keyIndex % 4 picks the master key that wraps the working key: 1 gives slot 1, 0 gives
        // slot 0 and 50 gives slot 2. The block still carries the index as given.
        String wk = encryptedWorkingKey(keyIndex % 4);
        // After the key come the PAN length in two digits, the PAN left-justified in 19
        // characters, a 1, the minimum PIN length, 12 as the maximum and the prompt padded to 32.
        // The "min over max" case passes 13.
        return method + String.format("%02d", keyIndex) + wk + String.format("%02d%-19s", pan.length(), pan)
                + "1" + min + "12" + String.format("%-32s", "SENHA:");
    }

    /** The ISO 9564 format 0 block of the PIN with the PAN. */
    static String format0(String pin, String pan) {
        // The PIN field is the two-digit length plus the PIN padded with F to 14 digits. For
        // example, 1234 gives 041234FFFFFFFFFF.
        byte[] pinField = HexUtil.hexToBytes(String.format("%02d", pin.length()) + (pin + "FFFFFFFFFFFFFF").substring(0, 14));
        // The PAN field takes the 12 digits before the check digit, and a PAN under 13 digits
        // makes substring throw. For 5555444433332222 that is 544443333222, so the XOR below gives
        // 041234FFFFFFFFFF ^ 0000544443333222 = 041260BBBCCCCDDD.
        byte[] panField = HexUtil.hexToBytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return HexUtil.toHexString(pinField);
    }

    private static void press(Button... keys) {
        for (Button key : keys) {
            key.performClick();
        }
        // Idling after the clicks lets handlers posted by them run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the PIN on the PIN screen that the library started, then presses OK. */
    static void typeOnPinScreen(android.app.Application app, String pin) throws Exception {
        type(pinScreen(app), pin);
    }

    /** The PIN screen that the library started, once its PIN input started. */
    static PinPadActivity pinScreen(android.app.Application app) throws Exception {
        AtomicReference<Intent> started = new AtomicReference<>();
        // Polls until the library has started an activity on app. The intent it started is then
        // used to build the screen, so the screen gets that intent's extras.
        await(() -> {
            started.set(shadowOf(app).getNextStartedActivity());
            return started.get() != null;
        });
        PinPadActivity screen = Robolectric.buildActivity(PinPadActivity.class, started.get()).setup().get();
        // Focus is given by hand and the looper idled, so the PIN input has started before any key
        // is pressed.
        screen.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Types the PIN on the keyboard that the PIN screen shows, then presses OK. */
    static void type(PinPadActivity screen, String pin) {
        android.view.View keyboard = screen.keyboardPopup.getContentView();
        int[] digits = {R.id.keyboard_btn0, R.id.keyboard_btn1, R.id.keyboard_btn2, R.id.keyboard_btn3,
                R.id.keyboard_btn4, R.id.keyboard_btn5, R.id.keyboard_btn6, R.id.keyboard_btn7,
                R.id.keyboard_btn8, R.id.keyboard_btn9};
        for (char c : pin.toCharArray()) {
            // c - '0' indexes the ids, so only the characters 0-9 work. Any other character throws
            // ArrayIndexOutOfBoundsException.
            press(keyboard.findViewById(digits[c - '0']));
        }
        press(keyboard.findViewById(R.id.keyboard_btn_confirm));
    }

    /** The app's own keys, bound through PP_SetKbd: 0-9, then cancel, confirm and clear. */
    private Button[] appKeys() {
        // The buttons are laid out in a set-up activity, which is also the activity passed to
        // PP_SetKbd.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        Button[] keys = new Button[13];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new Button(activity);
            keys[i].setId(1000 + i);
            layout.addView(keys[i]);
        }
        activity.setContentView(layout);
        // The order is keys 1 to 9, then 0, then 10 (cancel), 11 (confirm) and 12 (clear). So
        // keys[i] is digit i for i up to 9.
        pp.PP_SetKbd(keys[1], keys[2], keys[3], keys[4], keys[5], keys[6], keys[7], keys[8], keys[9], keys[0],
                keys[10], keys[11], keys[12], activity, true);
        return keys;
    }

    @Test
    public void pinOnTheLibrarysScreenIsTheFormat0BlockUnderTheWorkingKey() throws Exception {
        pp.PP_SetKbd(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        pp.PP_Open();
        pp.PP_StartGetPIN(gpn(0, 1, PAN, "04"));
        typeOnPinScreen(app, "1234");

        String answer = pp.PP_GetPIN();
        // The first 16 characters of the answer are the encrypted PIN block.
        byte[] block = crypt(Cipher.DECRYPT_MODE, HexUtil.hexToBytes(WORKING_KEY), HexUtil.hexToBytes(answer.substring(0, 16)));
        assertEquals(format0("1234", PAN), HexUtil.toHexString(block));
        // Some message showed the SENHA: prompt with four masked digits.
        assertTrue(shown.stream().anyMatch(m -> m.startsWith("512|SENHA:") && m.endsWith("|****")));
    }

    @Test
    public void dukptPinOnTheAppsKeysGivesTheStandardBlockAndAdvancesTheKsn() throws Exception {
        Button[] keys = appKeys();
        pp.PP_Open();
        pp.PP_StartGetPIN(gpn(1, 0, "4012345678909", "04"));
        // Clicks are only made once the started PIN entry has put a listener on key 1.
        await(keys[1]::hasOnClickListeners);
        // Digits 1, 2, 3 and 4, then confirm.
        press(keys[1], keys[2], keys[3], keys[4], keys[11]);
        String answer = pp.PP_GetPIN();
        // ANSI X9.24-1 test vector: BDK 0123456789ABCDEFFEDCBA9876543210, first KSN
        assertEquals("1B9C1845EB993A7A" + "FFFF9876543210E00001", answer);
        // The next KSN ends in 00002, one above the counter used for the PIN.
        assertEquals("FFFF9876543210E00002", pp.PP_GetDUKPT("00"));
    }

    @Test
    public void cancelKeyAbortAndTimeoutEndThePinWithTheirCodes() throws Exception {
        Button[] keys = appKeys();
        pp.PP_Open();
        pp.PP_StartGetPIN(gpn(0, 1, PAN, "04"));
        await(keys[10]::hasOnClickListeners);
        // Digit 5, then cancel.
        press(keys[5], keys[10]);
        assertThrows(PPCompCancelException.class, pp::PP_GetPIN);

        // The keys are bound again to a new activity before the second PIN entry.
        keys = appKeys();
        pp.PP_StartGetPIN(gpn(0, 1, PAN, "04"));
        AtomicReference<Exception> waited = new AtomicReference<>();
        // As a local, this thread hides the inherited app field for the rest of the method.
        // PP_GetPIN blocks on it, so PP_Abort can come from the test thread.
        Thread app = new Thread(() -> {
            try {
                pp.PP_GetPIN();
            } catch (Exception e) {
                waited.set(e);
            }
        });
        app.start();
        // The abort waits until PIN entry has started on the keys.
        await(keys[1]::hasOnClickListeners);
        pp.PP_Abort();
        app.join(10000);
        // If PP_GetPIN returned without throwing, waited stays null and this line fails with a
        // NullPointerException.
        assertEquals(PPCompCancelException.class, waited.get().getClass());

        appKeys();
        // No key is pressed after this, so only the short timeout can end the PIN entry.
        pp.PP_SetGPinTout(1);
        pp.PP_StartGetPIN(gpn(0, 1, PAN, "04"));
        assertThrows(PPCompTimeoutException.class, pp::PP_GetPIN);
        pp.PP_SetGPinTout(60);
    }

    @Test
    public void getPinRefusesBadParametersAndMissingKeys() throws Exception {
        pp.PP_Open();
        pp.PP_StartGetPIN(gpn(0, 1, PAN, "13"));   // min over max
        assertThrows(PPCompInvParamException.class, pp::PP_GetPIN);
        pp.PP_StartGetPIN(gpn(0, 1, "123456789012", "04"));   // PAN too short
        assertThrows(PPCompInvParamException.class, pp::PP_GetPIN);
        // gpn wraps the key under slot 50 % 4 = 2, yet the request names slot 50.
        pp.PP_StartGetPIN(gpn(1, 50, PAN, "04"));   // no key in slot 50
        assertThrows(PPCompErrPinException.class, pp::PP_GetPIN);
        // A direct call with an empty first array has to answer the status -8 rather than throw.
        assertEquals(-8, PinPlug.getPIN(new byte[0], false, PAN, 1, 4, 12, false, false, false, 61,
                new byte[16], new byte[8], new byte[10]));
    }

    @Test
    public void encryptionAndKeyQueriesUseTheInjectedKeys() throws Exception {
        pp.PP_Open();
        // The working key is wrapped under slot 2's master key. The first 16 output characters
        // decrypt with the plain key back to 0123456789ABCDEF.
        String out = pp.PP_EncryptBuffer("002" + encryptedWorkingKey(2) + "0123456789ABCDEF");
        assertArrayEquals(HexUtil.hexToBytes("0123456789ABCDEF"),
                crypt(Cipher.DECRYPT_MODE, HexUtil.hexToBytes(WORKING_KEY), HexUtil.hexToBytes(out.substring(0, 16))));

        String first = pp.PP_EncryptBuffer("200016" + "0123456789ABCDEF");
        assertEquals(16, first.length());
        assertNotEquals(first, pp.PP_EncryptBuffer("200016" + "0123456789ABCDEF"));   // next DUKPT key
        // Output length follows input length: 16 characters in give 16 out, and 128 in give 128
        // out.
        assertEquals(128, pp.PP_EncryptBuffer("200128" + "0123456789ABCDEF".repeat(8)).length());   // length byte 80h

        // Slot 1 holds an injected master key, so defining the working key there answers an empty
        // string. 050 throws, like the GET PIN for slot 50.
        assertEquals("", pp.PP_DefineWKPAN("001"));
        assertThrows(PPCompErrPinException.class, () -> pp.PP_DefineWKPAN("050"));
        String pinKeys = pp.PP_GetInfo("01");
        assertEquals("1111", pinKeys.substring(0, 4));
        assertEquals('0', pinKeys.charAt(4));
    }
}
