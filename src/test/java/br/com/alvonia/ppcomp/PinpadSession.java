package br.com.alvonia.ppcomp;

import android.app.Application;

import br.com.talrezo.gpos720.Content;
import br.com.talrezo.gpos720.engine.PinpadEngine;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What every PPComp test does first, as the host and the payment app do: the library's provider
 * is created, the app gets PPComp and gives display callbacks that record what is shown.
 */
public abstract class PinpadSession {
    protected PPComp pp;
    protected Application app;
    /** Each shown message as "type|text|extra"; "CLEAR" for a clear. */
    protected final List<String> shown = new CopyOnWriteArrayList<>();
    /** The menus shown; the app answers with {@link #menuChoice}. */
    protected final List<List<String>> menus = new CopyOnWriteArrayList<>();
    /**
     * volatile because the test thread sets it and MenuShow reads it on the pinpad's thread. The
     * lists above are written and read across threads too.
     */
    protected volatile int menuChoice;

    @Before
    public void startLibrary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Created first, as Android does at app start, so Content.getAppContext is set before
        // PPComp is obtained.
        Robolectric.setupContentProvider(Content.class);
        // Each test starts from a fresh engine state, not one left by an earlier test.
        PinpadEngine.reset();
        pp = PPComp.getInstance(app);
        pp.PP_SetDspCallbacks(new IPPCompDSPCallbacks() {
            @Override public void Text(long type, String message, String multistring) {
                shown.add(type + "|" + message + "|" + multistring);
            }

            @Override public void Clear() {
                shown.add("CLEAR");
            }

            @Override public int MenuStart(String title, AtomicLong id) {
                // Every menu gets the same id, 1.
                id.set(1);
                return 0;
            }

            @Override public int MenuShow(long id, List<String> options, int defaultOption) {
                menus.add(options);
                return menuChoice;
            }
        });
    }

    @After
    public void closeSession() {
        try {
            // Closes with no message. A test that never opened gets an exception, which is ignored
            // here.
            pp.PP_Close("");
        } catch (PPCompException ignored) {
            // not open
        }
    }

    /** Waits until the condition holds (the pinpad works on its own thread). */
    protected static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s, checking every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
