/*
 * Runs the pinpad library end to end under Robolectric with simulated chip cards. Each test puts a
 * SimulatedCard in the contact or contactless reader, calls PP_Open and loads one AID record
 * through loadTables. It then goes through the start/get pairs for reading the card, going on chip
 * and finishing the chip, and checks the fixed-width answers. Every card gets the same PAN, track
 * 2 and holder name from app(). The go-on-chip block wraps the working key under master slot 1, so
 * PinJobsTest's crypt and format0 can check the online PIN block. `pp`, `app`, `shown`, `menus`,
 * `menuChoice` and `await` are inherited from PinpadSession.
 */
package br.com.talrezo.gpos720;

import static br.com.talrezo.gpos720.PinJobsTest.WORKING_KEY;
import static br.com.talrezo.gpos720.PinJobsTest.crypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import br.com.alvonia.ppcomp.PinpadSession;
import br.com.alvonia.ppcomp.exceptions.PPCompCardAppNavException;

import com.ftpos.library.smartpos.card.Cards;
import com.ftpos.library.smartpos.card.SimulatedCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Cipher;

/** Get card, go on chip with online PIN and finish chip, for contact and contactless cards. */
@RunWith(RobolectricTestRunner.class)
public class EmvJobsTest extends PinpadSession {
    /**
     * Written into both tag 5A and the track 2 equivalent by app(). It is also the PAN that
     * format0 mixes into the expected PIN block, so changing it moves the card data and the
     * expected answers together.
     */
    private static final String PAN = "5413330089601109";
    /**
     * Each test appends one more digit to this block. The contact tests append "0", and their card
     * answer starts with "03". The contactless test appends "1", and its answer starts with "06".
     */
    private static final String GET_CARD = "0199" + "000000001000" + "251215" + "103000" + "0000000001" + "00";

    /** An AID record of the table layout that the engine stand-in reads (EmvRecords). */
    private static String aidRecord(int index, String aid, String label, char exact, char kernel) {
        // Only the first format is zero-filled: the index and the AID byte count take two digits
        // each, and the AID is left-justified in 32 characters whose padding spaces become '0'. So
        // index 1 with A0000000041010 (7 bytes) gives 0107A0000000041010 followed by 18 zeros. The
        // label keeps its space padding to 16. The exact char is '1' for exact AID matching and
        // '0' for partial matching, as the selection test shows. The kernel char is '1' only in
        // the contactless test.
        return "101" + String.format("%02d%02d%-32s", index, aid.length() / 2, aid).replace(' ', '0') + "01"
                + String.format("%-16s", label) + exact + kernel + "0769862" + "0002" + "E0F8C8" + "6000F0A001" + "22"
                + "00000000" + "000000000000000000000000000000" + "00000064" + "000F4240" + "000186A0" + "36000000"
                + "5411" + String.format("%-15s", "LOJA") + "TERM0001";
    }

    /**
     * The whole load is one PP_TableLoadInit, a single PP_TableLoadRec and a PP_TableLoadEnd.
     * Every test calls PP_Open before this.
     */
    private void loadTables(String... records) throws Exception {
        pp.PP_TableLoadInit("01" + "0000000001");
        // The record block is a two-digit count followed by each record with a three-digit length
        // in front. For example, one 7-character record goes as "01007" plus the record, so these
        // fields hold at most 99 records, each under 1000 characters.
        StringBuilder rec = new StringBuilder(String.format("%02d", records.length));
        for (String r : records) {
            rec.append(String.format("%03d", r.length())).append(r);
        }
        pp.PP_TableLoadRec(rec.toString());
        pp.PP_TableLoadEnd();
    }

    /**
     * Adds one application to the card and returns it, so callers can chain more records or call
     * card(). FCI tag 50 is the label offered in menus and echoed in the card answer. Tag 57 is
     * the track 2 equivalent, whose D2512201 part carries expiry 2512 and service code 201. 9F17
     * is the PIN try counter tag. No 5F24 is set here: the contact tests add it, and the
     * contactless test leaves it out.
     */
    private static SimulatedCard.Application app(SimulatedCard card, String aid, String label) {
        return card.application(aid).fci("50", SimulatedCard.ascii(label)).fci("87", "01")
                .record("5A", PAN).record("57", PAN + "D25122010000000000000F").record("5F34", "01")
                .record("5F20", SimulatedCard.ascii("TESTE/CARTAO")).record("9F17", "03")
                .record("8E", "000000000000000042031E031F03");
    }

    /**
     * The 01 in front of the key matches encryptedWorkingKey(1), so the online PIN block that
     * PP_GoOnChip returns decrypts with the plain WORKING_KEY. SENHA is the prompt text.
     */
    private static String goOnChipBlock() throws Exception {
        return "000000001000" + "000000000000" + "0" + "0" + "0" + "01" + PinJobsTest.encryptedWorkingKey(1) + "SENHA";
    }

    /**
     * Cards is driven through static calls, so both readers are emptied after every test rather
     * than relying on a fresh test instance.
     */
    @After
    public void takeCardsOut() {
        Cards.removeIcc();
        Cards.removeContactless();
    }

    @Test
    public void contactCardReadGoOnChipWithOnlinePinAndFinish() throws Exception {
        Cards.insertIcc(app(new SimulatedCard("3B00"), "A0000000041010", "MASTERCARD").record("5F24", "251231").card());
        // With every key null, PIN entry happens on the PIN screen the library starts, which
        // typeOnPinScreen drives.
        pp.PP_SetKbd(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        pp.PP_Open();
        loadTables(aidRecord(1, "A0000000041010", "CREDITO", '1', '0'));
        pp.PP_StartGetCard(GET_CARD + "0");
        String card = pp.PP_GetCard();
        assertTrue(card.startsWith("03"));
        // The last 74 characters are 2 + 19 for the PAN, 2 + 16 for the label, 3 for the service
        // code, 26 for the holder name and 6 for the 5F24 expiry.
        assertEquals(String.format("16%-19s01%-16s201%-26s251231", PAN, "MASTERCARD", "TESTE/CARTAO"),
                card.substring(card.length() - 74));   // service code from track 2

        // The tags named in the third argument come back at the end of the go-on-chip answer; here
        // that is 9F27.
        pp.PP_StartGoOnChip(goOnChipBlock(), "", "9F27");
        // Must run between PP_StartGoOnChip and PP_GoOnChip, since it waits for the PIN screen
        // that the start call launches.
        PinJobsTest.typeOnPinScreen(app, "1234");
        String chip = pp.PP_GoOnChip();
        assertEquals("200001", chip.substring(0, 6));   // go online, online PIN captured
        // Characters 6 to 21 are the 8-byte PIN block, which 3DES with the plain working key turns
        // back into the format 0 block.
        byte[] block = crypt(Cipher.DECRYPT_MODE, HexUtil.hexToBytes(WORKING_KEY), HexUtil.hexToBytes(chip.substring(6, 22)));
        assertEquals(PinJobsTest.format0("1234", PAN), HexUtil.toHexString(block));

        // After the leading 0, 008 is the length of the 8 characters that follow: tag 9F27, length
        // 01, value 40.
        assertEquals("0" + "008" + "9F270140", pp.PP_FinishChip("0000000000", "9F27"));   // approved: TC
    }

    @Test
    public void offlinePinIsCheckedByTheCardAskedAgainWhenWrongAndEndsWhenBlocked() throws Exception {
        pp.PP_SetKbd(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        pp.PP_Open();
        loadTables(aidRecord(1, "A0000000041010", "CREDITO", '1', '0'));
        String[] chips = new String[2];
        // tries runs 3, then 1. chips[tries / 2] puts the first run in chips[1] and the second in
        // chips[0]. Each run inserts a fresh card allowing that many PIN tries.
        for (int tries = 3; tries > 0; tries -= 2) {
            // plaintext offline PIN if supported, else the CVM fails
            SimulatedCard card = app(new SimulatedCard("3B00"), "A0000000041010", "MASTERCARD").record("5F24", "251231")
                    .record("8E", "00000000000000000103").card().pin("1357", tries);
            Cards.insertIcc(card);
            pp.PP_StartGetCard(GET_CARD + "0");
            pp.PP_GetCard();
            // Tags 95 and 9F34 are requested, which is why both answers are checked by their
            // endings.
            pp.PP_StartGoOnChip(goOnChipBlock(), "", "959F34");
            PinPadActivity screen = PinJobsTest.pinScreen(app);
            View ok = screen.keyboardPopup.getContentView().findViewById(R.id.keyboard_btn_confirm);
            // This is the OK listener before typing. Once the card refuses the PIN and input
            // restarts, a different listener is set, which the wait below detects.
            View.OnClickListener refused = shadowOf(ok).getOnClickListener();
            // 2468 is wrong for both cards: with 3 tries the card asks again, and with 1 try the
            // PIN becomes blocked.
            PinJobsTest.type(screen, "2468");
            if (tries == 3) {
                await(() -> {
                    // The main looper is idled on every poll, so the restart posted to it can run.
                    shadowOf(Looper.getMainLooper()).idle();
                    return shadowOf(ok).getOnClickListener() != refused;   // PIN input started again
                });
                assertEquals("512|SENHA|", shown.get(shown.size() - 1));   // the prompt, no digits yet
                // A GET DATA for 9F17 sent straight to the card. The answer 9F17 01 02 with status
                // 9000 means two tries remain after the one wrong entry.
                assertEquals("9F1701029000", HexUtil.toHexString(card.transmit(HexUtil.hexToBytes("80CA9F1700"))));
                PinJobsTest.type(screen, "1357");
            }
            chips[tries / 2] = pp.PP_GoOnChip();
            pp.PP_FinishChip("0000000000", "9F27");
        }
        // go online, no signature, offline PIN, PIN errors, PIN blocked, online PIN
        assertEquals("201100", chips[1].substring(0, 6));
        assertTrue(chips[1].endsWith("9F3403010302"));   // verified
        assertEquals("200110", chips[0].substring(0, 6));
        assertTrue(chips[0].endsWith("95058000A08000" + "9F3403010301"));   // CVM failed, PIN try limit exceeded
    }

    @Test
    public void severalApplicationsAskTheAppAndNoneMatchingIsRefused() throws Exception {
        SimulatedCard card = new SimulatedCard("3B00");
        app(card, "A0000000041010", "MASTERCARD").record("5F24", "251231");
        Cards.insertIcc(app(card, "A0000000043060", "MAESTRO").record("5F24", "251231").card());
        // This AID also starts with the partial A000000004. Only its missing tag 50 label keeps it
        // out of the menu.
        card.application("A0000000042203");   // no label: not offered
        pp.PP_Open();
        loadTables(aidRecord(1, "A000000004", "MASTER", '0', '0'));   // partial: both match
        // menuChoice is the index picked from the offered list. 1 takes the second entry, MAESTRO,
        // which the read answer then carries.
        menuChoice = 1;
        pp.PP_StartGetCard(GET_CARD + "0");
        String read = pp.PP_GetCard();
        assertEquals(Arrays.asList("MASTERCARD", "MAESTRO"), menus.get(0));
        assertTrue(read.contains(String.format("%-16s", "MAESTRO")));

        // The tables are reloaded in the same session without calling PP_Open again.
        loadTables(aidRecord(1, "A000000004", "MASTER", '1', '0'));   // exact: neither matches
        pp.PP_StartGetCard(GET_CARD + "0");
        // With exact matching, A000000004 equals none of the card's AIDs, so no application is
        // left to choose.
        assertThrows(PPCompCardAppNavException.class, pp::PP_GetCard);
    }

    @Test
    public void contactlessCardTakesExpiryFromTrack2AndTtqFollowsTheLimits() throws Exception {
        Cards.presentContactless(app(new SimulatedCard("3B00"), "A0000000031010", "VISA").card());
        pp.PP_Open();
        loadTables(aidRecord(1, "A0000000031010", "VISA", '1', '1'));
        pp.PP_StartGetCard(GET_CARD + "1");
        String card = pp.PP_GetCard();
        assertTrue(card.startsWith("06"));
        // This card has no 5F24, so 251231 has to come from the 2512 in its track 2.
        assertTrue(card.endsWith("201" + String.format("%-26s", "TESTE/CARTAO") + "251231"));

        pp.PP_StartGoOnChip(goOnChipBlock(), "", "9F66");
        String chip = pp.PP_GoOnChip();
        // above the floor limit (bit 8 of TTQ byte 2), under the CVM limit (bit 7 clear)
        assertTrue(chip.endsWith("9F660436800000"));
        // The same leading 0 as the approved answer in the contact test.
        assertEquals("0", pp.PP_FinishChip("0000000000", "9F27").substring(0, 1));
    }
}
