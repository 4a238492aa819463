package br.com.talrezo.gpos720.emv;

import com.ftpos.library.smartpos.emv.Amount;
import com.ftpos.library.smartpos.emv.CandidateAIDInfo;
import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.emv.OnEmvResponse;
import com.ftpos.library.smartpos.emv.OnSearchCardCallback;
import com.ftpos.library.smartpos.emv.TrackData;

import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.SmartPosServices;
import br.com.talrezo.gpos720.TraceLogger;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * EMV kernel callbacks for one transaction.  Bridges the Smart POS EMV API,
 * the transaction state machine and the native PIN entry.
 */
public class EMVTransaction implements OnEmvResponse {
    private static final TraceLogger log //NOPMD
            = new TraceLogger(EMVTransaction.class.getSimpleName());
    private static String pendingPinResponse;
    private static boolean pinSkipped;
    private final TlvStore tlvStore;
    private final EmvStateMachine stateMachine;
    private final EmvResult result;
    private final Emv emv;
    private final boolean contactless;

    private native int getOnlinePIN();

    private native int getOfflinePIN(int getPinValue);

    private static native void setPINResult(int pinResult);

    static native byte[] getTermData(int tag);

    EMVTransaction(TlvStore tlvStorage, EmvStateMachine sm,
                   EmvResult emvResult, boolean isContactless) {
        emv = SmartPosServices.getInstance().getEmv();
        tlvStore = tlvStorage;
        stateMachine = sm;
        result = emvResult;
        contactless = isContactless;
    }

    /**
     * Passes the candidate application list to LEMV.
     *
     * @param reselect  whether this is a reselection
     * @param aidInfo   candidate info for reference
     */
    @Override
    public void onAppSelect(boolean reselect, List<CandidateAIDInfo> aidInfo) {
        LEMV.buildCandidates(reselect, aidInfo);
    }

    /**
     * Handles the kernel's PIN entry request (1 and 4: offline PIN,
     * 2: online PIN) and answers with tag 1F63.
     *
     * @param pinType CVM requested by the kernel
     */
    @Override
    public void onPinEntry(int pinType) {

        // -1 stays when no PIN is collected, which matches no case below, so pinResponse stays
        // null.
        int getPINResult = -1;
        int cancel = 0;
        String pinResponse = null;

        log.nest('+');
        stateMachine.setState(EmvState.EMV_STATE_KNL_INIT_PIN_ENTRY);

        switch (pinType) {
            case 2:
                checkPinTries(false);
                result.outcome = 2;
                if (!contactless) {
                    getPINResult = getOnlinePIN();
                }
                break;
            case 1:
            case 4:
                // Offline PIN is collected only on contact cards with a readable try count; that
                // count is passed to the native call.
                if (!contactless && ((getPINResult = checkPinTries(true)) >= 0)) {
                    result.outcome = 1;
                    getPINResult = getOfflinePIN(getPINResult);
                }
                break;

            default:
                break;
        }

        if (!contactless) {
            switch (getPINResult) {
                case 0:
                    // Builds tag 1F63, length 01, one byte value; a result of 0 gives "1F630102".
                    pinResponse = String.format("%s" + "01" + "%02x",
                            "1F63", (byte) 2);
                    break;
                case 1:
                    // A pending response from mapPinError overrides the default failure value and
                    // is used only once.
                    if (null == pendingPinResponse) {
                        pinResponse = String.format("%s" + "01" + "%02x",
                                "1F63", (byte) 0);
                        result.outcome = -1;
                        result.setErrorCode(0, -5);
                    } else {
                        pinResponse = pendingPinResponse;
                        pendingPinResponse = null;
                    }
                    break;
                case 2:
                    pinResponse =
                            String.format("%s" + "01" + "%02x", "1F63",
                                    (byte) 1);
                    // A pending response from mapPinError is used instead, once.
                    if (null != pendingPinResponse) {
                        pinResponse = pendingPinResponse;
                        pendingPinResponse = null;
                    }
                    result.outcome = -1;
                    break;
                case 3:
                    // With no pending response the kernel is stopped and respondEvent is never
                    // called.
                    if (null == pendingPinResponse) {
                        emv.stopEMV();
                        log.nest('-');
                        return;
                    }
                    pinResponse = pendingPinResponse;
                    pendingPinResponse = null;
                    break;
                case 4:
                    pinResponse =
                            String.format("%s" + "01" + "%02x", "1F63",
                                    (byte) 3);
                    result.outcome = -1;
                    break;
                default:
                    break;
            }
        }
        stateMachine.setState(EmvState.EMV_STATE_KNL_END_PIN_ENTRY);
        cancel = emv.respondEvent(pinResponse);
        log.nest('-');
    }

    /**
     * Marks the transaction as online and waits up to 60 seconds for the
     * application to complete.
     *
     * @param accept data string from the kernel
     */
    @Override
    public void onOnlineProcess(String accept) {
        result.onlineResult = 2;
        stateMachine.setState(EmvState.EMV_STATE_KNL_ONLINE_PROCESS);
        // Blocks the kernel thread until the app reaches APP_COMPLETE or 60000 ms pass.
        stateMachine.waitForState(EmvState.EMV_STATE_APP_COMPLETE, 60000);

    }

    /**
     * Stores the kernel's termination status and derives the online result
     * from it.
     *
     * @param resultStatus a status for kernel termination
     * @param data         data string from the kernel
     */
    @Override
    public void onEndProcess(int resultStatus, String data) {
        log.nest('+');

        // After cardholder verify, a contact-card status of 38 is reported as 23.
        if (resultStatus == 38) {
            if (!contactless
                    && stateMachine.isAfter(
                    EmvState.EMV_STATE_KNL_CARDHOLDER_VERIFY)) {
                resultStatus = 23;
            }
        }
        result.setErrorCode(resultStatus, 0);

        // END_PROCESS is skipped only for status 1 while the app is still in its initial state.
        if ((resultStatus != 1)
                || !stateMachine.isCurrent(EmvState.EMV_STATE_APP_INITIAL)) {
            stateMachine.setState(EmvState.EMV_STATE_KNL_END_PROCESS);
        }

        switch (resultStatus) {
            case 50:
            case 53:
            case 62:
            case 63:
                result.onlineResult = 2;
                break;
            case 66:
            case 69:
                result.onlineResult = 1;
                break;
            case 67:
            case 70:
            case 71:
            case 73:
                result.onlineResult = 0;
                break;
            default:
                break;
        }
        log.nest('-');
    }

    @Override
    public void onDisplayPanInfo(String info) {
    }

    @Override
    public void onSearchCard() {
        SmartPosServices.getInstance().getBuzzer().enableBuzzer(0);
        emv.searchCard(1, new SearchCardCallback());
    }

    @Override
    public void onSearchCardAgain() {
        SmartPosServices.getInstance().getBuzzer().enableBuzzer(0);
        emv.searchCard(30, new SearchCardCallback());
    }

    /**
     * Called at each step of the EMV process; advances the state machine
     * and lets the kernel continue.
     *
     * @param step a non-zero integer value corresponding to a transaction step
     */
    @Override
    public void onProcessInteractionPoint(int step) {
        log.nest('+');
        switch (step) {
            case 1:
                pinSkipped = false;

                if (contactless) {
                    HCLESS.loadAidConfig();
                } else {
                    LEMV.collectCandidates();

                    stateMachine.setState(EmvState.EMV_STATE_KNL_FINAL_SELECT);
                    // Kernel waits up to 5000 ms for the app to finish final select.
                    stateMachine.waitForState(EmvState.EMV_STATE_APP_END_SELECT,
                            5000);
                }
                break;
            case 2:
                if (contactless) {
                    HCLESS.refreshTransactionData();
                }
                stateMachine.setState(EmvState.EMV_STATE_KNL_GET_PROCESS_OPTION);
                break;
            case 3:
                stateMachine.setState(EmvState.EMV_STATE_KNL_READ_RECORD);
                if (!contactless) {
                    if (!stateMachine.waitForState(EmvState.EMV_STATE_APP_INIT_PROCESS, 60000)) {
                        emv.stopEMV();
                    }
                }
                break;
            case 4:
                stateMachine.setState(EmvState.EMV_STATE_KNL_OFFLINE_DATA_AUTHENTICATION);
                break;
            case 5:
                stateMachine.setState(EmvState.EMV_STATE_KNL_PROCESS_LIMIT);
                break;
            case 6:
                // If PIN entry starts within 100 ms, verify waits up to 300000 ms for it to end.
                if (stateMachine.waitForState(EmvState.EMV_STATE_KNL_INIT_PIN_ENTRY, 100)) {
                    stateMachine.waitForState(EmvState.EMV_STATE_KNL_END_PIN_ENTRY, 300000);
                }
                checkPinTries(false);
                stateMachine.setState(EmvState.EMV_STATE_KNL_CARDHOLDER_VERIFY);
                break;
            case 7:
                stateMachine.setState(EmvState.EMV_STATE_KNL_TERMINAL_RISK);
                break;
            case 8:
                stateMachine.setState(EmvState.EMV_STATE_KNL_TERMINAL_ACTION_ANALYSIS);
                break;
            case 9:
                stateMachine.setState(EmvState.EMV_STATE_KNL_ISSUER_AUTHENTICATION);
                break;
            default:
                break;
        }

        emv.respondEvent(null);
        log.nest('-');
    }

    /**
     * Answers data requests from the kernel.  For requests with
     * instruction 5, sets tag 1F10 to the online result and tag 1F3E to
     * the computed amount value.
     *
     * @param op instruction code of the request
     * @param t  tag requested
     * @param v  information associated to the tag
     */
    @Override
    public void onObtainData(int op, byte[] t, byte[] v) {
        String tag;
        String value;
        stateMachine.setState(EmvState.EMV_STATE_KNL_OBTAIN_DATA);
        log.nest('+');

        // Null tag or value becomes an empty string, so it matches no case below.
        tag = (null == t) ? "" : HexUtil.toHexString(t);
        value = (null == v) ? "" : HexUtil.toHexString(v);

        switch (op) {
            case 5:
                switch (tag) {
                    case "1F10":
                        value = String.format("%02X", result.onlineResult);
                        op = emv.setTLV(tag, value);
                        break;

                    case "1F3E":
                        value = computeAmountValue();
                        op = emv.setTLV(tag, value);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        // Returns to the state before OBTAIN_DATA so waiters on that state are not disturbed.
        stateMachine.setState(stateMachine.previousState);
        op = emv.respondEvent(null);
        log.nest('-');
    }

    @Override
    public Amount onUpdateTransAmount() {
        return readAmounts();
    }

    /**
     * Maps a PIN error code to a native PIN result and, for some codes,
     * a pending tag 1F63 response.
     *
     * @param error API error code
     */
    public static void mapPinError(int error) {
        int status = 1;

        switch (error) {
            case 25536:
                status = 2;
                pendingPinResponse = String.format("%s"
                                + "01"
                                + "%02x",
                        "1F63",
                        (byte) 4);
                break;
            case 27011:
                status = 3;
                pendingPinResponse = String.format("%s"
                                + "01"
                                + "%02x",
                        "1F63",
                        (byte) 5);
                // 27011 marks the PIN as skipped, so later checkPinTries(false) calls return -1
                // without reading the card.
                pinSkipped = true;
                break;
            default:
                break;
        }
        setPINResult(status);
    }

    /**
     * Cancels pending state machine waits.
     */
    public static void cancelCurrentState() {
        EmvStateMachine.cancelWaits();
    }

    /**
     * Reads the authorised amount (tag 9F02) and the other amount
     * (tag 9F03) from the transaction data; empty values count as 0.
     *
     * @return both amounts
     */
    final Amount readAmounts() {
        long mAmount;
        long mOtherAmount;

        log.nest('+');

        String amount = tlvStore.get(0x9F02);
        // Empty tag means 0; a non-numeric value throws NumberFormatException.
        mAmount = (amount.isEmpty()) ? 0 : Long.parseLong(amount);

        String otherAmount = tlvStore.get(0x9F03);
        mOtherAmount = (otherAmount.isEmpty()) ? 0 : Long.parseLong(otherAmount);

        log.nest('-');
        return new Amount(mAmount, mOtherAmount);
    }

    /**
     * Computes authorised plus other amount minus the value of tag 9F1B.
     *
     * @return the result as 8 hex digits, or "00000000" if the tag is empty
     * or the result is not positive
     */
    final String computeAmountValue() {
        String masterAidAmount = "00000000"; // default

        // tag 9F1B
        String floorLimit = tlvStore.get(0x9F1B);
        if (!floorLimit.isEmpty()) {
            Amount amounts = readAmounts();

            // getInt needs at least 4 bytes, so a shorter tag 9F1B value throws
            // BufferUnderflowException.
            int floorLimitValue = ByteBuffer.wrap(HexUtil.hexToBytes(floorLimit)).getInt();
            long amount = amounts.getmAmount()
                    + amounts.getmOtherAmount()
            - floorLimitValue;

            // Only a positive result is used; e.g. 5000 + 0 - 3000 = 2000 gives "000007D0".
            if (amount > 0) {
                masterAidAmount = String.format("%08X", amount);
            }
        }
        return masterAidAmount;
    }

    /**
     * Maps a tag id to the kernel's tag as a hex string; a few ids map to other tags.
     *
     * @param tag tag id
     * @return mapped tag, or the id in hex
     */
    static String kernelTag(int tag) {
        String kernelTag;

        switch (tag) {
            case 7941:
                kernelTag = "1F07";
                break;
            case 7942:
                kernelTag = "1F08";
                break;
            case 7943:
                kernelTag = "1F04";
                break;
            case 7944:
                kernelTag = "1F05";
                break;
            case 7945:
                kernelTag = "1F06";
                break;
            case 7946:
                kernelTag = "1F09";
                break;
            default:
                // Unmapped ids come back as uppercase hex with no padding, e.g. 255 gives "FF".
                kernelTag = String.format("%X", tag);
                break;
        }
        return kernelTag;
    }

    /**
     * Reads the PIN try counter (tag 9F17).  When no tries are left, the
     * PIN is marked as skipped.
     *
     * @param evenIfSkipped read the counter even if the PIN was skipped
     * @return tries left, -1 for contactless or a skipped PIN, or the read
     * result if the tag could not be read
     */
    private int checkPinTries(boolean evenIfSkipped) {
        int pinTryCount;
        byte[] pinTries = new byte[1];

        if (contactless) {
            pinTryCount = -1;
        } else if (pinSkipped && !evenIfSkipped) {
            pinTryCount = -1;
        } else if ((pinTryCount = LEMV.readTlv("9F17", pinTries)) > 0) {
            // A zero counter ends PIN entry: the PIN is marked skipped and any pending 1F63
            // response is dropped.
            if (pinTries[0] == 0) {
                EMVTransaction.mapPinError(27011);
                pendingPinResponse = null;
                pinSkipped = true;
            }
            // The byte is signed, so counts above 127 come out negative.
            pinTryCount = pinTries[0];
        }
        return pinTryCount;
    }

    /**
     * Handles card search results during a transaction.
     */
    final class SearchCardCallback implements OnSearchCardCallback {
        @Override
        public final void onSuccess(int cardType, TrackData data) {
            int res;

            log.nest('+');
            res = SmartPosServices.getInstance().getBuzzer().enableBuzzer(1);
            res = emv.respondEvent(null);
            log.nest('-');
        }

        @Override
        public final void onError(int error) {
            int result = SmartPosServices.getInstance().getBuzzer().enableBuzzer(1);

            // Error 89 is stored with result -23; any other error with result 0.
            if (error == 89) {
                result = -23;
            } else {
                result = 0;
            }

            EMVTransaction.this.result.setErrorCode(error, result);
            emv.stopEMV();
        }
    }
}
