/*
 * Drives PinpadChannel against ScriptedPinpad, a fake that plays both the direct side (send and
 * receive) and the functions side (abort), so no device is needed. Each receive pops the next
 * scripted unit, whether ACK, EOT, NAK or a whole frame, and each send is recorded for comparison
 * with wrapFrame. The tests pin down frame layout, message building, skipping the ACK before a
 * response, and mapping a status to its exception. They also cover how abort ends a pending
 * receive with and without a functions side.
 */
package br.com.alvonia.ppcomp.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import br.com.alvonia.ppcomp.exceptions.PPCompCancelException;
import br.com.alvonia.ppcomp.exceptions.PPCompIntErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompRspErrException;
import br.com.talrezo.alvonia.bibliotecapinpad.AcessoDiretoPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.AcessoFuncoesPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.TecladoPINVirtual;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** PinpadChannel's framing, byte stuffing, CRC and response rules, against a scripted pinpad. */
public class PinpadChannelTest {

    /** Answers each receive with the next scripted unit; records what was sent and aborts. */
    static class ScriptedPinpad implements AcessoDiretoPinpad, AcessoFuncoesPinpad {
        /**
         * Each array passed to enviaComando, kept for comparing with the expected frame.
         */
        final List<byte[]> sent = new ArrayList<>();
        final ArrayDeque<byte[]> answers = new ArrayDeque<>();
        boolean aborted;

        @Override public void HabilitaRetornoCancelado(boolean habilita) { }

        @Override public int enviaComando(byte[] comando, int tamanho) {
            sent.add(comando);
            return tamanho;
        }

        @Override public int recebeResposta(byte[] resposta, long timeout) {
            // Returns 0 bytes once the script is used up.
            byte[] next = answers.poll();
            if (next == null) {
                return 0;
            }
            // One unit per receive, so an ACK and the following frame reach the channel as
            // separate reads.
            System.arraycopy(next, 0, resposta, 0, next.length);
            return next.length;
        }

        @Override public void InformaTecladoPINVirtual(TecladoPINVirtual teclado) { }

        @Override public void abort() {
            aborted = true;
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * ACK is queued before a response frame. EOT is queued after an abort, before the pinpad's
     * final answer.
     */
    private static final byte[] ACK = {0x06};
    private static final byte[] EOT = {0x04};

    @Test
    public void framesWithSynEtbAndCrcOverTheUnstuffedPayload() {
        // A frame is SYN 16h, the payload, ETB 17h and a two-byte CRC, e.g. OPN gives 16 4F504E 17
        // A8A9. In the second case 13h, 16h and 17h go out as 1333, 1336 and 1337, while the CRC
        // still covers the five raw bytes.
        assertArrayEquals(hex("164f504e17a8a9"), PinpadChannel.wrapFrame("OPN".getBytes(StandardCharsets.ISO_8859_1)));
        // XON, SYN and ETB in the data go out escaped as 13h followed by the byte plus 20h
        assertArrayEquals(hex("16411333133613374217368d"), PinpadChannel.wrapFrame(hex("4113161742")));
    }

    @Test
    public void buildsHeaderLengthAndContentOrTheHeaderAlone() {
        // The message is the code, the input's length in three digits, then the input: GIN with
        // "00" gives GIN, 002, 00. With an empty input only the code is sent and the content is
        // dropped, as OPN with XYZ shows.
        assertEquals("GIN00200", new String(PinpadChannel.buildMessage("GIN", "00", ""), StandardCharsets.ISO_8859_1));
        assertEquals("OPN", new String(PinpadChannel.buildMessage("OPN", "", "XYZ"), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void transceiveSkipsTheAckAndReturnsTheResponseData() throws Exception {
        ScriptedPinpad pinpad = new ScriptedPinpad();
        pinpad.answers.add(ACK);
        pinpad.answers.add(hex("1647494e303030303035414243444517708b"));   // GIN000005ABCDE
        PinpadChannel channel = new PinpadChannel(pinpad, pinpad);

        // The response is the code, status 000, length 005 and the data ABCDE. transceiveWithData
        // returns only the data, having read past the ACK first.
        assertEquals("ABCDE", channel.transceiveWithData("GIN", "00"));
        // The request went out as the wrapped GIN00200 message.
        assertArrayEquals(PinpadChannel.wrapFrame("GIN00200".getBytes(StandardCharsets.ISO_8859_1)), pinpad.sent.get(0));
        // bytes from 80h on are one character each
        pinpad.answers.add(PinpadChannel.wrapFrame("GIN000002\u00c3\u00a9".getBytes(StandardCharsets.ISO_8859_1)));
        // No ACK was queued this time and the frame alone is accepted. The bytes C3h and A9h come
        // back as two chars, not one decoded character.
        assertEquals("\u00c3\u00a9", channel.transceiveWithData("GIN", "00"));
    }

    @Test
    public void aResponseStatusThrowsItsExceptionAndAShortAnswerIsAResponseError() throws Exception {
        ScriptedPinpad pinpad = new ScriptedPinpad();
        PinpadChannel channel = new PinpadChannel(pinpad, pinpad);
        pinpad.answers.add(ACK);
        // Status 013 maps to a cancel, the same mapping PPCompException.set gives for 13.
        pinpad.answers.add(hex("1647504e303133178690"));   // GPN013
        channel.sendText("GPN", "X");
        assertThrows(PPCompCancelException.class, channel::receiveText);

        // With the queue empty, the NAK is the first unit transceive reads where it expects an ACK
        // and a frame.
        pinpad.answers.add(new byte[] {0x15});   // NAK instead of a frame
        assertThrows(PPCompRspErrException.class, () -> channel.transceive("OPN"));
    }

    @Test
    public void abortWhileWaitingAsksThePinpadToStopAndEndsWithItsAnswer() throws Exception {
        ScriptedPinpad pinpad = new ScriptedPinpad();
        PinpadChannel channel = new PinpadChannel(pinpad, pinpad);
        pinpad.answers.add(ACK);
        channel.sendText("GPN", "X");
        // Abort comes between send and receive. receiveText then reads the EOT and the pinpad's
        // GPN013, so status 013 surfaces as a cancel.
        channel.abort();
        pinpad.answers.add(EOT);
        pinpad.answers.add(hex("1647504e303133178690"));   // GPN013
        assertThrows(PPCompCancelException.class, channel::receiveText);
        // The channel passed the abort on to the functions side.
        assertTrue(pinpad.aborted);
    }

    /**
     * The timeout turns a receive that never ends into a test failure.
     */
    @Test(timeout = 10000)
    public void abortWithNoCallbackFailsTheReceiveAndFreesTheChannel() throws Exception {
        ScriptedPinpad pinpad = new ScriptedPinpad();
        // With no functions side, an abort while waiting makes the pending receive fail with an
        // internal error.
        PinpadChannel channel = new PinpadChannel(pinpad, null);
        pinpad.answers.add(ACK);
        channel.sendText("GPN", "X");
        channel.abort();
        assertThrows(PPCompIntErrException.class, channel::receiveText);
        // No ACK precedes OPN000, and transceive still returns its empty data, so the channel
        // works again after the failed receive.
        pinpad.answers.add(hex("164f504e30303017775e"));   // OPN000
        assertEquals("", channel.transceive("OPN"));
    }

    @Test
    public void sendCommandReturnsTheWholeResponse() throws Exception {
        ScriptedPinpad pinpad = new ScriptedPinpad();
        pinpad.answers.add(ACK);
        pinpad.answers.add(hex("164f504e30303017775e"));   // OPN000
        // sendCommand returns the whole response text, code and status included, not just its
        // data.
        assertEquals("OPN000", new PinpadChannel(pinpad, pinpad).sendCommand("OPN"));
    }
}
