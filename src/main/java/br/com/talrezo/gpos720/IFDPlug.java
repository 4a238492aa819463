package br.com.talrezo.gpos720;

import androidx.annotation.Keep;

import com.ftpos.library.smartpos.datautils.BytesTypeValue;
import com.ftpos.library.smartpos.datautils.IntTypeValue;

import java.util.Arrays;

/**
 * <p>IFD-plug library facade for the GPOS720.</p>
 *
 * <p>Provides low-level access to smart-card readers via ICC (slot 1) and PSAM
 * (slots 2 and 3).</p>
 *
 * @see SmartPosServices
 */
public class IFDPlug {

    // === Constants ============================================================

    /**
     * TS byte of an inverse-convention ATR.
     */
    private static final int INVERSE_ATR_MARKER = 0x3F;

    // Capability tags.
    private static final int TAG_CARD_PRESENT  = 0x0300; // check if a card is inserted
    private static final int TAG_ATR           = 0x0305; // get ATR after power-up

    // === Fields ===============================================================

    // Logger.
    private static final TraceLogger logger = new TraceLogger (IFDPlug.class.getSimpleName ());
    // Reader services instance.
    private static final SmartPosServices services = SmartPosServices.getInstance();

    // --- ICC (slot 1) --------------------------------------------------------
    /** Cached ATR from the most recent ICC power-on. */
    private static ApduResponse mApduRes1;

    // --- Per-slot response cache -----------------------------------------------

    // Number of reader slots (ICC plus two PSAM).
    private static final int SLOT_COUNT = 3;
    // Per-slot cache state — indexed by slot (slotIdx = handle − 1).
    private static final SlotState[] cache;
    /** Cached ATR from the most recent slot-2 power-on. */
    private static ApduResponse mApduRes2;
    /** Cached ATR from the most recent slot-3 power-on. */
    private static ApduResponse mApduRes3;

    static {
        // === Cache initialisation =============================================

        cache = new SlotState[SLOT_COUNT];
        for (int i = 0; i < SLOT_COUNT; i++) {
            cache[i] = new SlotState();
        }
    }

    // === Constructors ========================================================

    /**
     * Prevents instantiation — utility class with static methods only.
     */
    private IFDPlug() {}

    // === Static methods =======================================================

    /**
     * Response cache for a single reader slot.
     *
     * <p>
     * Contains the cached response buffer, the prepared follow-up command, the
     * status word to report, and control flags for the caching logic.
     * </p>
     */
    static final class SlotState {
        /** Flag indicating caching is enabled for this slot. */
        boolean cacheEnabled;
        /** Caller asked to bypass the cache for this command. */
        boolean bypassCache;
        /** Flag indicating a valid cache entry exists. */
        boolean cacheValid;

        /** Follow-up command that is answered from the cache. */
        final byte[] cachedCommand = new byte[5];
        /** Buffer to store cached response data. */
        final byte[] cachedResponse = new byte[260];
        /** Buffer to store cached status word (2 bytes: SW1 SW2). */
        final byte[] cachedStatus = new byte[2];

        /** Length of cached response in bytes. */
        int cachedLength;

        /**
         * Constructor - caching is enabled by default.
         */
        SlotState() {
            cacheEnabled = true;
        }
    }

    /**
     * Powers a smart-card reader slot up or down.
     *
     * <p>On power-up the ATR of the slot is kept in {@link #mApduRes1},
     * {@link #mApduRes2} or {@link #mApduRes3}.</p>
     *
     * @param handle reader slot ({@code 1} = ICC, {@code 2}/{@code 3} = PSAM)
     * @param action {@code 0} or {@code 1} to power up, {@code 2} to power down
     * @return {@code 0} on success; a negative error code on failure
     */
    @Keep
    public static int power (int handle, int action) {
        // -8 is returned for any handle or action outside the cases below, without touching the
        // readers.
        int ret = -8;

        final BytesTypeValue bytesTypeValue = new BytesTypeValue();

        switch (action){
            case 0:
            case 1:
                // --- Power up: reset and keep the ATR ---------------------------
                switch (handle){
                    case 1:
                        // The old ATR is dropped before the reset, so a failed reset leaves the
                        // slot with no ATR and transmit() returns -92.
                        mApduRes1 = null;
                        ret = services.getIcReader().reset(bytesTypeValue);
                        if (ret == 0){
                            mApduRes1 = new ApduResponse(bytesTypeValue.getData(), bytesTypeValue.getData().length);
                        }
                        break;

                    case 2:
                        mApduRes2 = null;
                        // PSAM index is handle minus one: slot 2 is PSAM 1 and slot 3 is PSAM 2.
                        ret = services.getPsamReader().reset(1, bytesTypeValue);
                        if (ret == 0){
                            mApduRes2 = new ApduResponse(bytesTypeValue.getData(), bytesTypeValue.getData().length);
                        }
                        break;

                    case 3:
                        mApduRes3 = null;
                        ret = services.getPsamReader().reset(2, bytesTypeValue);
                        if (ret == 0){
                            mApduRes3 = new ApduResponse(bytesTypeValue.getData(), bytesTypeValue.getData().length);
                        }
                        break;

                    default:
                        ret = -8;
                        return ret;
                }
                break;

            case 2:
                // --- Power down -------------------------------------------------
                switch (handle){
                    case 1:
                        mApduRes1 = null;
                        ret = services.getIcReader().close();
                        break;

                    case 2:
                        mApduRes2 = null;
                        ret = services.getPsamReader().close(1);
                        break;

                    case 3:
                        mApduRes3 = null;
                        ret = services.getPsamReader().close(2);
                        break;

                    default:
                        ret = -8;
                        return ret;
                }
                break;

            default:
                ret = -8;
                return ret;
        }

        // Only the reset or close result is mapped; invalid handles and actions have already
        // returned -8.
        return toErrorCode(ret);
    }

    /**
     * Transmits an APDU to the smart-card reader.
     *
     * <p>Responses are cached per slot so that a follow-up command (GET RESPONSE
     * or the command repeated with the right Le) is answered without reaching the
     * card. The cache is bypassed when the caller sets {@code flags} to 1.</p>
     *
     * @param handle reader slot ({@code 1} = ICC, {@code 2} = PSAM1, {@code 3} = PSAM2)
     * @param input  buffer with the command APDU
     * @param outLen response length in bytes (output)
     * @param output output: the card response APDU
     * @param flags  {@code 1} to bypass the response cache for this command
     * @return {@code 0} on success; a negative error code on failure
     */
    @Keep
    public static int transmit(int handle, byte[] input, int[] outLen, byte[] output, char flags ) {
        int ret;

        // Slot range
        if (handle < 1 || handle > SLOT_COUNT) {
            return -8;
        }

        // ATR of the slot
        ApduResponse apduRes = null;
        switch(handle) {
            case 1:
                apduRes = mApduRes1;
                break;
            case 2:
                apduRes = mApduRes2;
                break;
            case 3:
                apduRes = mApduRes3;
                break;
        }

        if (apduRes == null) {
            // A slot that was never powered up, or whose last reset failed, has no ATR and is
            // refused with -92.
            return -92;
        }

        // Caching is disabled when TD1 of the ATR announces an odd protocol (T=1).
        final SlotState cs = cache[handle - 1];
        final int atrLen = apduRes.data.length;
        if (atrLen >= 2
                && (apduRes.data[0] == 0x3B || apduRes.data[0] == INVERSE_ATR_MARKER)) {
            int pos = 2; // index of the first interface byte after T0
            // T0 is sign-extended, but only bits 4 to 7 are tested.
            int t0 = apduRes.data[1];

            // TA1 presence
            if ((t0 & 0x10) != 0) pos++;
            // The bounds tests compare with atrLen, the stored ATR size of 64, so a short ATR is
            // read within the zero-filled buffer.
            if (pos > atrLen) {
                cs.cacheEnabled = true;
            }
            // TB1 presence
            else {
                if ((t0 & 0x20) != 0) pos++;
                if (pos > atrLen) {
                    cs.cacheEnabled = true;
                }
                // TC1 presence
                else {
                    if ((t0 & 0x40) != 0) pos++;
                    // TD1 presence
                    if (pos <= atrLen && (t0 & 0x80) != 0 && (apduRes.data[pos] & 1) != 0) {
                        cs.cacheEnabled = false;
                    } else {
                        cs.cacheEnabled = true;
                    }
                }
            }
        }
        else {
            cs.cacheEnabled = true;
        }

        // Retrieve caller cache-bypass flag
        cs.bypassCache = (flags == 1);

        // --- Response cache check -----------------------------------------------
        // A command equal to the prepared follow-up command is answered from the cache.
        final boolean cacheHit = checkResponseCache(cs, input, output, outLen);

        if (cacheHit) {
            ret = 0;
            return ret;
        }

        // --- Route to correct reader (1 : ICC; 2, 3 : PSAM) ---------------------
        switch (handle) {
            case 1:
                ret = services.getIcReader().sendApduCustomer(input, input.length, output, outLen);
                ret = toErrorCode(ret);
                break;

            case 2:
                ret = services.getPsamReader().sendApduCustomer(1, input, input.length, output, outLen);
                ret = toErrorCode(ret);
                break;

            case 3:
                ret = services.getPsamReader().sendApduCustomer(2, input, input.length, output, outLen);
                ret = toErrorCode(ret);
                break;

            default:
                ret = -8;
                return ret;
        }

        // Early return on error
        if (ret < 0) {
            return ret;
        }

        // --- Response cache store -----------------------------------------------
        final boolean cacheStored = storeResponseCache(cs, input.length, output, outLen[0], input);

        // Report the prepared status word instead of the data.
        if (cacheStored) {
            // The caller sees only 61 xx or 6C xx; the real data is returned on the matching
            // follow-up command.
            replaceWithStatusWord(cs, output, outLen);
        }

        return ret;
    }

    /**
     * Queries card capabilities — presence detection (tag {@code 0x0300})
     * and ATR retrieval (tag {@code 0x0305}). Other tags return an error.
     *
     * @param handle reader slot ({@code 1} = ICC, {@code 2} = PSAM1, {@code 3} = PSAM2)
     * @param tag    capability to retrieve
     * @param len    output: length of the returned value (1 byte for tag 0x0300, ATR length for tag 0x0305)
     * @param value  output: data for the capability tag (1 byte for tag 0x0300, ATR bytes for tag 0x0305)
     * @return {@code 0} on success; a negative error code on failure
     */
    @Keep
    public static int getCapabilities( int handle, int tag, int[] len, byte[] value ) {
        IntTypeValue statusOut;
        int ret = 0;

        switch(tag) {
            case TAG_CARD_PRESENT:
                statusOut = new IntTypeValue();
                // --- Slot validation ------------------------------------------
                value[0] = 0;  // Card absent
                // Length is set before the reader call, so even a failed query reports one byte
                // with value 0.
                len[0] = 1; // 1 byte long

                switch(handle) {
                    case 1:
                        ret = services.getIcReader().getCardStatus(statusOut);
                        break;
                    case 2:
                        ret = services.getPsamReader().getCardStatus(1, statusOut);
                        break;
                    case 3:
                        ret = services.getPsamReader().getCardStatus(2, statusOut);
                        break;
                    default:
                        ret = -8;
                        return ret;
                }

                // Any positive reader status counts as present; a failed call leaves it absent and
                // maps ret to an error code.
                if (ret == 0 && statusOut.getData() > 0) {
                    value[0] = 1; // Card present
                }
                break;

            case TAG_ATR:
                // No ATR yet: zero length.
                len[0] = 0;

                switch(handle) {
                    case 1:
                        if(mApduRes1 != null) {
                            // value must hold at least the ATR length; no bounds check is made
                            // here.
                            System.arraycopy(mApduRes1.data, 0, value, 0, mApduRes1.length);
                            len[0] = mApduRes1.length;
                        }
                        break;
                    case 2:
                        if(mApduRes2 != null) {
                            System.arraycopy(mApduRes2.data, 0, value, 0, mApduRes2.length);
                            len[0] = mApduRes2.length;
                        }
                        break;
                    case 3:
                        if(mApduRes3 != null) {
                            System.arraycopy(mApduRes3.data, 0, value, 0, mApduRes3.length);
                            len[0] = mApduRes3.length;
                        }
                        break;
                    default:
                        ret = -8;
                        return ret;
                }
                break;

            default:
                ret = -8;
                return ret;
        }

        return toErrorCode (ret);
    }

    // === Private helper methods ==============================================

    /**
     * Answers a command from the cache when it equals the prepared follow-up
     * command. The cache entry is used up by this check.
     *
     * @return {@code true} when the response was taken from the cache
     */
    private static boolean checkResponseCache(SlotState cs, byte[] input, byte[] output, int[] outLen) {
        if (cs.cacheValid && cs.cacheEnabled && !cs.bypassCache) {
            // The entry is used up by any cached command, so a non-matching command both misses
            // and discards the cached response.
            cs.cacheValid = false;
            // A match needs exactly five bytes equal to the prepared command, since cachedCommand
            // is always five long.
            if (!Arrays.equals(input, cs.cachedCommand)) {
                return false;
            }
            System.arraycopy(cs.cachedResponse, 0, output, 0, cs.cachedLength);
            outLen[0] = cs.cachedLength;
            return true;
        }
        return false;
    }

    /**
     * Stores a card response and prepares the status word and follow-up command
     * that will be answered from the cache.
     *
     * @return {@code true} when a cache entry was prepared
     */
    private static boolean storeResponseCache(SlotState cs, int txLen, byte[] rx, int rxLen, byte[] tx) {
        // A response without a status word or larger than the cache buffer is not cached.
        if (rxLen < 2 || rxLen > cs.cachedResponse.length || rxLen > rx.length) {
            cs.cacheValid = false;
            return false;
        }
        if (cs.cacheEnabled && !cs.bypassCache) {
            System.arraycopy(rx, 0, cs.cachedResponse, 0, rxLen);
            cs.cachedLength = rxLen;

            // Le differs from the data returned with 90 00: report 6C xx and expect
            // the command again with the right Le.
            if (txLen == 5 && (tx[4] & 0xFF) != rxLen - 2 && rx[rxLen - 2] == (byte) 0x90 && rx[rxLen - 1] == 0) {
                cs.cachedStatus[0] = 0x6C;
                cs.cachedStatus[1] = (byte) (rxLen - 2);
                cs.cachedCommand[0] = tx[0];
                cs.cachedCommand[1] = tx[1];
                cs.cachedCommand[2] = tx[2];
                cs.cachedCommand[3] = tx[3];
                cs.cachedCommand[4] = cs.cachedStatus[1];
                cs.cacheValid = true;
            }

            // Command with data answered with data: report 61 xx and expect a GET RESPONSE.
            if (txLen > 5 && rxLen > 2) {
                cs.cachedStatus[0] = 0x61;
                // The count cast to a byte wraps: 256 data bytes give 61 00.
                cs.cachedStatus[1] = (byte) (rxLen - 2);
                cs.cachedCommand[0] = 0;
                cs.cachedCommand[1] = (byte) 0xC0;
                cs.cachedCommand[2] = 0;
                cs.cachedCommand[3] = 0;
                cs.cachedCommand[4] = cs.cachedStatus[1];
                cs.cacheValid = true;
            }
            // A stored response with no prepared follow-up leaves cacheValid as it was after
            // checkResponseCache cleared it, so false.
            return cs.cacheValid;
        }
        cs.cacheValid = false;
        return false;
    }

    /**
     * Replaces the response with the prepared two-byte status word.
     */
    private static void replaceWithStatusWord(SlotState cs, byte[] output, int[] outLen) {
        if (cs.cacheValid && cs.cacheEnabled && !cs.bypassCache) {
            // The whole output buffer is zeroed so that no response data is left beyond the two
            // status bytes.
            Arrays.fill(output, (byte) 0);
            Arrays.fill(outLen, 0);
            System.arraycopy(cs.cachedStatus, 0, output, 0, 2);
            outLen[0] = 2;
        }
    }

    /**
     * Maps a reader return code to an IFD error code.
     *
     * @param ret the return code from the reader
     * @return {@code 0} for success or a negative error code
     */
    private static int toErrorCode (int ret) {
        int toRet;
        switch (ret) {
            case 0:
                toRet = 0;
                break;

            // Reader codes not listed all map to -92, the same code used for a missing ATR.
            case 80:
                toRet = -94;
                break;

            case 81:
            case 82:
                toRet = -93;
                break;

            case 135:
            case 262:
            case 32777:
                toRet = -10;
                break;

            default:
                toRet = -92;
                break;
        }
        return toRet;
    }

    // === Inner types ===========================================================

    /**
     * ATR kept from the last power-on of a slot.
     *
     * <p>
     * Each instance stores up to 64 bytes of ATR data.
     * </p>
     */
    static final class ApduResponse {
        /** Raw ATR bytes (up to 64 bytes). */
        final byte[] data = new byte[64];
        /** Actual length of the ATR in bytes. */
        final int length;

        /**
         * Constructs an ApduResponse by copying data.
         *
         * @param src source byte array containing ATR data
         * @param len length of data to copy
         */
        ApduResponse(byte[] src, int len) {
            // The length is clamped to the source, the 64-byte buffer and zero, so longer ATRs are
            // cut to 64 bytes.
            length = Math.max(0, Math.min(len, Math.min(src.length, data.length)));
            System.arraycopy(src, 0, data, 0, length);
        }
    }
}
