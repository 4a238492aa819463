/*
 * Exercises card-related PPComp calls against simulated cards from the SmartPos card library, and
 * calls IFDPlug directly. Each test starts from the session PinpadSession sets up, and
 * takeCardsOut empties the ICC, SAM 1 and contactless slots afterwards so no card carries into the
 * next test. Events that must happen while a call waits are fired by later on another thread,
 * since PP_CheckEvent and PP_RemoveCard block until their event.
 */
package br.com.talrezo.gpos720;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import br.com.alvonia.ppcomp.PinpadSession;
import br.com.alvonia.ppcomp.exceptions.PPCompCancelException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoCardException;

import com.ftpos.library.smartpos.card.Cards;
import com.ftpos.library.smartpos.card.SimulatedCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Card events, chip direct to the ICC and to a SAM, card removal, and IFDPlug's rules. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest extends PinpadSession {
    private static final String AID = "A0000000041010";
    /**
     * Reads as 00A4040007 followed by the seven-byte AID, twelve bytes in all, which is the 012
     * length given to PP_StartChipDirect.
     */
    private static final String SELECT = "00A404000" + "7" + AID;
    /**
     * The expected SELECT answer is 36 hex digits, or 18 bytes: 16 bytes of FCI followed by status
     * 9000.
     */
    private static final String FCI = "6F0E8407" + AID + "A5035001" + "41" + "9000";

    /**
     * A card with the given ATR holding one application, whose FCI carries tag 50 and whose record
     * carries tag 5A.
     */
    private static SimulatedCard card(String atr) {
        return new SimulatedCard(atr).application(AID).fci("50", "41").record("5A", "5413330089601109").card();
    }

    @After
    public void takeCardsOut() {
        Cards.removeIcc();
        Cards.removeSam(1);
        Cards.removeContactless();
    }

    private static void later(Runnable action) {
        new Thread(() -> {
            try {
                // The pause lets the blocking call start waiting before the event happens.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            action.run();
        }).start();
    }

    @Test
    public void checkEventReportsCardInCardOutContactlessAndAbort() throws Exception {
        pp.PP_Open();
        pp.PP_StartCheckEvent("0010");
        later(() -> Cards.insertIcc(card("3B00")));
        // The insertion is reported as "2"; the removal and the contactless card below give "3"
        // and "4".
        assertEquals("2", pp.PP_CheckEvent());
        pp.PP_StartCheckEvent("0010");
        later(Cards::removeIcc);
        assertEquals("3", pp.PP_CheckEvent());
        pp.PP_StartCheckEvent("0001");
        later(() -> Cards.presentContactless(card("3B00")));
        assertEquals("4", pp.PP_CheckEvent());
        Cards.removeContactless();
        pp.PP_StartCheckEvent("0010");
        later(() -> {
            try {
                // PP_Abort runs on the other thread while PP_CheckEvent waits, ending that wait
                // with a cancel.
                pp.PP_Abort();
            } catch (Exception ignored) {
            }
        });
        assertThrows(PPCompCancelException.class, pp::PP_CheckEvent);
    }

    @Test
    public void chipDirectSelectsTheApplicationOnTheIccAndOnASam() throws Exception {
        pp.PP_Open();
        // The input is the slot digit, the APDU length in three digits and the APDU. With no ICC
        // inserted, this fails with no card.
        pp.PP_StartChipDirect("0" + "012" + SELECT);
        assertThrows(PPCompNoCardException.class, pp::PP_ChipDirect);

        Cards.insertIcc(card("3B00"));
        pp.PP_StartChipDirect("0" + "012" + SELECT);
        // The answer is the response's byte count in three digits, then the response: 18 bytes, so
        // it starts with 018.
        assertEquals(String.format("%03d", FCI.length() / 2) + FCI, pp.PP_ChipDirect());
        Cards.insertSam(1, card("3B00"));
        // Slot digit 1 reaches SAM 1, which answers with the same FCI.
        pp.PP_StartChipDirect("1" + "012" + SELECT);
        assertEquals(String.format("%03d", FCI.length() / 2) + FCI, pp.PP_ChipDirect());
    }

    @Test
    public void removeCardReturnsOnlyWhenTheCardIsOut() throws Exception {
        Cards.insertIcc(card("3B00"));
        pp.PP_Open();
        pp.PP_StartRemoveCard(String.format("%-32s", "RETIRE O CARTAO"));
        later(Cards::removeIcc);
        // Returns only after later has taken the card out on the other thread.
        pp.PP_RemoveCard();
        assertNull(Cards.icc());
        assertTrue(shown.stream().anyMatch(m -> m.startsWith("720896|RETIRE O CARTAO")));
    }

    /**
     * Uses a 260-byte answer buffer. A negative return comes back as that single byte and any
     * other as the len[0] answer bytes, so errors and answers compare alike.
     */
    private static byte[] transmit(int slot, String apdu, char flags) {
        byte[] out = new byte[260];
        int[] len = new int[1];
        int ret = IFDPlug.transmit(slot, HexUtil.hexToBytes(apdu), len, out, flags);
        return ret < 0 ? new byte[] {(byte) ret} : java.util.Arrays.copyOf(out, len[0]);
    }

    @Test
    public void ifdPlugAnswersT0CommandsFromItsCacheAndKeepsSlotsApart() {
        // Slot 4 gives -8, a different error from the -92 of an unpowered slot.
        assertArrayEquals(new byte[] {-8}, transmit(4, SELECT, (char) 0));
        Cards.insertIcc(card("3B00"));
        // After power with 2, slots 1 and 2 count as not powered, so transmits on them give -92
        // until power with 1 returns 0.
        IFDPlug.power(1, 2);
        IFDPlug.power(2, 2);
        assertArrayEquals(new byte[] {-92}, transmit(1, SELECT, (char) 0));   // not powered
        assertEquals(0, IFDPlug.power(1, 1));
        // Under T=0 the answer is held back: 6110 says 16 bytes wait, which are the FCI without
        // 9000. The GET RESPONSE for 10h bytes then returns them from the cache with 9000.
        assertArrayEquals(HexUtil.hexToBytes("6110"), transmit(1, SELECT, (char) 0));
        assertArrayEquals(HexUtil.hexToBytes(FCI), transmit(1, "00C0000010", (char) 0));
        // Flags 1 gives the full answer at once, with no 61xx step.
        assertArrayEquals(HexUtil.hexToBytes(FCI), transmit(1, SELECT, (char) 1));   // bypass
        assertArrayEquals(HexUtil.hexToBytes("6A82"), transmit(1, "00A4040002B000", (char) 0));   // no data: as is
        assertArrayEquals(new byte[] {-92}, transmit(2, SELECT, (char) 0));   // no SAM powered

        Cards.insertIcc(card("3B8001" + "01"));   // TD1 announces T=1: no cache
        assertEquals(0, IFDPlug.power(1, 1));
        // Without the cache, the SELECT returns the FCI at once.
        assertArrayEquals(HexUtil.hexToBytes(FCI), transmit(1, SELECT, (char) 0));
        int[] len = new int[1];
        byte[] atr = new byte[64];
        // With 0x0305, getCapabilities fills the buffer with the current card's ATR and len with
        // its length.
        IFDPlug.getCapabilities(1, 0x0305, len, atr);
        assertEquals("3B800101", HexUtil.toHexString(java.util.Arrays.copyOf(atr, len[0])));
    }
}
