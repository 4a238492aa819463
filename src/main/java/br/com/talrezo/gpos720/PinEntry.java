package br.com.talrezo.gpos720;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import br.com.talrezo.alvonia.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.gpos720.emv.EMVTransaction;
import br.com.talrezo.gpos720.emv.LEMV;

import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.pin.OnPinInputListener;
import com.ftpos.library.smartpos.pin.PinSeting;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs PIN entry through the Smart POS PIN API and reports the outcome to
 * PinPlug and the UI, with support for a virtual PIN keypad.
 */
public class PinEntry {
    static WeakReference<Activity> activityRef;
    static WeakReference<View>     viewRef;
    static Map<IdentificacaoTeclaPIN, Integer> keyIdMap;
    private final TraceLogger log = new TraceLogger(PinEntry.class.getSimpleName());
    final PinSeting pinSettings;
    private final Emv emv;
    final String title;
    private final OnPinInputListener listener;
    private int pinTriesLeft;

    PinEntry(String title) {
        this.emv = SmartPosServices.getInstance().getEmv();
        this.pinSettings = SmartPosServices.getInstance().getPinSeting();
        this.listener = new PinListener();
        this.title = title;

        // A one-byte buffer holds the PIN try counter from tag 9F17; only the first byte is used.
        byte[] pinTries = new byte[1];
        if (LEMV.readTlv("9F17", pinTries) > 0) {
            pinTriesLeft = pinTries[0];
        } else {
            // -1 means the counter is unknown, so the retry branch in onError, which needs more
            // than one try left, is never taken.
            pinTriesLeft = -1;
        }
    }

    /**
     * Sets or clears the virtual keypad used for PIN entry.
     *
     * @param pinInput keypad instance, or null to clear
     */
    static void bindKeypad(TecladoPINVirtual pinInput) {
        // The keypad's activity and view are held weakly so this static state does not keep them
        // alive once the UI is gone.
        if (null != pinInput) {
            activityRef = new WeakReference<>(pinInput.ObtemActivity());
            viewRef = new WeakReference<>(pinInput.ObtemView());

            // The key map is shared by every PinEntry until the next bind or clear.
            keyIdMap = pinInput.ObtemIdentificacaoTeclasPorId();
        } else {
            activityRef = null;
            viewRef = null;
            keyIdMap = null;
        }
    }

    /**
     * Inititates PIN pad input with instance-defaults provided at
     * construction.
     */
    final void startPinInput() {

        // Without the EMV service no listener callback will ever come, so the error path must
        // clear the waiting state itself.
        if (null == emv) {
            showError("Emv is null");
            return;
        }

        emv.StartPinInput(pinSettings, listener);
    }

    private static void showError(final String error) {
        // -4 marks an entry that could not start, apart from -1 error, -2 cancel and -3 timeout.
        PinPlug.getInstance().setStatus(-4);
        PinPlug.getInstance().clearWaiting();
        UI.showMessage(error, TipoNotificacao.DSP_ENCERRA_PIN);
    }

    /**
     * Translate a PIN pad key to numeric key ID using provided map.
     *
     * @param keyIdMap map holding key mappings
     * @param mapKey key to find
     * @return integer id from map, or -1 if key not found
     */
    static int findKeyId(Map<IdentificacaoTeclaPIN, Integer> keyIdMap,
                         IdentificacaoTeclaPIN mapKey) {

        Integer id;
        // A null map, as after bindKeypad(null), throws here and is reported as -1, the same as a
        // missing key.
        try {
            id = keyIdMap.get(mapKey);
            if (null == id) {
                id = -1;
            }
        } catch (NullPointerException ex) {
            id = -1;
        }
        return id;
    }

    /**
     * Listens for callbacks during PIN entry and post-entry, with additional
     * support for the virtual keypad.
     */
    final class PinListener implements OnPinInputListener {
        /**
         * Called by API to display the input prompt.
         *
         * @param digit current PIN length
         * @param keyType type reported by the API
         */
        @Override
        public final void onDispalyPin(int digit, int keyType) {
            UI.requestPin(title, digit);
        }

        /**
         * Called by API after PIN is successfully entered.
         *
         * @param pinKey PIN block
         */
        @Override
        public final void onSuccess(byte[] pinKey) {
            // Success is always status 0, so the PIN block is always stored before waiters are
            // released.
            int status = 0;
            PinPlug.getInstance().setStatus(status); // 0=entered
            PinPlug.getInstance().mapErrorCode(status);
            if (0 == status) {
                PinPlug.getInstance().setPinBlock(pinKey);
            }
            // clearWaiting comes after the status and PIN block are set so a released waiter reads
            // a complete result.
            PinPlug.getInstance().clearWaiting();

            // tell the UI that PIN entry has ended
            UI.showMessage(title, TipoNotificacao.DSP_ENCERRA_PIN);
        }

        /**
         * Called by API when PIN entry fails.  Offline PIN retries restart
         * the entry; other errors end it.
         *
         * @param errCode API error code
         */
        @Override
        public final void onError(int errCode) {
            int status = -1;

            // Remaining offline PIN tries are tracked locally; while more
            // than one is left, a retry is reported as an incorrect PIN
            if ((errCode == 25536)
                    && (pinTriesLeft > 1)) {
                errCode = 25537;
            }

            // These codes end entry; each one still uses up a local try and is handed to
            // mapPinError so the kernel gets a pending tag 1F63 response.
            if ((errCode == 27011)
                    || (errCode == 27012)
                    || (errCode == 25536)) {

                pinTriesLeft -= 1;

                EMVTransaction.mapPinError(errCode);

            } else if ((errCode == 25537)
                    || ((errCode & 0xFFFFFFF0) == 25536)) {

                pinTriesLeft -= 1;

                EMVTransaction.mapPinError(errCode);

                UI.showMessage(title, TipoNotificacao.DSP_INICIA_PIN);
                // A retry starts a new entry on the same listener and returns early, so PinPlug
                // waiters stay blocked until a final outcome.
                startPinInput();
                return;
            }

            PinPlug.getInstance().setStatus(status);
            PinPlug.getInstance().mapErrorCode(errCode);
            if (0 == status) {
                PinPlug.getInstance().setPinBlock(null);
            }
            PinPlug.getInstance().clearWaiting();

            // tell the UI that PIN entry has ended
            UI.showMessage(title, TipoNotificacao.DSP_ENCERRA_PIN);
        }

        /**
         * Called by API when entry times out.
         */
        @Override
        public final void onTimeout() {
            // Timeout reports status -3 with error code 89.
            int status = -3;
            PinPlug.getInstance().setStatus(status);
            PinPlug.getInstance().mapErrorCode(89);
            if (0 == status) {
                PinPlug.getInstance().setPinBlock(null);
            }
            PinPlug.getInstance().clearWaiting();

            // tell the UI that PIN entry has ended
            UI.showMessage(title, TipoNotificacao.DSP_ENCERRA_PIN);
        }

        /**
         * Called by API when user cancels PIN entry.
         */
        @Override
        public final void onCancel() {
            int status = -2;

            // If nobody is waiting for the result yet, give the caller a
            // moment to start waiting.
            if (!PinPlug.getInstance().isWaiting()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
            }

            PinPlug.getInstance().setStatus(status);
            PinPlug.getInstance().mapErrorCode(20);
            if (0 == status) {
                PinPlug.getInstance().setPinBlock(null);
            }
            PinPlug.getInstance().clearWaiting();

            // tell the UI that PIN entry has ended
            UI.showMessage(title, TipoNotificacao.DSP_ENCERRA_PIN);
        }

        /**
         * Sets the text of one PIN pad TextView on the UI thread.  For the
         * digit '9' it waits until the UI thread has set the text.
         *
         * @param targetTextViewObj target PIN entry field
         * @param digit             character to show
         */
        @Override
        public final void onSetDigits(Object targetTextViewObj, char digit) {
            final TextView textView = (TextView) targetTextViewObj;
            final String value = String.valueOf(digit);
            final AtomicBoolean hitKeyNine = new AtomicBoolean();

            // activityRef must have been set by bindKeypad; with no keypad bound this line throws.
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    textView.setText(value);
                    if (value.equals("9")) {
                        hitKeyNine.set(true);
                    }
                }
            });

            // wait until the UI thread has set the digit
            while ((digit == '9') && !hitKeyNine.get()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
