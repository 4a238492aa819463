/*
 * Exposes a set of PP_ pinpad calls on top of a PinpadChannel that the constructor builds from the
 * pinpad library's direct-access and function-access objects. Two pieces of shared state gate most
 * calls. isOpen is set by PP_Open and cleared by PP_Close. currentCommand is empty when idle and
 * holds a command code while a Start call waits for its matching finishing call. Single-step
 * commands go through the channel in one synchronized call, while paired commands send with
 * sendText or sendFrame and collect the answer with receiveText, resetting currentCommand on both
 * success and failure. The PP_Abecs methods build a binary parameter buffer, run it through
 * PP_ExecBufferCmd, which unescapes the reply and reads its return code, and then look up
 * tag-length-value records in the stored response.
 */
package br.com.alvonia.ppcomp.impl;

import br.com.alvonia.ppcomp.IPPCompDSPCallbacks;
import br.com.alvonia.ppcomp.PPCompException;
import br.com.alvonia.ppcomp.enums.LANGUAGE;
import br.com.alvonia.ppcomp.exceptions.PPCompAlreadyOpenException;
import br.com.alvonia.ppcomp.exceptions.PPCompDataNotFoundException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvCallException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvModelException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvParamException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoCardException;
import br.com.alvonia.ppcomp.exceptions.PPCompNotOpenException;
import br.com.alvonia.ppcomp.exceptions.PPCompRspErrException;
import br.com.alvonia.ppcomp.impl.encryption.EncryptBufferCommand;
import br.com.alvonia.ppcomp.impl.encryption.EncryptBufferInput;
import br.com.talrezo.alvonia.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.AcessoFuncoesPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.GestaoBibliotecaPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.comum.util.PinpadCommand;
import br.com.talrezo.alvonia.bibliotecapinpad.comum.util.Utils;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;
import br.com.talrezo.gpos720.HexUtil;
import br.com.talrezo.gpos720.Info;
import br.com.talrezo.gpos720.TraceLogger;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class PPCompImpl {

	/**
	 * Set only after the OPEN exchange returns and cleared by PP_Close; most methods throw
	 * PPCompNotOpenException while it is false.
	 */
	private final AtomicBoolean isOpen = new AtomicBoolean();

	/**
	 * This same adapter object is handed to the pinpad library in the constructor, and
	 * PP_SetDspCallbacks later swaps the IPPCompDSPCallbacks held inside it rather than replacing
	 * the adapter.
	 */
	private final PinpadUiAdapter callbacks = new PinpadUiAdapter();

	protected static final TraceLogger log = new TraceLogger();

	/**
	 * Null when the pinpad library could not be found at construction, in which case PP_Open
	 * throws PPCompInvCallException and the object never becomes open.
	 */
	protected PinpadChannel session;
	protected AcessoDiretoPinpad directAccess;
	/**
	 * Empty when no paired command is pending; otherwise it holds the code of the command started
	 * by a PP_Start method, which only the matching finishing method accepts and which makes the
	 * methods that require an empty value refuse to run.
	 */
	private String currentCommand = "";

	protected PPCompImpl() {
		PinpadChannel pinpadChannel;
		try {
			// If a library lookup throws BibliotecaPinpadNaoEncontradaExcecao, the error is logged
			// and session is left null instead of the constructor failing.
			directAccess = GestaoBibliotecaPinpad.obtemInstanciaAcessoDiretoPinpad(callbacks);
			directAccess.HabilitaRetornoCancelado(true);
			final AcessoFuncoesPinpad functionAccess = GestaoBibliotecaPinpad.obtemInstanciaAcessoFuncoesPinpad();
			pinpadChannel = new PinpadChannel(directAccess, functionAccess);
		} catch (final BibliotecaPinpadNaoEncontradaExcecao e) {
			log.logError(e.toString());
			pinpadChannel = null;
		}
		session = pinpadChannel;
	}

	public synchronized void PP_Open() throws PPCompException {

		if (session == null) {
			throw new PPCompInvCallException();
		}

		if (isOpen.get()) {
			throw new PPCompAlreadyOpenException();
		}

		// isOpen is set only after this exchange returns, so a failing OPEN leaves the object
		// closed and PP_Open can be called again.
		session.transceiveWithData(PinpadCommand.OPEN.code, "");
		isOpen.set(true);

		// Clears any command left pending from an earlier session, so the first call after opening
		// is not refused.
		currentCommand = "";
	}

	public synchronized void PP_Close(final String invoiceInformation) throws PPCompException {

		// Closing is refused while a paired command is pending, and isOpen is cleared only when
		// the CLOSE exchange does not throw.
		if (session == null || !currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}
		session.transceiveWithData(PinpadCommand.CLOSE.code, invoiceInformation);

		isOpen.set(false);

	}

	/**
	 * Not synchronized, so it does not wait for the monitor held by a method blocked in
	 * receiveText and can reach the channel while that call is still waiting.
	 */
	public void PP_Abort() throws PPCompException {
		if (session == null) {
			throw new PPCompInvCallException();
		}
		session.abort();
	}

	public synchronized String PP_GetInfo(final String requestString) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		return session.transceiveWithData(PinpadCommand.GET_INFO.code, requestString);
	}

	public synchronized String PP_DefineWKPAN(final String keyLoadingInput) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		return session.transceiveWithData("DWK", keyLoadingInput);
	}

	public synchronized void PP_Display(final String displayMessage) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		session.transceiveWithData(PinpadCommand.DISPLAY_CMD.code, displayMessage);
	}

	public synchronized void PP_DisplayEx(final String displayMessage) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		session.transceiveWithData("DEX", displayMessage);
	}

	public synchronized void PP_StartGetKey() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}

		throw new PPCompInvModelException();
	}

	public synchronized int PP_GetKey() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}

		throw new PPCompInvModelException();
	}

	/**
	 * Starts a paired command by recording GET_PIN in currentCommand before sending, so PP_GetPIN
	 * must be called next to read the answer and return to idle.
	 */
	public synchronized void PP_StartGetPIN(final String dataInitializer) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		currentCommand = PinpadCommand.GET_PIN.code;
		session.sendText(currentCommand, dataInitializer);
	}

	public synchronized String PP_GetPIN() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals(PinpadCommand.GET_PIN.code)) {
			throw new PPCompInvCallException();
		}

		// Both the success and failure paths reset currentCommand, so a failed read does not leave
		// the object waiting for GET_PIN.
		try {
			final String response = session.receiveText();
			currentCommand = "";
			return response;
		} catch (final PPCompException e) {
			currentCommand = "";
			throw e;
		}
	}

	public synchronized void PP_StartCheckEvent(final String eventTable) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}
		// An event table equal to "1000" is refused with PPCompInvModelException before
		// currentCommand changes or anything is sent.
		if (eventTable.equals("1000")) {
			throw new PPCompInvModelException();
		}

		currentCommand = PinpadCommand.CHECK_EVENT.code;
		session.sendText(currentCommand, eventTable);
	}

	public synchronized String PP_CheckEvent() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals(PinpadCommand.CHECK_EVENT.code)) {
			throw new PPCompInvCallException();
		}

		try {
			final String response = session.receiveText();
			currentCommand = "";
			return response;
		} catch (final PPCompException e) {
			currentCommand = "";
			throw e;
		}
	}

	public synchronized String PP_EncryptBuffer(final String inputMessage) throws PPCompException {
		final String output;
		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}
		final EncryptBufferInput input = new EncryptBufferInput(inputMessage);
		// Modes 0 and 1 pass the caller's string to the pinpad unchanged. Every other mode is
		// rebuilt as a binary command, and its unstuffed, status-checked answer is parsed here.
		if (input.mode == 0 || input.mode == 1) {
			output = session.transceiveWithData(PinpadCommand.ENCRYPT_BUFFER.code, inputMessage);
		} else {
			final EncryptBufferCommand command = new EncryptBufferCommand(input.mode, input.keyIndex,
					input.dataLength, input.data);
			final byte[] frame = PinpadChannel.buildMessage(PinpadCommand.ENCRYPT_BUFFER_ABECS.code,
					new String(command.build(), StandardCharsets.ISO_8859_1), "");
			// Sent as a binary command, so the answer is unstuffed and its status checked.
			final AbecsOutput response = new AbecsOutput();
			// PP_ExecBufferCmd re-enters this object's monitor, which Java allows for the thread
			// already holding it, and its own idle check passes because currentCommand is still
			// empty.
			PP_ExecBufferCmd(frame, response);

			final String result = HexUtil.toHexString(response.data);
			// The hex reply is searched for the "804E" marker, the next four hex digits give a
			// byte count, and that many bytes follow as twice as many hex digits; for example
			// "804E0002ABCD" yields "ABCD".
			final int idx = result.indexOf("804E");
			if (idx >= 0) {
				command.result = result.substring(idx + 8, idx + 8
						+ Integer.parseInt(result.substring(idx + 4, idx + 8), 16) * 2);
			}
			// When the marker is absent, output is whatever command.result held after the command
			// was built.
			output = command.result;
		}
		return output;
	}

	public synchronized String PP_GetDUKPT(final String inputMessage) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		return session.transceiveWithData(PinpadCommand.GET_DUKPT.code, inputMessage);
	}

	public synchronized void PP_StartChipDirect(final String inputMessage) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		currentCommand = PinpadCommand.CHIP_DIRECT.code;
		session.sendText(currentCommand, inputMessage);
	}

	public synchronized String PP_ChipDirect() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals(PinpadCommand.CHIP_DIRECT.code)) {
			throw new PPCompInvCallException();
		}

		try {
			final String response = session.receiveText();
			currentCommand = "";
			return response;
		} catch (final PPCompNoCardException e) {
			runNativeLoop();
			currentCommand = "";
			throw e;
		} catch (final PPCompException e) {
			currentCommand = "";
			throw e;
		}
	}

	public synchronized void PP_StartRemoveCard(final String inputMessage) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		currentCommand = PinpadCommand.REMOVE_CARD.code;
		session.sendText(currentCommand, inputMessage);
	}

	public synchronized void PP_RemoveCard() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals(PinpadCommand.REMOVE_CARD.code)) {
			throw new PPCompInvCallException();
		}

		try {
			session.receiveText();
			currentCommand = "";
		} catch (final PPCompException e) {
			currentCommand = "";
			throw e;
		}
	}

	public synchronized void PP_StartGenericCmd(final String inputMessage) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		currentCommand = PinpadCommand.GENERIC_CMD.code;
		session.sendText(currentCommand, inputMessage);
	}

	public synchronized String PP_GenericCmd() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals(PinpadCommand.GENERIC_CMD.code)) {
			throw new PPCompInvCallException();
		}

		try {
			final String response = session.receiveText();
			currentCommand = "";
			return response;
		} catch (final PPCompException e) {
			currentCommand = "";
			throw e;
		}
	}

	public synchronized void PP_StartGetCard(final String inputMessage) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		currentCommand = PinpadCommand.GET_CARD.code;
		session.sendText(currentCommand, inputMessage);
	}

	public synchronized String PP_GetCard() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals(PinpadCommand.GET_CARD.code)) {
			throw new PPCompInvCallException();
		}

		try {
			final String response = session.receiveText();
			currentCommand = "";
			return response;
		} catch (final PPCompException e) {
			currentCommand = "";
			throw e;
		}
	}

	/**
	 * Restarts GET_CARD with empty data and leaves currentCommand set, so PP_GetCard must follow
	 * just as it does after PP_StartGetCard.
	 */
	public synchronized void PP_ResumeGetCard() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		currentCommand = PinpadCommand.GET_CARD.code;
		session.sendText(currentCommand, "");
	}

	public synchronized void PP_ChangeParameter(final String inputMessage) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		session.transceiveWithData(PinpadCommand.CHANGE_PARAMETER.code, inputMessage);
	}

	public synchronized void PP_StartGoOnChip(final String amount, final String issuerScripts,
			final String appsId) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		currentCommand = PinpadCommand.GO_ON_CHIP.code;
		// Each optional field is preceded by its length in three digits; for example issuerScripts
		// "ABCD" and an empty appsId give "004ABCD000".
		final String adds = String.format(Locale.getDefault(), "%03d%s%03d%s",
				issuerScripts.length(), issuerScripts,
				appsId.length(), appsId);
		final byte[] frame = PinpadChannel.buildMessage(currentCommand, amount, adds);
		session.sendFrame(frame);
	}

	public synchronized void PP_StartGoOnChip(final String inputMessage) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		currentCommand = PinpadCommand.GO_ON_CHIP.code;
		// This overload sends the command code joined directly to the caller's text as ISO-8859-1
		// bytes, so the caller supplies fields that are already formatted.
		session.sendFrame((currentCommand + inputMessage).getBytes(StandardCharsets.ISO_8859_1));
	}

	public synchronized String PP_GoOnChip() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals(PinpadCommand.GO_ON_CHIP.code)) {
			throw new PPCompInvCallException();
		}

		try {
			final String response = session.receiveText();
			currentCommand = "";
			return response;
		} catch (final PPCompException e) {
			currentCommand = "";
			throw e;
		}
	}

	public synchronized String PP_FinishChip(final String result) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		// The result text is appended straight to the command code and exchanged in one transceive
		// call.
		return session.transceive(PinpadCommand.FINISH_CHIP.code + result);
	}

	public synchronized String PP_FinishChip(final String result, final String complementingData)
			throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		// The complementing data gets a three-digit length prefix, so "12345" is sent as
		// "00512345".
		final String prefix = String.format(Locale.getDefault(), "%03d", complementingData.length());
		return session.transceiveFields(PinpadCommand.FINISH_CHIP.code, result,
				prefix + complementingData);
	}

	/**
	 * Table loading is three separate one-step exchanges; the class keeps no state between
	 * TableLoadInit, TableLoadRec and TableLoadEnd, so the caller is responsible for calling them
	 * in order.
	 */
	public synchronized void PP_TableLoadInit(final String initializerData) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		session.transceiveWithData(PinpadCommand.TABLE_LOAD_INIT.code, initializerData);
	}

	public synchronized void PP_TableLoadRec(final String tableRecord) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		session.transceiveWithData(PinpadCommand.TABLE_LOAD_REC.code, tableRecord);
	}

	public synchronized void PP_TableLoadEnd() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		session.transceiveWithData(PinpadCommand.TABLE_LOAD_END.code, "");
	}

	public synchronized String PP_GetTimeStamp(final String idx) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		if (!currentCommand.equals("")) {
			throw new PPCompInvCallException();
		}

		return session.transceiveWithData(PinpadCommand.GET_TIME_STAMP.code, idx);
	}

	public synchronized void PP_SelectLanguage(final LANGUAGE lang) {
		PPCompNative.selectLanguage(lang.getValue());
	}

	public void PP_SetDspCallbacks(final IPPCompDSPCallbacks cbacks) throws PPCompException {
		// A null argument is refused with PPCompInvParamException, and the callbacks already in
		// place are kept.
		if (cbacks != null) {
			callbacks.callbacks = cbacks;
		} else {
			throw new PPCompInvParamException();
		}
	}

	public String PP_GetVersion() {
		return Info.getInfo(0x8009);
	}

	public synchronized void PP_SetGPinTout(final int timeout) throws PPCompException {
		PPCompNative.setPinTimeout(timeout);
	}

	public synchronized String PP_GetCtlsVersion() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}

		return PPCompNative.getCTLSVersion();
	}

	public synchronized String PP_GetParameter(final String inputMessage) throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}
		final String response = PPCompNative.getParameter(inputMessage);
		// The first four characters are a decimal status code passed to PPCompException.set, and
		// the rest is returned, so "0000ABC" gives code 0 and "ABC".
		final int code = Integer.parseInt(response.substring(0, 4));
		PPCompException.set(code);
		return response.substring(4);
	}

	/**
	 * Called from PP_ChipDirect when no card is found.
	 */
	private synchronized void runNativeLoop() {
		PPCompNative.runLoop();
	}

	/**
	 * State of the Abecs command being built: PP_AbecsStartCmd resets it, PP_AbecsSetParam appends
	 * to abecsBuffer, PP_AbecsExec sends it and stores the stripped response, and the two lookup
	 * methods read that response only while abecsResponseReady is true.
	 */
	private String abecsCmdId = "";
	private byte[] abecsBuffer;
	private byte[] abecsResponse;
	private int abecsResponseLen = 0;
	private int abecsWriteOffset = 0;
	private boolean abecsResponseReady = false;

	public synchronized int PP_AbecsStartCmd(final String psCmdId) throws PPCompException {
		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}

		if (!currentCommand.isEmpty()) {
			throw new PPCompInvCallException();
		}

		// A fresh 1024-byte buffer is allocated for each command and abecsResponseReady is
		// cleared, so the response of the previous command can no longer be read.
		abecsBuffer = new byte[1024];
		abecsWriteOffset = 0;
		abecsResponseLen = 0;
		abecsCmdId = psCmdId;
		abecsResponseReady = false;

		return 0;
	}

	public synchronized int PP_AbecsSetParam(final int iCmdParId, final int iLen, final byte[] psVal)
			throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}

		// Refused until PP_AbecsStartCmd has stored a non-empty command id.
		if (!currentCommand.isEmpty() || abecsCmdId.isEmpty()) {
			throw new PPCompInvCallException();
		}

		// Each parameter is appended as id and length, both 2 bytes big-endian, then the first
		// iLen bytes of the value. For example, id 0x0102 with length 3 adds 01 02 00 03 followed
		// by the 3 bytes.
		abecsBuffer[abecsWriteOffset++] = (byte) (iCmdParId / 256);
		abecsBuffer[abecsWriteOffset++] = (byte) iCmdParId;
		abecsBuffer[abecsWriteOffset++] = (byte) (iLen / 256);
		abecsBuffer[abecsWriteOffset++] = (byte) iLen;
		// psVal must hold at least iLen bytes, and all parameters with their 4-byte headers must
		// fit in the 1024-byte buffer.
		for (int i = 0; i < iLen; i++) {
			abecsBuffer[abecsWriteOffset++] = psVal[i];
		}
		return 0;
	}

	public synchronized int PP_AbecsExec() throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}

		if (!currentCommand.isEmpty()) {
			throw new PPCompInvCallException();
		}

		if ((abecsWriteOffset > 1024) || abecsCmdId.isEmpty()) {
			throw new PPCompInvCallException();
		}

		// The three-character length comes from Utils.convertLongToAsc and is left out when no
		// parameter was set, so in that case the frame is only the command id.
		String lengthSuffix = "";
		if (abecsWriteOffset > 0) {
			lengthSuffix = Utils.convertLongToAsc(abecsWriteOffset, 3);
		}

		final String header = abecsCmdId + lengthSuffix;
		// For example, a three-character id with 10 parameter bytes gives a six-character header
		// followed by those 10 bytes, 16 bytes in all.
		final byte[] buffer = new byte[abecsWriteOffset + header.toCharArray().length];

		int idx = 0;
		for (int i = 0; i < header.toCharArray().length; i++) {
			// Each header char is cast to a byte, keeping only its low 8 bits.
			buffer[idx++] = (byte) header.toCharArray()[i];
		}

		for (int j = 0; j < abecsWriteOffset; j++) {
			buffer[idx++] = abecsBuffer[j];
		}
		final AbecsOutput out = new AbecsOutput();
		this.PP_ExecBufferCmd(buffer, out);
		// skip the 9-byte response header
		if (out.len >= 9) {
			out.len -= 9;
			final byte[] body = new byte[out.len];
			System.arraycopy(out.data, 9, body, 0, out.len);
			out.data = body;
		}

		// The stored response is the body alone; a 25-byte decoded reply becomes the 16 bytes from
		// offset 9, while a reply under 9 bytes is stored unchanged.
		abecsResponse = out.data;
		abecsResponseLen = out.len;
		abecsResponseReady = true;
		// Returns the code that PP_ExecBufferCmd read from the reply.
		return out.returnCode;
	}

	public synchronized int PP_AbecsLookResp(final int index, final AbecsLookRespOutput out)
			throws PPCompException {

		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}

		if (!currentCommand.isEmpty()) {
			throw new PPCompInvCallException();
		}

		if (!abecsResponseReady) {
			throw new PPCompInvCallException();
		}

		// Walks the stored records, each a 2-byte big-endian tag and 2-byte length followed by
		// that many value bytes, counting index down to zero; for records 00 01 00 02 AA BB then
		// 00 05 00 01 CC, index 1 skips six bytes and returns tag 5 with value CC.
		int offset = 0;
		int len = abecsResponseLen;
		final byte[] response = abecsResponse;
		int recordLength;
		int iBytes;
		int tag;
		int remaining = index;

		while (true) {
			// Running out of bytes means the index is past the last record, while 1 to 3 leftover
			// bytes mean the response is malformed.
			if (len == 0) {
				throw new PPCompDataNotFoundException();
			}
			if (len < 4) {
				throw new PPCompRspErrException();
			}
			tag = ((response[offset] & 0xff) * 256) + (response[1 + offset] & 0xff);
			recordLength = ((response[2 + offset] & 0xff) * 256) + (response[3 + offset] & 0xff);
			len -= 4;
			offset += 4;
			// recordLength is checked against the bytes left after the header, so the copy below
			// never reads past abecsResponseLen.
			if (recordLength > len) {
				throw new PPCompRspErrException();
			}
			if (remaining == 0) {
				iBytes = recordLength;
				break;
			}
			remaining--;
			len -= recordLength;
			offset += recordLength;
		}

		final byte[] value = new byte[iBytes];

		System.arraycopy(response, offset, value, 0, iBytes);

		out.data = value;
		out.len = iBytes;
		out.tag = tag;

		return 0;
	}

	public synchronized int PP_AbecsGetResp(final int wTag, final AbecsOutput out)
			throws PPCompException {
		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}

		if (!currentCommand.isEmpty()) {
			throw new PPCompInvCallException();
		}

		if (!abecsResponseReady) {
			throw new PPCompInvCallException();
		}

		// Uses the same walk as PP_AbecsLookResp but stops at the first record whose tag equals
		// wTag; only data and len are written to out, not the tag.
		int offset = 0;
		int len = abecsResponseLen;
		final byte[] response = abecsResponse;
		int recordLength;
		int iBytes;
		// Reset before searching, so returnCode is 0 whether the lookup succeeds or throws.
		out.returnCode = 0;

		while (true) {
			if (len == 0) {
				throw new PPCompDataNotFoundException();
			}
			if (len < 4) {
				throw new PPCompRspErrException();
			}
			final int tag = ((response[offset] & 0xff) * 256) + (response[1 + offset] & 0xff);
			recordLength = ((response[2 + offset] & 0xff) * 256) + (response[3 + offset] & 0xff);
			len -= 4;
			offset += 4;
			if (recordLength > len) {
				throw new PPCompRspErrException();
			}
			if (tag == wTag) {
				iBytes = recordLength;
				break;
			}
			len -= recordLength;
			offset += recordLength;
		}

		final byte[] value = new byte[iBytes];

		System.arraycopy(response, offset, value, 0, iBytes);

		out.data = value;
		out.len = iBytes;

		return 0;
	}

	public synchronized int PP_ExecBufferCmd(final byte[] buffer, final AbecsOutput out)
			throws PPCompException {
		if (!isOpen.get()) {
			throw new PPCompNotOpenException();
		}

		if (!currentCommand.isEmpty()) {
			throw new PPCompInvCallException();
		}

		// The reply is read into a fixed 1024-byte array, and the frame sent is the caller's
		// buffer wrapped by PinpadChannel.wrapFrame.
		final byte[] response = new byte[1024];
		final byte[] decoded;
		int responseLength;

		responseLength = session.exchange(PinpadChannel.wrapFrame(buffer), response);
		// Replies shorter than 10 bytes are not decoded.
		if (responseLength >= 10) {
			decoded = new byte[responseLength - 4];

			int p = 1;
			// The payload runs from response[1] to response[responseLength - 4], so the first byte
			// and the last three are dropped. For example, a length of 12 reads response[1]..[8].
			// An escape byte in the last payload position is copied as is, because no byte follows
			// it inside the range.
			int i = 0;

			// 0x13 escapes the next byte, which is stored shifted by 0x20
			while (p <= responseLength - 4) {
				if ((response[p] == 19) && (p + 1 <= responseLength - 4)) {
					// For example the pair 13 33 decodes to a single 0x13 byte.
					final byte b = (byte) (response[p + 1] - 32);
					p++;
					decoded[i++] = b;
				} else {
					decoded[i++] = response[p];
				}
				p++;
			}

			out.len = i;
			out.data = decoded;
			// The decoded bytes are copied back over response so the return code below is read
			// from unescaped data. When responseLength is under 10 this copy is skipped and
			// out.len keeps the value the caller passed in.
			System.arraycopy(decoded, 0, response, 0, out.len);
		}
		// Bytes 3 to 5 of the decoded reply are three ASCII digits holding the return code; "011"
		// gives 11, which is stored in out, passed to PPCompException.set and returned.
		if (out.len >= 6) {
			final byte[] codeBytes = Arrays.copyOfRange(response, 3, 6);
			out.returnCode = Integer.parseInt(new String(codeBytes, StandardCharsets.ISO_8859_1));
			PPCompException.set(out.returnCode);
			return out.returnCode;
		}
		// A reply too short to hold the code is reported as PPCompRspErrException.
		throw new PPCompRspErrException();
	}
}
