/*
 * Exposes a step-by-step EMV card transaction API over the smart POS kernel, keeping one static
 * transaction context shared by all callers. startTransaction clears kernel tables and local
 * state, and defApp and defData load applications and terminal data. getCandidateList starts the
 * kernel with the EMVTransaction callback object and waits for the candidate list. selectApp,
 * finishSelectApp, processTransaction and completeTransaction each move the kernel forward and
 * wait on the EmvStateMachine for the next state. Most steps return through finalResult, so a
 * recorded EmvResult error takes priority over their own codes.
 */
package br.com.talrezo.gpos720.emv;

import androidx.annotation.Keep;

import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.Info;
import br.com.talrezo.gpos720.SmartPosServices;
import br.com.talrezo.gpos720.TraceLogger;

import com.ftpos.library.smartpos.bean.CEmvAidBean;
import com.ftpos.library.smartpos.bean.DefaultParamsBean;
import com.ftpos.library.smartpos.emv.Amount;
import com.ftpos.library.smartpos.emv.CAPublicKeyInfo;
import com.ftpos.library.smartpos.emv.CandidateAIDInfo;
import com.ftpos.library.smartpos.emv.TransRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class LEMV {
    private static final TraceLogger LOG = new TraceLogger(LEMV.class.getSimpleName());
    private static final TlvStore tlvStore = new TlvStore();
    private static final EmvStateMachine stateMachine = EmvStateMachine.getInstance();
    private static final EmvResult result = EmvResult.getInstance();
    private static final EMVTransaction transaction = new EMVTransaction(tlvStore, stateMachine, result, false);
    /**
     * AIDs registered by defApp, which are matched against card AIDs to form candidates.
     */
    private static final List<AidEntry> aidList = new ArrayList<>();
    /**
     * Card applications that matched an aidList entry, in the order found; getCandidateList copies
     * their labels out and selectApp indexes into this list.
     */
    private static final List<Candidate> candidates = new ArrayList<>();
    /**
     * Set by selectApp; getData(0x1F0C) and the CA key step in processTransaction read it, so both
     * need a selection first.
     */
    private static Candidate selectedCandidate;

    static {
        SmartPosServices.getInstance().getEmv().switchDebug(0);
    }

    /**
     * Returns the key as a modulus length byte, the modulus, an exponent length byte and the
     * exponent; the caller skips the key when null comes back.
     */
    private static native byte[] getCAPK(int index, byte[] rid);

    private LEMV() {

    }

    @Keep
    public static String getVersion() {
        return Info.getInfo(0x8010);
    }

    @Keep
    public static void startTransaction() {
        // Stops any kernel run first, then waits up to 100 ms for it to reach the end state before
        // the tables under it are cleared.
        SmartPosServices.getInstance().getEmv().stopEMV();

        // wait for the previous transaction to complete
        if (stateMachine.isAfter(EmvState.EMV_STATE_APP_INITIAL) &&
                stateMachine.isBefore(EmvState.EMV_STATE_KNL_END_PROCESS)) {
            stateMachine.waitForState(EmvState.EMV_STATE_KNL_END_PROCESS, 100);
        }

        // resets all parameters before start another transaction
        SmartPosServices.getInstance().getEmv().manageEmvAppParameters(2, null);
        SmartPosServices.getInstance().getEmv().manageEmvclAppParameters(2, null);
        SmartPosServices.getInstance().getEmv().manageCAPubKey(2, null);
        SmartPosServices.getInstance().getEmv().manageDRL(2, null);
        SmartPosServices.getInstance().getEmv().setCRL(2, null);
        SmartPosServices.getInstance().getEmv().setExceptionList(2, null);

        // clears context to start another transaction
        aidList.clear();
        candidates.clear();
        selectedCandidate = null;
        tlvStore.clear();
        stateMachine.reset();
        result.reset();
    }

    @Keep
    public static void defApp(byte ref, byte[] aid, boolean complete) {
        // Entries keep insertion order and duplicates are allowed; each matching duplicate yields
        // its own candidate.
        aidList.add(new AidEntry(ref, HexUtil.toHexString(aid), complete));
    }

    @Keep
    public static int defData(int id, byte[] data) {
        // tries to load the terminal data from config if not provided by the caller
        byte[] input = data;
        // With no caller data and no configured value, the call fails with -86 and nothing is
        // sent.
        if (input == null && (input = EMVTransaction.getTermData(id)) == null) {
            return -86;
        }

        // The value is cached only after the kernel accepts it, so a kernel failure returns -3 and
        // leaves the cache unchanged.
        String tlv = EMVTransaction.kernelTag(id);
        int result = SmartPosServices.getInstance().getEmv().setTLV(tlv, HexUtil.toHexString(input));
        if (result != 0) {
            return -3;
        }

        tlvStore.putBytes(id, input);

        return 0;
    }

    @Keep
    public static int getCandidateList(byte[] candidates_aidref_priority_label) {
        // publish applications list
        for (AidEntry aid : aidList) {
            CEmvAidBean bean = new CEmvAidBean(aid.aid);

            // An ASI of 01 requests an exact AID match and 00 allows a partial match, following
            // the entry's exactMatch flag.
            bean.setmASI_1F14(aid.exactMatch ? "01" : "00");

            bean.setmTerminalActionCodeDefault_1F04("0000000000");
            bean.setmTerminalActionCodeDenial_1F05("0000000000");
            bean.setmTerminalActionCodeOnline_1F06("0000000000");
            bean.setmTerminalCapabilities_9F33("000000");
            bean.setTransSupportFloorlimitCheck_1F12("01");
            bean.setTransSupportTransLog_1F13("01");
            bean.setTransSupportRandomTransSelection_1F15("01");
            bean.setTransSupportVelocityCheck_1F16("01");

            byte[] appParameters = bean.toTlvByteArray();
            SmartPosServices.getInstance().getEmv().manageEmvAppParameters(0, appParameters);
        }

        // publish default app parameters
        DefaultParamsBean params = new DefaultParamsBean();
        byte[] input;

        // Both 9F40 and 9F35 must be configured; without either, the call returns -1 before the
        // kernel starts.
        if ((input = EMVTransaction.getTermData(0x9F40)) == null) {
            return -1;
        }
        params.setmAdditionalTerminalCapabilities_9F40(HexUtil.toHexString(input));

        if ((input = EMVTransaction.getTermData(0x9F35)) == null) {
            return -1;
        }
        params.setmTerminalType_9F35(HexUtil.toHexString(input));

        String serial = Info.getInfo(0x8001);
        if (serial != null) {
            // Keeps the last 8 characters: a 10-character serial gives substring(2), while a
            // serial of 8 or fewer characters is used whole because max yields 8 and substring(0).
            params.setmIFDSerial_9F1E(serial.substring(Math.max(serial.length(), 8) - 8));
        }

        try {
            byte[] bytes = params.toTlvByteArray();
            if (bytes == null) {
                return -3;
            }
            SmartPosServices.getInstance().getEmv().setDefaultAppParameters(bytes);
        } catch (NullPointerException e) {
            LOG.logError(e.toString());
            return -1;
        }

        // async start transaction
        if ((input = EMVTransaction.getTermData(0x9C)) == null) {
            return -1;
        }

        // The hex digits of tag 9C are parsed as hex, so byte 0x20 becomes 32.
        int transactionType = Integer.parseInt(HexUtil.toHexString(input), 16);

        // Every stage callback is enabled so EMVTransaction sees each kernel step; startEMV
        // returns before the candidates exist, which is why the wait below is needed.
        TransRequest request = new TransRequest(transactionType);
        request.setCardType(1);
        request.setEnableAppSelectCallback(true);
        request.setFinalSelectCallback(true);
        request.setGetProcessOptionCallback(true);
        request.setReadRecordCallback(true);
        request.setOfflineDataAuthenticationCallback(true);
        request.setProcessLimitCallback(true);
        request.setCardHolderVerfyCallback(true);
        request.setTerminalRiskCallback(true);
        request.setTerminalActionAnalysisCallback(true);
        request.setIssuerAuthenticationCallback(true);
        request.setMaxTimeoutEMVThreadWait(300);

        Amount amount = transaction.readAmounts();
        SmartPosServices.getInstance().getEmv().startEMV(amount, request, transaction);

        // Waits up to 60 s for the candidates; a timeout returns -5 through finalResult, which
        // also stops the kernel.
        if (!stateMachine.waitForState(EmvState.EMV_STATE_KNL_GET_CANDIDATES, 60000)) {
            // returns if the transaction callback does not complete
            return finalResult(-5);
        }

        // returns candidate list
        int result = 0;
        int listIndex = 0;
        // Each label fills one LABEL_SLOT-sized slot at listIndex, and result counts the slots
        // copied.
        for (Candidate candidate : candidates) {
            System.arraycopy(candidate.label, 0, candidates_aidref_priority_label, listIndex, Candidate.LABEL_SLOT);
            result++;
            listIndex += Candidate.LABEL_SLOT;

            // Stops unless one more slot plus a spare byte would still fit, so a buffer of exactly
            // two slots takes only one label.
            if ((candidates_aidref_priority_label.length - 1) < (listIndex + Candidate.LABEL_SLOT)) {
                // quit when the list is full
                break;
            }
        }

        // No candidates gives -84; a single candidate that needs cardholder confirmation gives 0
        // instead of 1.
        if (result == 0) {
            result = -84;
        } else if (result == 1 && candidates.get(0).confirmationRequired) {
            result = 0;
        }

        // When -1 is recorded, a nonzero result overwrites it, so two candidates turn the stored
        // error into 2; a zero result leaves -1 in place.
        if (LEMV.result.errorCode == -1) {
            LEMV.result.setErrorCode(-84, result);
        }

        return finalResult(result);
    }

    @Keep
    public static int selectApp(int index) {
        int result = 0;
        if (stateMachine.isBefore(EmvState.EMV_STATE_KNL_FINAL_SELECT)) {
            // the final select state has not been reached yet
            String tlv = String.format("%s01%02X", "1F66", index);
            result = SmartPosServices.getInstance().getEmv().respondEvent(tlv);

            if (!stateMachine.waitForState(EmvState.EMV_STATE_KNL_FINAL_SELECT, 5000)) {
                return finalResult(-5);
            }
        }

        // The index is taken even when the kernel has already passed final select; a repeated call
        // then only changes the selected candidate.
        selectedCandidate = candidates.get(index);

        // When the kernel rejects the response, the selection is still recorded and the call
        // returns -85.
        if (result != 0) {
            return finalResult(-85);
        }

        return finalResult(0);
    }

    @Keep
    public static int finishSelectApp() {
        // Moves the application side past selection and gives the kernel up to 5 s to request
        // processing options; the wait result is ignored, so a timeout still returns the stored
        // error or 0.
        if (stateMachine.isBefore(EmvState.EMV_STATE_APP_END_SELECT)) {
            stateMachine.setState(EmvState.EMV_STATE_APP_END_SELECT);
            stateMachine.waitForState(EmvState.EMV_STATE_KNL_GET_PROCESS_OPTION, 5000);
        }
        return finalResult(0);
    }

    @Keep
    public static int processTransaction(int flags, byte[] outcomes) {
        int res;
        byte[] tags = new byte[3];
        byte outcome;

        LOG.nest('+');

        // Once the kernel has ended, this returns -6 without touching the kernel.
        if (stateMachine.isCurrent(EmvState.EMV_STATE_KNL_END_PROCESS)) {
            return -6;
        }

        // Sets/Updates reader CA public key parameter
        byte[] rid_index = new byte[1];
        // When the card supplies a CA key index in tag 8F, the matching terminal key is loaded
        // into the kernel under the RID of the selected AID.
        if (readTlv("8F", rid_index) >= 0) {
            byte[] terminalKey;
            terminalKey = getCAPK(rid_index[0], Arrays.copyOf(HexUtil.hexToBytes(selectedCandidate.getAid()), 5));
            if (terminalKey != null) {
                int offset = 0;

                // Parses length-prefixed fields: with a modulus length of 3, the modulus is bytes
                // 1 to 3, the exponent length is byte 4 and the exponent starts at byte 5.
                int modulusLength = terminalKey[offset++] & 0xFF;
                offset += modulusLength;

                int exponentLength = terminalKey[offset++] & 0xFF;
                offset += exponentLength;

                byte[] modulus = Arrays.copyOfRange(terminalKey, 1, modulusLength + 1);
                byte[] exponent = Arrays.copyOfRange(terminalKey, offset - exponentLength, offset);

                CAPublicKeyInfo caKey = new CAPublicKeyInfo();
                // The RID is the first 5 bytes of the selected candidate's AID.
                caKey.setRid(Arrays.copyOf(HexUtil.hexToBytes(selectedCandidate.getAid()), 5));
                caKey.setIndex(rid_index[0]);
                caKey.setPubKey(modulus);
                caKey.setExponent(exponent);
                caKey.setDigestFlag((byte) 0);

                res = SmartPosServices.getInstance().getEmv().manageCAPubKey(0, caKey);
            }
        }

        String authorizedAmount = transaction.computeAmountValue();
        res = SmartPosServices.getInstance().getEmv().setTLV("1F3E", authorizedAmount);

        // Bit 3 of flags sets tag 1F0A and bit 2 sets tag 1F3F, each to 01, before processing
        // starts.
        if ((flags & 8) != 0) {
            res = SmartPosServices.getInstance().getEmv().setTLV("1F0A", "01");
        }

        if ((flags & 4) != 0) {
            res = SmartPosServices.getInstance().getEmv().setTLV("1F3F", "01");
        }

        // Releases the application side into processing, then waits up to 300 s for the kernel to
        // reach its online stage; the wait result is ignored.
        stateMachine.setState(EmvState.EMV_STATE_APP_INIT_PROCESS);
        stateMachine.waitForState(EmvState.EMV_STATE_KNL_ONLINE_PROCESS, 300000);

        // Tag 9F34 is read into 3 bytes: byte 0 holds the method and byte 2 holds the CVM result.
        res = getData(0x9F34, tags);
        outcome = tags[0];

        if (res > 0 && outcome != 0x3F) {
            // The low 6 bits choose the method, masked with 0x3F; outcome changes only when the
            // CVM result byte is not 01, except for case 1E, which always sets 3.
            switch (outcome & 0x3F) {

                // A byte 0 of 0x41 masks to 01, so when byte 2 is not 01 the outcome becomes 1;
                // methods not listed leave the outcome unchanged.
                case 0x01:
                case 0x04:
                    if (tags[2] != (byte) 0x01) {
                        result.outcome = 1;
                    }
                    break;

                case 0x02:
                    if (tags[2] != (byte) 0x01) {
                        result.outcome = 2;
                    }
                    break;

                case 0x03:
                case 0x05:
                    if (tags[2] != (byte) 0x01) {
                        result.outcome = 4;
                    }
                    break;

                case 0x1E:
                    result.outcome = 3;
                    break;
            }
        }

        // Outcome and Online result
        outcomes[0] = result.outcome > 0 ? (byte) result.outcome : (byte) 0x00;
        outcomes[1] = result.onlineResult > 0 ? (byte) result.onlineResult : (byte) 0x00;

        LOG.nest('-');

        return finalResult(0);
    }

    @Keep
    public static int completeTransaction(int onlineResult, String responseCode, byte[] authData, byte[] script71, byte[] script72) {
        int res;
        LOG.nest('+');

        // The raw value is kept for the return, while the kernel receives 0 for values 0 and 1 and
        // 1 for anything else; a value of 2 is sent as 1 but returned as 2.
        result.onlineResult = onlineResult;

        switch (onlineResult) {
            case 0:
            case 1:
                onlineResult = 0;
                break;
            default:
                onlineResult = 1;
                break;
        }

        // Null or empty issuer data is passed to the kernel as null rather than as an empty hex
        // string.
        String issuerAuthData = (authData != null && authData.length > 0) ? HexUtil.toHexString(authData) : null;
        String issuerScriptData1 = (script71 != null && script71.length > 0) ? HexUtil.toHexString(script71) : null;
        String issuerScriptData2 = (script72 != null && script72.length > 0) ? HexUtil.toHexString(script72) : null;

        res = SmartPosServices.getInstance().getEmv().setIssuerOnlineResponseData(onlineResult, null, responseCode, issuerAuthData, issuerScriptData1, issuerScriptData2);

        // Only an accepted response lets the kernel finish; respondEvent(null) resumes it, and the
        // end state is awaited for up to 5 s.
        if (res == 0) {
            // complete transaction
            stateMachine.setState(EmvState.EMV_STATE_APP_COMPLETE);
            SmartPosServices.getInstance().getEmv().respondEvent(null);

            stateMachine.waitForState(EmvState.EMV_STATE_KNL_END_PROCESS, 5000);
        }

        LOG.nest('-');

        return finalResult(result.onlineResult);
    }

    @Keep
    public static int getData(int id, byte[] data) {
        int result = 0;

        // Returns the selected candidate's stored TLV data directly, which needs selectApp first
        // and a buffer at least as long as that data.
        if (id == 0x1F0C) {
            System.arraycopy(selectedCandidate.tlvData, 0, data, 0, selectedCandidate.tlvData.length);
            return selectedCandidate.tlvData.length;
        }
        if (id == 0x9F5B) {
            return readTlv("1F0E", data);
        }
        if (id == 0x5F30) { // service code
            result = readTlv(EMVTransaction.kernelTag(id), data);
            if (result <= 0) {
                // falls back to the service code inside the track 2 data
                byte[] track2 = new byte[19];
                result = readTlv("57", track2);
                if (result > 0) {
                    String track = HexUtil.toHexString(track2);
                    // The service code is the three digits after the separator and the four expiry
                    // digits, so a track reading D, then four expiry digits, then 201 gives 0201,
                    // returned as two bytes.
                    int sepIdx = track.indexOf("D");

                    if (sepIdx > 0) {
                        String serviceCode = "0" + track.substring(sepIdx + 5, sepIdx + 8);
                        byte[] code = HexUtil.hexToBytes(serviceCode);

                        System.arraycopy(code, 0, data, 0, code.length);
                        result = code.length;
                    }
                }
            }
        }

        // Only the service code path can set result here; every other id, and a failed fallback,
        // reads its kernel tag below.
        if (result > 0) {
            return result;
        }

        return readTlv(EMVTransaction.kernelTag(id), data);
    }

    public static int readTlv(String tlv, byte[] value) {
        // The header is the tag's byte count plus one length byte, so 9F34 gives 3, and the buffer
        // holds the header plus the caller's capacity.
        int tagSize = (tlv.length() / 2) + 1;
        int[] resSize = new int[1];
        byte[] tlvBuffer = new byte[tagSize + value.length];

        // After final select, each read waits up to 5 s for the kernel to reach read record; a
        // timeout returns -3 and stops the kernel.
        if (stateMachine.isAfter(EmvState.EMV_STATE_KNL_FINAL_SELECT) && !stateMachine.waitForState(EmvState.EMV_STATE_KNL_READ_RECORD, 5000)) {
            return finalResult(-3);
        }

        resSize[0] = tlvBuffer.length;
        SmartPosServices.getInstance().getEmv().getTLV(tlv, tlvBuffer, resSize);
        if (resSize[0] == 0) {
            return -86;
        }

        if (tlv.equals("90")) {
            tagSize++;
        }

        int length = resSize[0] - tagSize;
        if (length < 0) {
            return -3;
        }

        // The copy is cut to the caller's buffer, but the full value length is returned, so a
        // result above the buffer size shows truncation.
        System.arraycopy(tlvBuffer, tagSize, value, 0, Math.min(length, value.length));

        return length;
    }

    static void buildCandidates(boolean reselect, List<CandidateAIDInfo> aidList) {
        LOG.nest('+');

        for (CandidateAIDInfo aid : aidList) {
            // The name in 9F12 is used only with code table index 1; otherwise, or when that name
            // is absent, tag 50 supplies the label.
            byte[] label = aid.getCodeTableIndex_tag9F11() == 1 ? aid.getAppname_tag9F12() : null;

            if (label == null && (label = aid.getApplicationLabel_tag50()) == null) {
                // A candidate with no label is skipped; the scan goes on with the next one.
                continue;
            }

            boolean confirmationRequired = false;
            int priority = 0;

            if (aid.getAPI_tag87() != null) {
                // Bit 0x80 of the priority indicator asks for confirmation and the low nibble is
                // the priority, so 0x81 gives confirmation with priority 1.
                confirmationRequired = (((aid.getAPI_tag87()[0]) & 0x80) != 0);
                priority = aid.getAPI_tag87()[0] & 0x0F;
            }

            String appId = HexUtil.toHexString(aid.getDFName_tag84());
            for (AidEntry entry : LEMV.aidList) {
                // An exact entry needs an equal AID, while a partial entry matches any AID that
                // starts with it; one card AID can match several entries.
                if ((entry.exactMatch && entry.aid.equals(appId)) || (!entry.exactMatch && appId.startsWith(entry.aid))) {
                    candidates.add(new Candidate(entry, confirmationRequired, priority, label));
                }
            }
        }

        LOG.nest('-');
        // Moving to the candidates state ends the wait in getCandidateList, so this must run only
        // after the list is complete.
        stateMachine.setState(EmvState.EMV_STATE_KNL_GET_CANDIDATES);
    }

    static void collectCandidates() {
        int res;
        byte[] conftable = new byte[1];
        byte[] label = new byte[16];
        byte[] codeTableIndex = new byte[1];
        byte[] appId = new byte[16];

        // Runs only while no candidate exists, so a list already built by buildCandidates is kept
        // and a second call adds nothing.
        if (!candidates.isEmpty()) {
            return;
        }

        res = readTlv("9F11", codeTableIndex);
        if (res == 1 && codeTableIndex[0] == (byte) 0x01) {
            res = readTlv("9F12", label);
        } else {
            // the label comes from tag 50 unless code table index 1 is set
            res = 0;
        }

        if (res <= 0) {
            res = readTlv("50", label);
        }

        if (res <= 0) {
            return;
        }

        label = Arrays.copyOf(label, res);

        boolean confirmationRequired = false;
        int priority = 0;

        res = readTlv("87", conftable);
        if (res > 0) {
            confirmationRequired = (conftable[0] & 0x80) != 0;
            priority = conftable[0] & 0x0F;
        }

        // check if this AID is in the application list
        res = readTlv("84", appId);
        // Rejects a missing AID and one longer than 16 bytes, because readTlv reports the full
        // length even when it truncates.
        if (res <= 0 || res > 16) {
            return;
        }

        appId = Arrays.copyOf(appId, res);
        String sAppId = HexUtil.toHexString(appId);

        for (AidEntry aid : aidList) {
            // A partial entry matches when its AID appears anywhere in the card AID, unlike the
            // prefix test in buildCandidates.
            if ((aid.exactMatch && aid.aid.equals(sAppId)) || (!aid.exactMatch && sAppId.contains(aid.aid))) {
                candidates.add(new Candidate(aid, confirmationRequired, priority, label));
            }
        }
    }

    private static int finalResult(int errorCode) {
        // Only a failing code stops the kernel, and only while the kernel has not ended; the wait
        // is capped at 100 ms.
        if (errorCode < 0 && stateMachine.isBefore(EmvState.EMV_STATE_KNL_END_PROCESS)) {
            SmartPosServices.getInstance().getEmv().stopEMV();
            stateMachine.waitForState(EmvState.EMV_STATE_KNL_END_PROCESS, 100);
        }
        // A recorded error wins, so with -88 stored, finalResult(0) returns -88.
        return result.errorCode != 0 ? result.errorCode : errorCode;
    }

}
