/*
 * Runs one chip payment through the PPComp API inside a Robolectric test, in an order each step
 * depends on. Display callbacks are set and the card inserted before PP_Open. The application
 * table is loaded before the card is read. PP_StartGoOnChip opens the PIN screen, which the test
 * presses by hand before collecting PP_GoOnChip. A background thread pulls the card so
 * PP_RemoveCard can return.
 */
package br.com.talrezo.gpos720;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import br.com.alvonia.ppcomp.IPPCompDSPCallbacks;
import br.com.alvonia.ppcomp.PPComp;

import com.ftpos.library.smartpos.card.Cards;
import com.ftpos.library.smartpos.card.SimulatedCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A payment app's session with the pinpad, hosted by Robolectric: the host starts the library,
 * the app shows the pinpad's messages, a card goes into the device stand-in, and the app reads
 * it, goes on chip with the PIN typed on the library's PIN screen, finishes and closes.
 * Run with the README's example command; it prints each call and what it returned.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAppExample {

    /**
     * The shared "EXAMPLE" prefix sets these lines apart from the test runner's own output.
     */
    private static void step(String call, String result) {
        System.out.println("EXAMPLE " + call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Content.class);   // the host creates the library's provider
        PPComp pp = PPComp.getInstance(app);
        pp.PP_SetDspCallbacks(new IPPCompDSPCallbacks() {
            @Override public void Text(long type, String message, String extra) {
                // The extra text, such as the PIN mask or the remaining attempts, is added in
                // brackets only when it is non-empty.
                System.out.println("EXAMPLE   display: " + message.trim() + (extra.isEmpty() ? "" : " [" + extra + "]"));
            }

            @Override public void Clear() {
            }

            // Returning 0 asks for a menu with no option limit.
            @Override public int MenuStart(String title, AtomicLong id) {
                return 0;
            }

            // Always returns index 0, so any menu picks its first option at once.
            @Override public int MenuShow(long id, List<String> options, int defaultOption) {
                return 0;
            }
        });
        // The card holds one application, and its AID matches the AID field of the table record
        // loaded below.
        Cards.insertIcc(new SimulatedCard("3B6500002063CBA600").application("A0000000041010")
                .fci("50", SimulatedCard.ascii("MASTERCARD")).fci("87", "01")
                .record("5A", "5413330089601109").record("57", "5413330089601109D25122010000000000000F")
                .record("5F24", "251231").record("5F20", SimulatedCard.ascii("SILVA/MARIA")).record("5F30", "0201")
                .record("5F34", "01").record("9F17", "03").record("8E", "000000000000000042031E031F03").card());

        pp.PP_Open();
        step("PP_Open()", "ok");
        step("PP_GetInfo(\"00\")", pp.PP_GetInfo("00"));
        String aid = "101" + "01" + "07" + "A0000000041010000000000000000000" + "01" + "CREDITO         " + "10"
                + "0769862" + "0002" + "E0F8C8" + "6000F0A001" + "22" + "00000000" + "0".repeat(30)
                + "00000064000F4240000186A0" + "36000000" + "5411" + "LOJA EXEMPLO   " + "TERM0001";
        pp.PP_TableLoadInit("01" + "2025121501");
        // The record is prefixed with "01" and its decimal length, unpadded. The fields sum to 185
        // characters, so the prefix is "01185". The length stays three digits only while the
        // record is 100 to 999 characters long.
        pp.PP_TableLoadRec("01" + aid.length() + aid);
        pp.PP_TableLoadEnd();
        // The timestamp read back here is the one given to PP_TableLoadInit, and PP_StartGetCard
        // passes it again.
        step("PP_TableLoad*; PP_GetTimeStamp(\"01\")", pp.PP_GetTimeStamp("01"));

        pp.PP_StartGetCard("0199" + "000000002500" + "251215" + "103000" + "2025121501" + "00" + "0");
        step("PP_GetCard()", pp.PP_GetCard());

        pp.PP_StartGoOnChip("000000002500" + "000000000000" + "000" + "01" + "0123456789ABCDEF0123456789ABCDEF"
                + "SENHA", "", "9F279F26");
        Intent started;
        // PP_StartGoOnChip returns before any PIN is typed. This loop polls every 10 ms, with no
        // limit, until the library starts an activity.
        while ((started = shadowOf(app).getNextStartedActivity()) == null) {
            Thread.sleep(10);
        }
        PinPadActivity screen = Robolectric.buildActivity(PinPadActivity.class, started).setup().get();
        screen.onWindowFocusChanged(true);
        // Runs pending main-thread work so the screen's keyboardPopup exists before its view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View keys = screen.keyboardPopup.getContentView();
        // Pressing 4, 3, 2, 1 and then confirm enters PIN 4321. The looper is idled after each
        // click so every press is handled in order.
        for (int id : new int[] {R.id.keyboard_btn4, R.id.keyboard_btn3, R.id.keyboard_btn2, R.id.keyboard_btn1,
                R.id.keyboard_btn_confirm}) {
            keys.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        step("PP_GoOnChip() (PIN 4321 typed on the PIN screen)", pp.PP_GoOnChip());
        step("PP_FinishChip(host approved, \"9F27\")", pp.PP_FinishChip("0000000000", "9F27"));

        pp.PP_StartRemoveCard("RETIRE O CARTAO");
        // PP_RemoveCard waits on this thread until the card is gone, so removal has to come from
        // another thread, here after 300 ms.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            Cards.removeIcc();
        }).start();
        pp.PP_RemoveCard();
        step("PP_RemoveCard()", "card removed");
        pp.PP_Close("OBRIGADO");
        step("PP_Close(\"OBRIGADO\")", "ok");
    }
}
