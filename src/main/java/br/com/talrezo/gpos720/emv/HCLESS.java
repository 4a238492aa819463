/*
 * Bridges static entry points to the device's contactless reader and EMV kernel for a card
 * transaction. The usual order is: powerOn; startTransaction, which wipes kernel tables and the
 * shared state; defApp, defData and defCapk, which load applications, tags and CA keys; then
 * processTransaction, which turns the collected tags into per-kernel parameter beans, starts the
 * kernel with emvTransaction as its callback and blocks on the state machine until online
 * processing; and last completeTransaction, which passes on the issuer response. appsByRef,
 * tagStore, currentApp, emvResult and stateMachine are static and shared, so entry points and
 * package hooks see each other's writes. getData and getResult read kernel TLVs afterwards, while
 * activate and sendAPDU give raw APDU access to a card.
 */
package br.com.talrezo.gpos720.emv;

import androidx.annotation.Keep;

import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.Info;
import br.com.talrezo.gpos720.SmartPosServices;
import br.com.talrezo.gpos720.TraceLogger;

import com.ftpos.library.smartpos.bean.CAmexBean;
import com.ftpos.library.smartpos.bean.CDiscoverBean;
import com.ftpos.library.smartpos.bean.CMastercardBean;
import com.ftpos.library.smartpos.bean.CUnionPayBean;
import com.ftpos.library.smartpos.bean.CVisaBean;
import com.ftpos.library.smartpos.bean.DefaultParamsBean;
import com.ftpos.library.smartpos.emv.Amount;
import com.ftpos.library.smartpos.emv.CAPublicKeyInfo;
import com.ftpos.library.smartpos.emv.TransRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Contactless card and kernel interface.
 */
public class HCLESS {
    final static TraceLogger logger = new TraceLogger(HCLESS.class.getSimpleName());

    private final static SmartPosServices device = SmartPosServices.getInstance();
    /**
     * Terminal-wide tag values keyed by numeric tag and read back as hex strings. setTlvValue
     * writes here only after the kernel accepted the value, and the bean builders in
     * processTransaction read from it.
     */
    private final static TlvStore tagStore = new TlvStore();
    private final static EmvStateMachine stateMachine = EmvStateMachine.getInstance();
    final static EmvResult emvResult = EmvResult.getInstance();
    /**
     * Built on the same tagStore, stateMachine and emvResult, so whatever its callbacks record is
     * visible here. It is also the callback object handed to startEMV and the source of the
     * amounts.
     */
    private final static EMVTransaction emvTransaction =
            new EMVTransaction(tagStore, stateMachine, emvResult, true);

    /**
     * Keyed by the refData index, not by ref. A second defApp with the same refData replaces the
     * entry and drops its tags. Being a HashMap, it is iterated in hash order, not in definition
     * order.
     */
    private final static Map<Integer, AidEntry> appsByRef = new HashMap<>();

    /**
     * Set by loadAidConfig when the selected AID matches a defined application, replaced with a
     * labelled copy by refreshTransactionData, and reset to null by startTransaction. getResult
     * and several getData branches dereference it, so they need a transaction that reached
     * application selection.
     */
    private static Candidate currentApp;

    /**
     * Volatile because activate polls it in a loop while the reader callback clears it from
     * elsewhere.
     */
    static volatile boolean waitingCallback;
    static byte[] atr;
    /**
     * Set by powerOn and cleared by powerOff and startTransaction. completeTransaction uses it to
     * decide on the LEDs and the outcome signal.
     */
    private static boolean nfcSecondTap;
    /**
     * Derived in startTransaction from the previous transaction's result and handed to the next
     * TransRequest.
     */
    private static boolean seePhoneContinue;

    private HCLESS() {}

    /**
     * Gets version of the kernel.
     * @param kernelId Kernel identifier.
     * @return Version string, empty for an unknown kernel.
     */
    @Keep
    public static String getVersion(byte kernelId) {
        // Maps the caller's kernel id to an Info identifier; the identifiers do not follow the id
        // order, for example 2 maps to 0x8013 and 3 to 0x8012. Ids 6, 7 and any id not listed
        // return "" without calling Info.
        String version;
        final int infoId;

        switch (kernelId) {
            case 1:
                infoId = 0x8011;
                break;
            case 2:
                infoId = 0x8013;
                break;
            case 3:
                infoId = 0x8012;
                break;
            case 4:
                infoId = 0x8014;
                break;
            case 5:
                infoId = 0x8015;
                break;
            case 8:
                infoId = 0x8018;
                break;
            default:
                return "";
        }
        version = Info.getInfo(infoId);
        logger.debug("version: %s", version);
        return version;
    }

    /**
     * Activates the reader
     * @param secondTap <code>true</code> for second tap, <code>false</code> for first
     * @return <code>0</code> or negative error code
     */
    @Keep
    public static int powerOn(boolean secondTap) {
        // Both reader calls must return 0, and any other status becomes -3. On success only the
        // blue LED is lit, since setLED takes its arguments as blue, yellow, green, red. The
        // setLED result is ignored.
        logger.debug("secondTap=%s", secondTap);
        nfcSecondTap = secondTap;
        int sc = device.getNfcReader().checkNFCCardreader();
        logger.debug("checkNFCCardreader=%d", sc);
        if (sc != 0) {
            return -3;
        }
        sc = device.getNfcReader().mifarePowerOn();
        logger.debug("mifarePowerOn=%d", sc);
        if (sc != 0) {
            return -3;
        }
        setLED(true, false, false, false);
        return 0;
    }

    /**
     * Powers off the contactless reader. The LEDs are switched off only if the reader
     * was closed successfully.
     */
    @Keep
    public static void powerOff() {
        int result = device.getNfcReader().close();
        logger.debug("close=%d", result);
        if (result == 0) {
            setLED(false, false, false, false);
        }
        // The second-tap flag is cleared whatever close returned.
        nfcSecondTap = false;
    }

    /**
     * Checks the presence of a contactless card.
     * @return <code>0</code> or negative error code
     */
    @Keep
    public static int checkCard() {
        // The status of this check is only logged; presence is decided by isExist alone, and -21
        // means no card.
        int result = device.getNfcReader().checkNFCCardreader();
        logger.debug("checkNFCCardreader=%d", result);
        if (device.getNfcReader().isExist()) {
            return 0;
        }
        return -21;
    }

    /**
     * Brings kernel and local state back to "no transaction": it stops any running kernel, waits
     * up to 100 for a transaction already under way to end, then wipes every kernel table and the
     * local caches. defApp, defData and defCapk must come after this, because it deletes what they
     * load.
     */
    @Keep
    public static void startTransaction() {
        // if there is an active transaction on "thread #2", stop it
        device.getEmv().stopEMV();
        if (stateMachine.isAfter(EmvState.EMV_STATE_APP_INITIAL) &&
                stateMachine.isBefore(EmvState.EMV_STATE_KNL_END_PROCESS)) {
            // wait until previous transaction terminates (in "thread #2")
            stateMachine.waitForState(EmvState.EMV_STATE_KNL_END_PROCESS, 100);
        }
        int result = device.getDevice().setNfcFieldIntensity(1, 2);
        logger.debug("setNfcFieldIntensity=%d", result);
        // Now, bring EMV kernel to a state of no transaction in progress:
        // clear all programs, clear all tables, ....
        // Parameter 2 of manageEmvAppParameters(), manageEmvclAppParameters(),
        // manageCAPubKey(), manageDRL(), setCRL() and setExceptionList() deletes all entries.
        device.getEmv().manageEmvAppParameters(2, null);
        device.getEmv().manageEmvclAppParameters(2, null);
        device.getEmv().manageCAPubKey(2, null);
        device.getEmv().manageDRL(2, null);
        device.getEmv().setCRL(2, null);
        device.getEmv().setExceptionList(2, null);
        // The local caches are cleared along with the kernel tables so both start empty and stay
        // in step.
        appsByRef.clear();
        tagStore.clear();
        stateMachine.reset();

        // This must run before emvResult.reset(), because it reads the previous transaction's
        // error code. For example, a run that ended with -94 on kernel "04" makes the next run set
        // seePhoneContinue. currentApp is dereferenced only when the error code is -94.
        if (emvResult.errorCode == -94
                && currentApp.kernelId.equals("04")) {
            seePhoneContinue = true;
        } else {
            seePhoneContinue = false;
        }
        emvResult.reset();
        HCLESS.nfcSecondTap = false;
        currentApp = null;
    }

    /**
     * The AID is kept as a hex string. loadAidConfig matches on it as a prefix and the parameter
     * beans receive it. ref is the value that processTransaction returns once this application is
     * selected.
     */
    @Keep
    public static void defApp(int ref, byte[] aid, int refData) {
        logger.debug("Application ref:0x%04X, index:0x%04X", ref, refData);
        appsByRef.put(refData, new AidEntry(ref, HexUtil.toHexString(aid), refData));
    }

    /**
     * Routes each tag. Tags in the first list apply to the whole terminal and go to the kernel at
     * once. Any other tag needs an application defined with the same refData, else -3. DF14
     * selects the kernel instead of being stored, the first 9F09 wins, and every other tag
     * overwrites the previous value for that application.
     */
    @Keep
    public static int defData(int refData, int tag, byte[] data) {
        logger.debug("tag:%04X, index:0x%04X", tag, refData);
        switch (tag) {
            case 0x81:
            case 0x9A:
            case 0x9C:
            case 0x5F36:
            case 0x9F02:
            case 0x9F03:
            case 0x9F15:
            case 0x9F16:
            case 0x9F1C:
            case 0x9F21:
            case 0x9F35:
                // those values are unique for the whole terminal
                return setTlvValue(tag, data);
            default:
                break;
        }
        // Other values are unique for application
        AidEntry entry = appsByRef.get(refData);
        if (entry == null) {
            // there is no such application
            return -3;
        }
        logger.debug("Application: %s", entry.ref);

        switch (tag) {
            case 0x9F09:
                // Once a 9F09 is stored, later values for that application return 0 and are
                // dropped.
                if (entry.tags.contains(tag)) {
                    // ignore this value and keep previous
                    return 0;
                }
                break;
            case 0xDF14:
                // Only the first byte is used, so data must hold at least one byte. For example,
                // 0x35 ('5') gives kernelId "04". Any unlisted byte gives "01", which
                // processTransaction skips as unsupported.
                entry.kernelType = data[0];
                switch (entry.kernelType) {
                    case 16:
                    case 51: // '3'
                    case 52: // '4'
                        entry.kernelId = "02";
                        break;
                    case 49: // '1'
                    case 50: // '2'
                        entry.kernelId = "03";
                        break;
                    case 53: // '5'
                    case 54: // '6'
                        entry.kernelId = "04";
                        break;
                    case 56: // '8'
                    case 57: // '9'
                        entry.kernelId = "06";
                        break;
                    case 66: // 'B'
                        entry.kernelId = "07";
                        break;
                    default:
                        entry.kernelId = "01";
                        break;
                }
                return 0;
            default:
                break;
        }

        // Stored as a hex string, which processTransaction reads back or converts to bytes again.
        entry.tags.put(tag, HexUtil.toHexString(data));
        return 0;
    }

    @Keep
    public static int defCapk(byte[] rid, byte index, byte[] module, byte[] exponent) {
        logger.debug("Index: 0x%02x", index);
        CAPublicKeyInfo capk = new CAPublicKeyInfo();
        capk.setRid(rid);
        capk.setIndex(index);
        capk.setPubKey(module);
        capk.setExponent(exponent);
        capk.setDigestFlag((byte) 0);

        int sc = device.getEmv().manageCAPubKey(0, capk);
        logger.debug("manageCAPubKey=%d", sc);
        if (sc != 0) {
            return -3;
        }
        return 0;
    }

    @Keep
    public static int processTransaction(byte[] label) {
        int result;
        // Blanked with spaces first, so a failed run, or a label shorter than the buffer, leaves
        // spaces.
        Arrays.fill(label, (byte) ' ');
        setLED(true, true, false, false);
        try {
            // One 3-byte buffer serves both tags. The clock string is "20", then the six digits of
            // 9A, then the six digits of 9F21, fourteen digits in all.
            byte[] bcd = new byte[3];
            StringBuilder ds = new StringBuilder();
            ds.append("20");
            result = getData(0x9A, bcd);
            // If the date tag is missing the time is not read and the clock is left alone. Any
            // exception here is only logged and the transaction continues.
            if (result >= 0) {
                ds.append(HexUtil.toHexString(bcd));
                result = getData(0x9F21, bcd);
                if (result >= 0) {
                    ds.append(HexUtil.toHexString(bcd));
                    String dt = ds.toString();
                    result = SmartPosServices.getInstance().getRtc().setRTCDateTime(dt);
                    logger.debug("Setting date: %s, result: %d", dt, result);
                }
            }
        } catch (Exception e) {
            logger.logError(e.toString());
        }

        for (AidEntry app : appsByRef.values()) {
            byte[] tlv;

            // kernelId comes from DF14 in defData. Any other value takes the default branch and
            // continues, so tlv is always assigned before it is used.
            switch (app.kernelId) {
                case "02": {
                    logger.debug("configuring MasterCard, REF: %04X ", app.ref);
                    CMastercardBean b = new CMastercardBean(app.aid);
                    b.setmASI_1F14("00");
                    b.setmKernelID_1F60(app.kernelId);
                    // Values defined per application come from app.tags; the terminal-wide values
                    // set through defData come from tagStore.
                    b.setmTransCurrencyCode_5F2A(app.tags.get(0x5F2A));
                    b.setmTransCurrencyExponent_5F36(tagStore.get(0x5F36));
                    b.setmTransType_9C(tagStore.get(0x9C));
                    b.setmAppVersionNumber_9F09(app.tags.get(0x9F09));
                    b.setmMerchantCategoryCode_9F15(tagStore.get(0x9F15));
                    b.setmMerchantID_9F16(tagStore.get(0x9F16));
                    b.setmTerminalCountryCode_9F1A(app.tags.get(0x9F1A));
                    b.setmTerminalID_9F1C(tagStore.get(0x9F1C));
                    b.setmIFDSerial_9F1E(device.getEmv().getDefaultIFDSerial());
                    b.setmTerminalCapabilities_9F33(app.tags.get(0x9F33));
                    b.setmTerminalType_9F35(tagStore.get(0x9F35));
                    b.setmAdditionalTerminalCapabilities_9F40(app.tags.get(0x9F40));
                    // DF8117 is the first byte (hex digits 0-2) of the application's 9F33 and
                    // DF811F its third byte (digits 4-6), so 9F33 must hold at least three bytes.
                    b.setmCardDataInputCapability_DF8117(app.tags.get(0x9F33).substring(0, 2));
                    b.setmCVMCapability_Required_DF8118(app.tags.get(0xDF8118));
                    b.setmCVMCapability_NotRequired_DF8119(app.tags.get(0xDF8119));
                    b.setmKernelConfiguration_DF811B(app.tags.get(0xDF811B));
                    b.setmSecurityCapability_DF811F(app.tags.get(0x9F33).substring(4, 6));
                    b.setmTerminalActionCodeDefault_DF8120(app.tags.get(0xDF8120));
                    b.setmTerminalActionCodeDenial_DF8121(app.tags.get(0xDF8121));
                    b.setmTerminalActionCodeOnline_DF8122(app.tags.get(0xDF8122));
                    // Limits go through HexUtil.formatAmount, the same conversion setTlvValue
                    // applies to DF8123-DF8126.
                    b.setmReaderContactlessFloorLimit_DF8123(HexUtil.formatAmount(app.tags.get(0xDF8123)));
                    b.setmNoOndeviceCVMTransactionLimit_DF8124(HexUtil.formatAmount(app.tags.get(0xDF8124)));
                    b.setmOndeviceCVMTransactionLimit_DF8125(HexUtil.formatAmount(app.tags.get(0xDF8125)));
                    b.setmCVMRequiredLimit_DF8126(HexUtil.formatAmount(app.tags.get(0xDF8126)));
                    b.setmExtraTags(app.tags.toTlvString(0x9F1D));
                    tlv = b.toTlvByteArray();
                    break;
                }
                case "03": {
                    logger.debug("configuring VISA, REF: %04X ", app.ref);
                    CVisaBean b = new CVisaBean(app.aid);
                    b.setmASI_1F14("00");
                    b.setmZeroAmountAllowed_1F33(app.tags.get(0xDF13));
                    b.setmKernelID_1F60(app.kernelId);
                    b.setmTransCurrencyCode_5F2A(app.tags.get(0x5F2A));
                    b.setmTransCurrencyExponent_5F36(tagStore.get(0x5F36));
                    b.setmTransType_9C(tagStore.get(0x9C));
                    b.setmTerminalCountryCode_9F1A(app.tags.get(0x9F1A));
                    b.setmIFDSerial_9F1E(device.getEmv().getDefaultIFDSerial());
                    b.setmTerminalType_9F35(tagStore.get(0x9F35));
                    // The TTQ is rebuilt from the stored hex for each run and adjusted to the
                    // current amounts. The stored string does not change, so the adjustment is
                    // made afresh each time.
                    byte[] ttq = HexUtil.hexToBytes(app.tags.get(0x9F66));
                    applyTerminalLimits(ttq, app.tags);
                    b.setmTerminalTransactionQualifier_9F66(HexUtil.toHexString(ttq));
                    b.setmReaderContactlessFloorLimit_DF8123(HexUtil.formatAmount(app.tags.get(0xDF8123)));
                    b.setmReaderContactlessTransactionLimit_DF8124(HexUtil.formatAmount(app.tags.get(0xDF8124)));
                    b.setmCVMRequiredLimit_DF8126(HexUtil.formatAmount(app.tags.get(0xDF8126)));
                    tlv = b.toTlvByteArray();
                    break;
                }
                case "04": {
                    logger.debug("configuring AMEX, REF: %04X ", app.ref);
                    CAmexBean b = new CAmexBean(app.aid);
                    // Kernel 04 takes the default, denial and online action codes from DF8120,
                    // DF8121 and DF8122 as 1F04, 1F05 and 1F06.
                    b.setTerminalActionCodeDefault_1F04(app.tags.get(0xDF8120));
                    b.setTerminalActionCodeDenial_1F05(app.tags.get(0xDF8121));
                    b.setTerminalActionCodeOnline_1F06(app.tags.get(0xDF8122));
                    b.setASI_1F14("00");
                    b.setKernelID_1F60(app.kernelId);
                    b.setTransCurrencyCode_5F2A(app.tags.get(0x5F2A));
                    b.setTransCurrencyExponent_5F36(tagStore.get(0x5F36));
                    b.setTransType_9C(tagStore.get(0x9C));
                    b.setAppVersionNumber_9F09(app.tags.get(0x9F09));
                    b.setTerminalCountryCode_9F1A(app.tags.get(0x9F1A));
                    b.setIFDSerial_9F1E(device.getEmv().getDefaultIFDSerial());
                    b.setTerminalCapabilities_9F33(app.tags.get(0x9F33));
                    b.setTerminalType_9F35(tagStore.get(0x9F35));
                    b.setAdditionalTerminalCapabilities_9F40(app.tags.get(0x9F40));
                    b.setContactlessReaderCapabilities_9F6D(app.tags.get(0x9F6D));
                    b.setEnhancedContactlessReaderCapabilities_9F6E(app.tags.get(0x9F6E));
                    b.setReaderContactlessFloorLimit_DF8123(HexUtil.formatAmount(app.tags.get(0xDF8123)));
                    b.setReaderContactlessTransactionLimit_DF8124(HexUtil.formatAmount(app.tags.get(0xDF8124)));
                    b.setCVMRequiredLimit_DF8126(HexUtil.formatAmount(app.tags.get(0xDF8126)));
                    tlv = b.toTlvByteArray();
                    break;
                }
                case "06": {
                    logger.debug("configuring Discover, REF: %04X ", app.ref);
                    CDiscoverBean b = new CDiscoverBean(app.aid);
                    b.setASI_1F14("00");
                    b.setKernelID_1F60(app.kernelId);
                    b.setTransCurrencyCode_5F2A(app.tags.get(0x5F2A));
                    b.setTransType_9C(tagStore.get(0x9C));
                    b.setAppVersionNumber_9F09(app.tags.get(0x9F09));
                    b.setMerchantCategoryCode_9F15(tagStore.get(0x9F15));
                    b.setTerminalCountryCode_9F1A(app.tags.get(0x9F1A));
                    b.setIFDSerial_9F1E(device.getEmv().getDefaultIFDSerial());
                    b.setTerminalType_9F35(tagStore.get(0x9F35));
                    byte[] ttq = HexUtil.hexToBytes(app.tags.get(0x9F66));
                    applyTerminalLimits(ttq, app.tags);
                    b.setTerminalTransactionQualifier_9F66(HexUtil.toHexString(ttq));
                    b.setReaderContactlessFloorLimit_DF8123(HexUtil.formatAmount(app.tags.get(0xDF8123)));
                    b.setReaderContactlessTransactionLimit_DF8124(HexUtil.formatAmount(app.tags.get(0xDF8124)));
                    b.setCVMRequiredLimit_DF8126(HexUtil.formatAmount(app.tags.get(0xDF8126)));
                    tlv = b.toTlvByteArray();
                    break;
                }
                case "07": {
                    logger.debug("configuring UnionPay, REF: %04X ", app.ref);
                    CUnionPayBean b = new CUnionPayBean(app.aid);
                    b.setASI_1F14("00");
                    b.setZeroAmountAllowed_1F33(app.tags.get(0xDF13));
                    b.setKernelID_1F60(app.kernelId);
                    b.setTransCurrencyCode_5F2A(app.tags.get(0x5F2A));
                    b.setTransType_9C(tagStore.get(0x9C));
                    b.setIFDSerial_9F1E(device.getEmv().getDefaultIFDSerial());
                    b.setTerminalType_9F35(tagStore.get(0x9F35));
                    byte[] ttq = HexUtil.hexToBytes(app.tags.get(0x9F66));
                    applyTerminalLimits(ttq, app.tags);
                    b.setTerminalTransactionQualifier_9F66(HexUtil.toHexString(ttq));
                    b.setReaderContactlessFloorLimit_DF8123(HexUtil.formatAmount(app.tags.get(0xDF8123)));
                    b.setReaderContactlessTransactionLimit_DF8124(HexUtil.formatAmount(app.tags.get(0xDF8124)));
                    b.setCVMRequiredLimit_DF8126(HexUtil.formatAmount(app.tags.get(0xDF8126)));
                    b.setExtraTags(app.tags.toTlvString(0x9F1A));
                    tlv = b.toTlvByteArray();
                    break;
                }
                default:
                    logger.debug("unsupported kernel: %s", app.kernelId);
                    continue;
            }
            // The status is only logged, so an application the kernel rejects does not stop the
            // other applications.
            if (tlv != null) {
                int sc = device.getEmv().manageEmvclAppParameters(0, tlv);
                logger.debug("manageEmvclAppParameters=%d", sc);
            }
        }

        DefaultParamsBean b = new DefaultParamsBean();
        b.setmAdditionalTerminalCapabilities_9F40(tagStore.get(0x9F40));
        b.setmTerminalType_9F35(tagStore.get(0x9F35));
        String serial = Info.getInfo(0x8001);
        if (serial != null) {
            // Keeps the last eight characters. A 12-character serial gives substring(4). A
            // 5-character serial gives max(5, 8) - 8 = 0, so the whole string is kept.
            serial = serial.substring(Math.max(serial.length(), 8) - 8);
            b.setmIFDSerial_9F1E(serial);
        }
        // A null TLV returns -3 and a NullPointerException returns -1, both before the kernel
        // starts.
        try {
            byte[] tlv = b.toTlvByteArray();
            if (tlv == null) {
                return -3;
            }
            int sc = device.getEmv().setDefaultAppParameters(tlv);
            logger.debug("setDefaultAppParameters=%s", sc);
        } catch (NullPointerException e) {
            logger.logError(e.toString());
            return -1;
        }

        // 9C is stored as hex, e.g. "20" becomes 0x20.
        final int txnType = Integer.parseInt(tagStore.get(0x9C), 16);
        logger.debug("Running transaction type: 0x%02X", txnType);
        // Every callback is enabled, so emvTransaction sees each kernel stage; some of those
        // stages call loadAidConfig and refreshTransactionData.
        final TransRequest t = new TransRequest(txnType);
        t.setCardType(2);
        t.setEnableAppSelectCallback(true);
        t.setFinalSelectCallback(true);
        t.setGetProcessOptionCallback(true);
        t.setReadRecordCallback(true);
        t.setOfflineDataAuthenticationCallback(true);
        t.setProcessLimitCallback(true);
        t.setCardHolderVerfyCallback(true);
        t.setTerminalRiskCallback(true);
        t.setTerminalActionAnalysisCallback(true);
        t.setIssuerAuthenticationCallback(true);
        t.setSeePhoneContinueTrans(seePhoneContinue);
        t.setMaxTimeoutEMVThreadWait(300);

        final Amount amount = emvTransaction.readAmounts();
        // The kernel runs on its own thread with emvTransaction as callback, so this thread
        // continues right after.
        device.getEmv().startEMV(amount, t, emvTransaction);
        // EMV_APP_SELECT is "user event", there is no need to
        // get to that event inside of EMV_AT_BEGIN event
        stateMachine.setState(EmvState.EMV_STATE_APP_INIT_PROCESS);
        // During transaction EMV_CB_ONLINE_PROC event will resume the
        // processTransaction() and will let it exit with some positive code.
        // This return code will just indicate we are ready to go online.
        stateMachine.waitForState(EmvState.EMV_STATE_KNL_ONLINE_PROCESS, 5000);

        // currentApp is non-null only if an AID matched during this run. That is checked even when
        // the wait timed out. At most 16 label bytes are copied: a 3-byte label fills 3 bytes and
        // the other 13 stay spaces.
        if (currentApp != null) {
            result = currentApp.ref;
            System.arraycopy(currentApp.label, 0, label, 0, Math.min(16, currentApp.label.length));
        } else {
            result = -85;
        }
        signalOutcome(result);

        // A nonzero error code in emvResult replaces the ref, and a negative result stops a kernel
        // still running.
        return resolveResult(result);
    }

    @Keep
    public static int getResult(byte[] result) {
        byte[] value = new byte[3];
        if (readTlv(EMVTransaction.kernelTag(0x9F34), value) > 0) {
            if (value[0] == 63 || value[0] == 1) {
                // The third byte of the CVM result decides the override, and only for kernel "02".
                if (value[2] != 1 && currentApp.kernelId.equals("02")) {
                    emvResult.outcome = 6;
                }
            } else if (value[0] == 2 && value[2] != 1) {
                emvResult.outcome = 2;
            } else if (value[0] == 30 || value[0] == 94) {
                emvResult.outcome = 3;
            }
            logger.debug("Outcome set to %d", emvResult.outcome);
        }
        // Kernel-specific rules come last and can override the outcome set from 9F34.
        if (currentApp.kernelId.equals("04")) {
            if (readTlv("9F71", value) > 0 && value[0] == 1) {
                emvResult.outcome = 6;
            }
        } else if (currentApp.kernelId.equals("06")) {
            byte[] iadData = new byte[32];
            // The fourth byte of 9F10 is tested for bit 0x02.
            if ((getData(0x9F10, iadData) > 0)
                    && ((iadData[3] & 2) == 2)) {
                emvResult.outcome = 6;
            }
        }
        // Zero or negative values are reported as 0, and positive values are cut to one byte.
        result[0] = (byte) (emvResult.outcome > 0 ? emvResult.outcome : 0);
        result[1] = (byte) (emvResult.onlineResult > 0 ? emvResult.onlineResult : 0);
        return 0;
    }

    @Keep
    public static int getData(int tag, byte[] data) {
        int len = 0;

        switch (tag) {
            case 0x1F0C: {
                // label of the selected application
                boolean empty = true;
                // An all-zero label counts as absent: -86, except kernel type 50, which reports an
                // empty label with length 0. The whole 17-byte label slot is copied, so data must
                // hold at least 17 bytes.
                for (byte b : HCLESS.currentApp.label) {
                    if (b != 0) {
                        empty = false;
                        break;
                    }
                }
                if (empty) {
                    if (HCLESS.currentApp.kernelType == 50) {
                        return 0;
                    }
                    return -86;
                }
                // The label array is 16 zero bytes from loadAidConfig until refreshTransactionData
                // trims it to the bytes read. A 5-byte label therefore returns 5.
                len = HCLESS.currentApp.label.length;
                System.arraycopy(HCLESS.currentApp.label, 0, data, 0, len);
                break;
            }
            case 0x1F25:
            case 0x1F26:
                // Cleans track data in place. A "?" in the last byte, or in the one before it, is
                // cut off, and a leading '%' or ';' is dropped. For example, "%B123?X" (7 bytes)
                // has '?' at index 5, so len becomes 5; the leading '%' then gives offset 1 and
                // len 4, leaving "B123".
                if ((len = readTlv(EMVTransaction.kernelTag(tag), data)) > 0) {
                    // Remove terminating "?"
                    if (len > 3 && data[len - 2] == 0x3f) {
                        len -= 2;
                    } else if (len > 2 && data[len - 1] == 0x3f) {
                        len -= 1;
                    }
                    // Remove preceding separator if needed
                    int offset = 0;
                    switch (data[0]) {
                        case '%':
                        case ';':
                            offset = 1;
                            len -= 1;
                            break;
                        default:
                            offset = 0;
                            break;
                    }
                    // System.arraycopy copies overlapping ranges of the same array as if through a
                    // temporary copy, so shifting left by one is sound.
                    System.arraycopy(data, offset, data, 0, len);
                }
                break;
            case 0x5F24: {
                byte[] track2 = new byte[100];
                int result;
                // A 5F24 from the kernel is returned as read, with no day added. Only the value
                // derived from 57 gets the day byte and length 3.
                if ((result = readTlv(EMVTransaction.kernelTag(0x5F24), data)) <= 0) {
                    // take the expiration date (YYMM) from the track 2 equivalent data
                    if ((result = getData(0x57, track2)) > 0) {
                        for (int i = 0; i + 2 < result; i++) {
                            // The mask matches a low nibble of D or F. The separator then ends
                            // byte i, so the two following bytes already hold YYMM.
                            if ((track2[i] & 0x0D) == 0x0D) {
                                data[0] = track2[i + 1];
                                data[1] = track2[i + 2];
                                result = 3;
                                break;
                            }
                            // The separator sits in the high nibble, so YYMM spans the low nibble
                            // of byte i, byte i+1 and the high nibble of byte i+2, and is rebuilt
                            // nibble by nibble.
                            if ((track2[i] & 0xD0) == 0xD0) {
                                data[0] = (byte) ((track2[i] & 0x0F) << 4);
                                data[0] |= (track2[i + 1] & 0xF0) >> 4;
                                data[1] = (byte) ((track2[i + 1] & 0x0F) << 4);
                                data[1] |= (track2[i + 2] & 0xF0) >> 4;
                                result = 3;
                                break;
                            }
                        }
                    }
                    // Reached with result not 3 when neither 5F24 nor a separator in 57 is found;
                    // that returns -86.
                    if (result != 3) {
                        return -86;
                    }
                    // day: last day of the month, in BCD
                    switch (HexUtil.bcdToInt(data[1])) {
                        case 2: {
                            // Gregorian leap-year rule. YY 0x00 gives year 2000, which divides by
                            // 400, so February gets 0x29; a year divisible by 100 but not by 400
                            // gets 0x28.
                            int year = 2000 + HexUtil.bcdToInt(data[0]);
                            if (year % 400 != 0 && (year % 4 != 0 || year % 100 == 0)) {
                                data[2] = 0x28;
                                break;
                            }
                            data[2] = 0x29;
                            break;
                        }
                        case 4:
                        case 6:
                        case 9:
                        case 11:
                            data[2] = 0x30;
                            break;
                        default:
                            data[2] = 0x31;
                            break;
                    }
                }
                return result;
            }
            case 0x5F30:
                len = readTlv(EMVTransaction.kernelTag(tag), data);
                if (len <= 0) {
                    byte[] track2 = new byte[19];
                    len = readTlv("57", track2);
                    if (len > 0) {
                        String t2s = HexUtil.toHexString(track2);
                        // The service code is the three digits after the separator and the four
                        // YYMM digits (indices idx+5 to idx+7). Prefixed with "0" they make four
                        // hex digits, two bytes. A separator at index 0 is not used.
                        int idx = t2s.indexOf("D");
                        if (idx > 0) {
                            // service code follows the expiration date
                            byte[] serviceCode = HexUtil.hexToBytes(
                                    "0".concat(t2s.substring(idx + 5, idx + 8)));
                            System.arraycopy(serviceCode, 0, data, 0, serviceCode.length);
                            len = serviceCode.length;
                        }
                    }
                }
                break;
            case 0x9F34:
                // Kernels "06" and "03" always report 9F34 as absent. Other kernels read it from
                // the kernel below.
                if (HCLESS.currentApp.kernelId.equals("06") || HCLESS.currentApp.kernelId.equals("03")) {
                    return -86;
                }
                break;
            case 0x9F5B:
                // 9F5B is answered from the kernel's 1F0E.
                len = readTlv("1F0E", data);
                break;
            case 0xDF14:
                // Returns one byte describing the kernel type. Type 16 reports '4'. When 1F25
                // exists, the even types of each pair report the odd one below them: 54 gives '5',
                // and unlisted types such as 66 give '0'. Without 1F25 the stored type is
                // returned, so 54 stays '6'.
                len = 1;
                if (HCLESS.currentApp.kernelType == 16) {
                    data[0] = '4';
                } else if (readTlv("1F25", new byte[80]) > 0) {
                    switch (HCLESS.currentApp.kernelType) {
                        case 49:
                        case 51:
                        case 53:
                        case 56:
                            data[0] = HCLESS.currentApp.kernelType;
                            break;
                        case 50:
                            data[0] = '1';
                            break;
                        case 52:
                            data[0] = '3';
                            break;
                        case 54:
                            data[0] = '5';
                            break;
                        case 57:
                            data[0] = '8';
                            break;
                        default:
                            data[0] = '0';
                            break;
                    }
                } else {
                    data[0] = HCLESS.currentApp.kernelType;
                }
                break;
            default:
                break;
        }

        if (len <= 0) {
            len = readTlv(EMVTransaction.kernelTag(tag), data);
        }

        return len;
    }

    private static int readTlv(String tag, byte[] data) {
        // The kernel returns the whole TLV. The buffer is data's size plus the tag bytes plus one
        // length byte. For example, "9F06" with a 16-byte data gives offset 3 and a 19-byte
        // buffer, and a reported length of 10 returns 7 value bytes.
        int offset = tag.length() / 2 + 1; // T + L
        int[] length = new int[]{0};
        byte[] tlv = new byte[offset + data.length];
        logger.debug("getTLV \"%s\"", tag);
        length[0] = tlv.length;
        device.getEmv().getTLV(tag, tlv, length);
        if (length[0] == 0) {
            return -86;
        } else {
            // For tag 90 one more header byte is skipped before the value.
            if (tag.equals("90")) {
                offset += 1;
            }

            length[0] -= offset;
            // A TLV shorter than its header returns -3.
            if (length[0] < 0) {
                return -3;
            }

            System.arraycopy(tlv, offset, data, 0, Math.min(length[0], data.length));
            return length[0];
        }
    }


    @Keep
    public static int completeTransaction(int onlineResult, byte[] arc, byte[] authData,
                                          byte[] script71, byte[] script72) {

        logger.debug("onlineResult=%s", onlineResult);
        // Paired with nest('-') at the end; there is no return in between.
        logger.nest('+');
        emvResult.onlineResult = onlineResult;
        switch (onlineResult) {
            case 0:
            case 1:
                onlineResult = 0;
                break;
            default:
                onlineResult = 1;
        }
        if (nfcSecondTap) {
            setLED(/* blue */true, /* yellow */true, /* green */false, /* red */false);
        }
        String sArc = null;
        if (arc != null && arc.length > 0) {
            sArc = HexUtil.toHexString(HexUtil.toHexString(arc));
        }
        String sAuthData = null;
        if (authData != null && authData.length > 0) {
            sAuthData = HexUtil.toHexString(authData);
        }
        String sScript71 = null;
        if (script71 != null && script71.length > 0) {
            sScript71 = HexUtil.toHexString(script71);
        }
        String sScript72 = null;
        if (script72 != null && script72.length > 0) {
            sScript72 = HexUtil.toHexString(script72);
        }
        logger.debug("sArc=%s, sAuthData=%s, sScript71=%s, sScript72=%s",
                sArc, sAuthData, sScript71, sScript72);
        int result = device.getEmv().setIssuerOnlineResponseData(onlineResult, null,
                sArc, sAuthData, sScript71, sScript72);
        logger.debug("setIssuerOnlineResponseData=%d", result);
        // Only an accepted response moves the state on and waits up to 5000 for the kernel to end.
        // A rejected one returns at once.
        if (result == 0) {
            stateMachine.setState(EmvState.EMV_STATE_APP_COMPLETE);
            // send last, "unknown" event in case we were waiting in another which
            // emv.complete() requires responding
            device.getEmv().respondEvent(null);
            stateMachine.waitForState(EmvState.EMV_STATE_KNL_END_PROCESS, 5000);
        }
        if (nfcSecondTap) {
            // The outcome is signalled here only on a second tap; otherwise processTransaction
            // signals it.
            signalOutcome(emvResult.onlineResult);
        }
        logger.debug("Outcome: %d", emvResult.onlineResult);
        logger.nest('-');

        return HCLESS.resolveResult(emvResult.onlineResult);
    }

    /**
     * Sets currentApp for every defined application whose AID is a prefix of the kernel's 9F06,
     * then pushes that application's tags to the kernel and to tagStore through setTlvValue.
     * currentApp must be set before that loop, because a 9F66 entry reads currentApp's tags for
     * its limits. Any failed setTlvValue is ignored. Without a 9F06 nothing changes.
     */
    static void loadAidConfig() {
        byte[] aid = new byte[16];
        if (readTlv("9F06", aid) <= 0) {
            return;
        }
        String strAid = HexUtil.toHexString(aid);

        logger.debug("currentAid=%s", strAid);
        for (AidEntry app : appsByRef.values()) {
            // Match by prefix, because the read AID is 16 hex bytes padded with zeros; every
            // matching entry overwrites currentApp, so the last match in map order wins.
            if (strAid.startsWith(app.aid)) {
                logger.debug("Application: %s", app.ref);
                // The 16 zero bytes keep the label "absent" for getData 1F0C until
                // refreshTransactionData fills it in.
                HCLESS.currentApp = new Candidate(app, false, 0, new byte[16]);
                // preset current parameters
                for (Map.Entry<Integer, String> e : HCLESS.currentApp.tags.values.entrySet()) {
                    if (e.getKey().equals(0x9F53) && currentApp.kernelId.equals("06")) {
                        // 9F53 is not preset for kernel 06
                        continue;
                    }
                    HCLESS.setTlvValue(e.getKey(), HexUtil.hexToBytes(e.getValue()));
                    logger.debug("Loading tag %04X, value=%s", e.getKey(), e.getValue());
                }
            }
        }
    }

    /**
     * Updates the label of the current application from tag 9F12 or 50.
     */
    static void refreshTransactionData() {
        // 9F12 is read only when 9F11 is the single byte 1. Tag 50 is read only when the reads
        // before leave len at 0 or below. The label is trimmed to the bytes read. Without a
        // current application nothing changes.
        int len;
        byte[] label = new byte[16];
        byte[] codeTableIndex = new byte[1];

        len = readTlv("9F11", codeTableIndex);
        if (len == 1) {
            if (codeTableIndex[0] == 1) {
                len = readTlv("9F12", label);
            }
        }

        if (len <= 0) {
            len = readTlv("50", label);
        }

        if (len > 0) {
            label = Arrays.copyOf(label, len);
        }

        if (HCLESS.currentApp != null) {
            HCLESS.currentApp = new Candidate(HCLESS.currentApp, false, 0, label);
        }
    }

    /**
     * Opens the card in the field, waits for the reader callback and copies the ATR.
     * @return ATR length or negative error code
     */
    @Keep
    public static int activate(byte[] atr) {
        // HclessNfcCallback is expected to clear waitingCallback and set atr or errorCode. Interruption
        // is only logged, and there is no timeout, so a missing callback blocks here forever.
        waitingCallback = true;
        // Reset first, so the error code tested after the wait belongs to this activation.
        HCLESS.emvResult.reset();

        device.getNfcReader().openCard(1, new HclessNfcCallback());

        while (waitingCallback) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                logger.logError(e.toString());
            }
        }
        // A negative error code from the callback is returned as is, and no ATR is copied.
        if (emvResult.errorCode < 0) {
            return emvResult.errorCode;
        }
        int result = 0;
        if (HCLESS.atr != null) {
            // Copies at most the caller's buffer length. For example, a 32-byte buffer and a
            // 12-byte ATR return 12. A null ATR returns 0.
            result = Math.min(atr.length, HCLESS.atr.length);
            System.arraycopy(HCLESS.atr, 0, atr, 0, result);
        }
        return result;
    }

    /**
     * Ends the wait of {@link #activate(byte[])}: the reader answered.
     */
    static void readerDone() {
        // Must be called only after atr or the error code is set, because activate reads them as
        // soon as the loop ends.
        waitingCallback = false;
    }

    /**
     * Send to APDU command to previously activated card.
     *
     * @param cmd MUST be valid APDU.
     */
    @Keep
    public static int sendAPDU(byte[] cmd, byte[] resp) {
        // resp.length is the capacity given to the reader. The returned length is what the reader
        // wrote. A failed exchange or an empty response returns -23.
        int[] rsplen = new int[1];
        rsplen[0] = resp.length;
        int status = device.getNfcReader().sendApduCustomer(cmd, cmd.length,
                resp, rsplen);
        logger.debug("retexe=%d, size=%d", status, rsplen[0]);

        if (status != 0 || rsplen[0] <= 0) {
            return -23;
        } else {
            return rsplen[0];
        }
    }

    /**
     * Controls the four LEDs
     * @param blue LED color indicators — blue
     * @param yellow LED color indicators — yellow
     * @param green LED color indicators — green
     * @param red LED color indicators — red
     * @return <code>0</code> or negative error code
     */
    @Keep
    public static int setLED(boolean blue, boolean yellow, boolean green, boolean red) {
        // The device call takes the colours in a different order from setLED (red, yellow, green,
        // blue), so the argument positions differ on purpose.
        int result = device.getLed().ledStatus(red, yellow, green, blue);
        logger.debug("r=%b, y=%b, g=%b, b=%b, result=%d", red, yellow, green, blue, result);
        if (result != 0) {
            return -3;
        }
        return 0;
    }

    private static int setTlvValue(int tag, byte[] data) {
        // Sends one tag to the kernel, converting some values first. Only on success is data
        // recorded in tagStore, and it is recorded as passed in, not as converted. A 9F66
        // therefore records the TTQ after the limit bits were ORed in place; a DF8121 under type
        // 20 records the caller's bytes, not the all-FF value. 9F66 needs currentApp, and DF8121
        // needs 9C set.
        String sTag = EMVTransaction.kernelTag(tag);
        int result;
        String value;
        switch (tag) {
            case 0x9F66:
                // adjust the TTQ to the amount and the application limits
                applyTerminalLimits(data, HCLESS.currentApp.tags);
                // Intentionally fall through
            default:
                value = HexUtil.toHexString(data);
                break;
            case 0xDF8121:
                if (tagStore.get(0x9C).equals("20")) {
                    // For transaction type 20 set each bit of the tag to 1.
                    value = "FFFFFFFFFF";
                } else {
                    value = HexUtil.toHexString(data);
                }
                break;
            case 0xDF8123:
            case 0xDF8124:
            case 0xDF8125:
            case 0xDF8126:
                // Limit must be a meaningful amount value.
                value = HexUtil.formatAmount(HexUtil.toHexString(data));
                break;
        }
        result = device.getEmv().setTLV(sTag, value);
        logger.debug("Setting %s, result=%d", sTag, result);

        if (result != 0) {
            return -3;
        }
        HCLESS.tagStore.putBytes(tag, data);
        return 0;
    }

    private static void applyTerminalLimits(byte[] ttq, TlvStore aidTags) {
        // Compares the sum of amount and other amount with the application's DF8123 and DF8126.
        // Each is read as a big-endian int from the first four bytes of its hex value, so it must
        // hold at least four bytes. The function only sets bits in ttq[1] and never clears them.
        // For example, DF8126 00001000 is 4096, so an amount of 5000 sets 0x40. Empty limits are
        // skipped.
        Amount amount = HCLESS.emvTransaction.readAmounts();
        String sLimit = aidTags.get(0xDF8123);
        if (!sLimit.isEmpty()) {
            byte[] b = HexUtil.hexToBytes(sLimit);
            int limit = ByteBuffer.wrap(b).getInt();
            if (amount.getmAmount() + amount.getmOtherAmount() > limit) {
                // amount above the floor limit
                ttq[1] |= (byte) 0b1000_0000;
            }
        }
        sLimit = aidTags.get(0xDF8126);
        if (!sLimit.isEmpty()) {
            byte[] b = HexUtil.hexToBytes(sLimit);
            int limit = ByteBuffer.wrap(b).getInt();
            if (amount.getmAmount() + amount.getmOtherAmount() > limit) {
                // amount above the CVM required limit
                ttq[1] |= (byte) 0b0100_0000;
            }
        }
    }

    private static int resolveResult(final int act) {
        // Usually, incomplete transaction will have an error code -- not "outcome".
        // In such case, if there is still a transaction pending, cancel it here.
        if (act < 0 && stateMachine.isBefore(EmvState.EMV_STATE_KNL_END_PROCESS)) {
            device.getEmv().stopEMV();
            stateMachine.waitForState(EmvState.EMV_STATE_KNL_END_PROCESS, 100);
        }
        // The error code has higher priority
        if (emvResult.errorCode != 0) {
            return emvResult.errorCode;
        }
        return act;
    }

    private static void signalOutcome(int result) {
        // A result of 0 or above with no recorded error gets one long tone and the blue, yellow
        // and green LEDs. Anything else gets the failure tone and the red LED only. After the
        // failure tone the frequency goes back to 3000.
        int sc = SmartPosServices.getInstance().getBuzzer().enableBuzzer(1);
        logger.debug("Buzzer.enableBuzzer=%d", sc);

        if (result >= 0 && emvResult.errorCode == 0) {
            sc = device.getBuzzer().setBuzzerFrequency(3000);
            logger.debug("setBuzzerFrequency(%d)=%d", 3000, sc);
            sc = device.getBuzzer().beep(0, 500, 0, 0);
            logger.debug("Beeper.beep=%d", sc);
            setLED(true, true, true, false); // blue, yellow and green
        } else {
            sc = device.getBuzzer().setBuzzerFrequency(750);
            logger.debug("setBuzzerFrequency(%d)=%d", 750, sc);
            sc = device.getBuzzer().beep(2, 200, 200, 0);
            logger.debug("Beeper.beep=%d", sc);
            setLED(false, false, false, true); // red
            sc = device.getBuzzer().setBuzzerFrequency(3000);
            logger.debug("setBuzzerFrequency(%d)=%d", 3000, sc);
        }
    }
}
