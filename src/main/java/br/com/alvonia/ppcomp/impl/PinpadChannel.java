package br.com.alvonia.ppcomp.impl;

import br.com.alvonia.ppcomp.PPCompException;
import br.com.alvonia.ppcomp.exceptions.PPCompIntErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvParamException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoFuncException;
import br.com.talrezo.alvonia.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.AcessoFuncoesPinpad;
import br.com.talrezo.gpos720.TraceLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Low-level transmission channel to the pin-pad.
 *
 * <p>Handles the message framing (header / length / content), the byte
 * stuffing and the CRC-16/CCITT trailer.</p>
 */
public class PinpadChannel {

    // === Constants ==========================================================

    // Logger.
    private static final TraceLogger logger = new TraceLogger (PinpadChannel.class.getSimpleName());

    // CRC-16/CCITT polynomial.
    private static final int CRC_POLYNOMIAL = 0x1021;

    // Receive timeout passed to recebeResposta.
    private static final long RECEIVE_POLL_INTERVAL_MS = 10L;

    // --- ASCII control characters used in framing -----------------------------
    // Each frame is SYN + payload + ETB + CRC-16. Three of the possible payload
    // bytes (XON, SYN, ETB) collide with these controls and must be byte-stuffed so
    // a 0x13/0x16/0x17 appearing as data is not mistaken for transport framing.
    private static final int ASCII_EOT = 0x04;
    private static final int ASCII_ACK = 0x06;
    private static final int ASCII_XON = 0x13;
    private static final int ASCII_SYN = 0x16;   // start of frame
    private static final int ASCII_ETB = 0x17;   // end of frame / payload terminator
    private static final int STUFF_PREFIX = 0x13;   // byte-stuffing escape (to receiver)
    private static final int STUFF_OFFSET = 0x20;   // offset added to a stuffed byte

    // --- Error codes reported via PPCompException.set(...) --------------------
    private static final int ERR_RESPONSE = 0x21;   // header / length validation
    private static final int ERR_SEND_FAILED = 0x1F;   // link-layer send failure

    // Three-digit content length.
    private static final String LEN_FORMAT = "%03d";

    // CRC-16 length in bytes.
    private static final int CRC_LENGTH = 2;

    // Single-byte read (status byte).
    private static final int CONTROL_BYTE_LENGTH = 1;

    // === Fields =============================================================
    // --- Pin-pad bridges -----------------------------------------------------
    private final AcessoDiretoPinpad directAccess;
    private final AcessoFuncoesPinpad functions;   // abort callback (nullable)

    // --- Flags (cross-method connection state) -------------------------------
    final AtomicBoolean busy = new AtomicBoolean ();   // a command is waiting for a response
    final AtomicBoolean abortRequested = new AtomicBoolean ();   // abort requested while busy
    final AtomicBoolean aborted = new AtomicBoolean ();   // last receive was aborted
    final AtomicBoolean awaitingAck = new AtomicBoolean ();

    // ========================================================================

    /**
     * Creates a channel over the given pin-pad bridges.
     */
    PinpadChannel(AcessoDiretoPinpad directAccess, AcessoFuncoesPinpad functions) {
        this.directAccess = directAccess;
        this.functions = functions;
    }

    // ------------------------------------------------------------------------
    //  Checksum
    // ------------------------------------------------------------------------

    /**
     * Compute the CRC-16/CCITT (XMODEM variant) of a payload: init {@code 0x0000},
     * polynomial {@code 0x1021}, no reflection, no final XOR, high byte first.
     *
     * @param data payload the CRC is computed over
     * @return the 2-byte CRC, high byte first
     */
    private static byte[] crc16(byte[] data) {
        int crc = 0x0000;
        for (byte b : data) {
            // The byte is sign-extended, so for values 0x80 and above the bits above 15 are set;
            // only bit 15 of crc ^ ch is tested, so this does not change the result.
            int ch = (b << 8);
            for (int i = 0; i < 8; i++) {
                int mask = crc ^ ch;
                int poly = (mask & 0x8000) != 0 ? CRC_POLYNOMIAL : 0;
                // Masking keeps the register at 16 bits after the shift; without it the high bits
                // would pile up and corrupt the returned bytes.
                crc = ((crc << 1) ^ poly) & 0xFFFF;
                ch = (ch << 1);
            }
        }
        // High byte first, matching the order the CRC is written after ETB on the wire.
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    // ------------------------------------------------------------------------
    //  Message building
    // ------------------------------------------------------------------------

    /**
     * Build a message: header, content length, content, and trailing text.
     *
     * @param header       message header.
     * @param content      message content (may be {@code null} / empty).
     * @param trailer      text appended after the content.
     * @return the message bytes.
     */
    static byte[] buildMessage(String header, String content, String trailer) {
        // No content — only the header is sent.
        if (content == null || content.isEmpty()) {
            // With no content, neither the length field nor the trailing text is added, even when
            // trailer is not empty.
            return header.getBytes(StandardCharsets.ISO_8859_1);
        }

        // Three-digit content length followed by content and trailing text.
        String length = String.format(Locale.getDefault(), LEN_FORMAT, content.length());
        // ISO-8859-1 maps each char below 256 to one byte, so the three-digit length equals the
        // byte count of the content.
        return (header + length + content + trailer)
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    // ------------------------------------------------------------------------
    //  Receive-side helpers
    // ------------------------------------------------------------------------

    /**
     * Split a decoded response into its command and data parts and return the
     * three-digit code that follows the command.
     */
    private static int parseHeader(String response, StringBuilder header, StringBuilder content) {
        // A valid response carries at least the command and the three-digit code.
        if (response.length() < 6) {
            return ERR_RESPONSE;
        }

        // Data after the nine-character prefix.
        if (response.length() > 9) {
            content.append(response.substring(9));
        }

        header.append(response.substring(0, 3));
        // Throws NumberFormatException when characters 3 to 5 are not digits.
        return Integer.parseInt(response.substring(3, 6));
    }

    // ------------------------------------------------------------------------
    //  Link-layer helpers
    // ------------------------------------------------------------------------

    /**
     * Frame a raw payload for the wire.
     *
     * @param payload raw payload (no framing controls).
     * @return the framed bytes.
     */
    static byte[] wrapFrame(byte[] payload) {
        ByteArrayOutputStream output = new ByteArrayOutputStream ();
        // The CRC covers the unstuffed payload plus the ETB terminator, not the SYN or the escape
        // bytes, so it is computed before stuffing.
        ByteBuffer crcInput = ByteBuffer.allocate (payload.length + 1);
        crcInput.put (payload);
        crcInput.put ((byte) ASCII_ETB);
        byte[] crc = crc16(crcInput.array ());

        try {
            // --- Frame start (SYN) -------------------------------------------
            output.write (ASCII_SYN);

            // --- Payload -----------------------------------------------------
            // XON, SYN and ETB inside the payload are escaped so they cannot be
            // mistaken for framing controls.
            for (byte b : payload) {
                // Bytes are sign-extended here, so values 0x80 and above become negative and
                // always fall to the default branch unchanged.
                int c = b;
                switch (c) {
                    case ASCII_XON:
                    case ASCII_SYN:
                    case ASCII_ETB:
                        output.write (STUFF_PREFIX);
                        // Example: a data byte 0x16 goes out as 0x13 0x36, and 0x13 goes out as
                        // 0x13 0x33; the receiver subtracts 0x20 after the escape.
                        output.write (c + STUFF_OFFSET);
                        break;
                    default:
                        output.write (c);
                }
            }

            // --- Payload terminator ------------------------------------------
            output.write (ASCII_ETB);

            // --- CRC-16 ------------------------------------------------------
            output.write (crc);
        } catch (IOException e) {
            logger.logError(e.toString());
        }

        return output.toByteArray ();
    }

    /**
     * Extract the response payload string from a received frame (strips the leading
     * byte and the trailing terminator + CRC-16). Reports an error through
     * {@link PPCompException} when the frame is shorter than ten bytes.
     */
    private static String extractPayload(byte[] frame, int readLength) throws PPCompException {

        // One leading byte, a terminator and two CRC bytes, plus the six header characters parsed
        // later, fit in ten bytes.
        final int MIN_FRAME_LENGTH = 10;
        if (readLength < MIN_FRAME_LENGTH) {
            PPCompException.set(ERR_RESPONSE);
        }

        // Strip the leading byte and the trailing terminator + CRC-16 (3 bytes).
        final int START = 1;
        // Example: readLength 15 gives END 12, so characters 1 to 11 are returned.
        final int END = readLength - (1 + CRC_LENGTH);
        // ISO-8859-1 decodes each byte to one character, so the indexes match the bytes received.
        return new String(frame, StandardCharsets.ISO_8859_1).substring(START, END);
    }

    // ============ Transport: sending ========================================

    /**
     * Mark the channel busy as the start of a new request, waiting while another
     * transaction is in progress.
     */
    private synchronized void acquire() {
        // Busy-waits in 5 ms steps; an interrupt is only logged and the wait goes on. Synchronized,
        // so two requests cannot both see the channel free and take it.
        while (busy.get ()) {
            try {
                Thread.sleep (5L);
            } catch (InterruptedException e) {
                logger.logError(e.toString());
            }
        }
        // awaitingAck is raised before busy so that the flag is already set when the channel is
        // seen as taken.
        awaitingAck.set (true);
        busy.set (true);
    }

    /**
     * Mark as free and clear any residual interruption state.
     */
    private void release() {
        busy.set (false);
        // aborted is cleared with busy so that an abort applies only to the transaction it
        // interrupted.
        aborted.set (false);
    }

    /**
     * Send raw data directly to the pin-pad.
     */
    private int sendRaw(byte[] buffer) throws PPCompException {
        if (directAccess == null) {
            // Called with the channel taken: it is freed so that later requests do not wait forever.
            release();
            throw new PPCompNoFuncException();
        }

        if (buffer == null) {
            throw new PPCompInvParamException();
        }

        return directAccess.enviaComando(buffer, buffer.length);
    }

    /**
     * Receive raw data directly from the pin-pad.
     */
    private int receiveRaw(byte[] buffer) throws PPCompException {
        if (directAccess == null) {
            throw new PPCompNoFuncException();
        }
        if (buffer == null) {
            throw new PPCompInvParamException();
        }

        // --- Abort check --------------------------------------------------

        if (abortRequested.get ()) {
            if(!busy.get ()){
                // No command is pending: clear the stale request.
                abortRequested.set (false);
            } else {
                if (functions != null) {
                    // Without an abort callback the request cannot be honoured, and the receive
                    // fails with an internal error instead.
                    functions.abort ();
                    aborted.set (true);
                    abortRequested.set (false);
                }
                else {
                    // The request and the channel are freed, so that the next command runs.
                    abortRequested.set (false);
                    release();
                    throw new PPCompIntErrException();
                }
            }
        }

        return directAccess.recebeResposta(buffer, RECEIVE_POLL_INTERVAL_MS);
    }

    /**
     * Exchange one framed request with the pin-pad: send {@code framed}, then poll
     * until a response other than a single ACK/EOT byte or a timeout arrives, and
     * return its length in {@code buffer}.
     *
     * @param framed pre-framed request bytes ({@link #wrapFrame}).
     * @param buffer pre-allocated receive buffer.
     * @return the number of bytes received in {@code buffer}.
     */
    final int exchange(byte[] framed, byte[] buffer) throws PPCompException {
        int result;

        acquire ();

        // --- Send -----------------------------------------------------------
        if (sendRaw(framed) < 0) {
            // Send failed: free the channel.
            release();
            // release() runs first so that the channel is not left busy if set() throws.
            PPCompException.set (ERR_SEND_FAILED);
        }

        // --- Poll until a response arrives ----------------------------------
        do {
            result = receiveRaw(buffer);

            // A one-byte ACK or EOT is a link acknowledgement, not the response; turning it into 0
            // keeps the loop polling.
            if (result == CONTROL_BYTE_LENGTH) {
                if (buffer[0] == ASCII_ACK) {
                    awaitingAck.set (false);
                    result = 0;
                } else if (buffer[0] == ASCII_EOT) {
                    result = 0;
                }
            }
        } while (result == 0);

        // Reached on both success and receive error, so the channel is freed before set() can
        // throw.
        release();

        // Negative means a receive error.
        if (result < 0) {
            PPCompException.set(ERR_RESPONSE);
        }

        return result;
    }

    // ============ Transport + envelope ======================================

    /**
     * Frame a payload, send it to the pin-pad and pause briefly; the response is
     * read separately by {@link #receiveText()}.
     *
     * @param payload payload to frame and send.
     * @throws PPCompException on transport error.
     */
    final void sendFrame(byte[] payload) throws PPCompException {
        acquire ();

        // Unlike exchange(), this method frames the payload itself; the channel stays busy until
        // receiveText() releases it.
        int txResult = sendRaw(wrapFrame(payload));

        if (txResult < 0) {
            release();
            PPCompException.set (ERR_SEND_FAILED);
        }

        // Pause after sending the command, with no status check — the response
        // is obtained separately by receiveText().
        try {
            // The 20 ms pause comes before any receive; the response is read only when
            // receiveText() is called.
            Thread.sleep (20L);
        } catch (InterruptedException e) {
            logger.logError(e.toString());
        }
    }

    /**
     * Build a command message and send it to the pin-pad.
     */
    final void sendText(String cmd, String data) throws PPCompException {
        sendFrame(buildMessage(cmd, data, ""));
    }

    /**
     * Receive the pending response from the pin-pad.
     */
    final String receiveText() throws PPCompException {
        // A 1024-byte buffer caps one response frame; the same ACK/EOT polling as exchange()
        // follows.
        byte[] recv = new byte[1024];
        int read;
        do {
            read = receiveRaw(recv);

            if (read == CONTROL_BYTE_LENGTH) {
                if (recv[0] == ASCII_ACK) {
                    awaitingAck.set (false);
                    read = 0;
                } else if (recv[0] == ASCII_EOT) {
                    read = 0;
                }
            }
        } while (read == 0);

        release();

        if (read < 0) {
            PPCompException.set(ERR_RESPONSE);
        }

        String resp = extractPayload(recv, read);
        StringBuilder hdr = new StringBuilder();
        StringBuilder content = new StringBuilder();
        int status = parseHeader(resp, hdr, content);
        // The three-digit response code is passed as the error code, so a non-success code throws
        // here before the content is returned.
        PPCompException.set(status);        // fails when the response code is not success

        return (content.toString());
    }

    /**
     * Send one payload to the pin-pad and return the decoded response payload.
     */
    private String transceiveText(byte[] payload) throws PPCompException {
        byte[] recv = new byte[1024];

        // exchange() performs the polling / abortable receive handshake.
        int read = exchange (wrapFrame (payload), recv);

        String resp = extractPayload(recv, read);
        StringBuilder header = new StringBuilder();
        StringBuilder content = new StringBuilder();
        int status = parseHeader(resp, header, content);
        // The response code from parseHeader decides whether this call throws; the content is
        // returned only on success.
        PPCompException.set(status);   // fails when the response code is not success

        return (content.toString());
    }

    /**
     * Send an already-formatted command and receive the response. Performs the
     * framing and CRC-16 automatically.
     *
     * @param command command (ASCII string).
     * @return the data-field response.
     */
    public final String transceive(String command) throws PPCompException {
        return transceiveText (command.getBytes (StandardCharsets.ISO_8859_1));
    }

    /**
     * Compose a command from its parts and transceive it.
     *
     * @param header  command header.
     * @param content message content.
     * @param trailer text appended after the content.
     * @return the data-field response.
     */
    final String transceiveFields(String header, String content, String trailer) throws PPCompException {
        return (transceiveText (
                buildMessage (header, content, trailer)));
    }

    /**
     * Ask for the command that waits for its response to end: the next receive aborts it.
     */
    final void abort() {
        abortRequested.set (true);
    }

    /**
     * Send a raw, already formatted command and return the whole response (command, status and
     * data); a status other than success throws.
     */
    public final String sendCommand(String command) throws PPCompException {
        byte[] recv = new byte[1024];
        String resp = extractPayload(recv, exchange(wrapFrame(command.getBytes(StandardCharsets.ISO_8859_1)), recv));
        PPCompException.set(parseHeader(resp, new StringBuilder(), new StringBuilder()));
        return resp;
    }

    /**
     * Shortcut for sending plain text.
     *
     * @param command command.
     * @param content message content.
     * @return the data-field response.
     */
    final String transceiveWithData(String command, String content) throws PPCompException {
        return transceiveFields (command, content, "");
    }
}
