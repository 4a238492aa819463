/*
 * Runs one PIN entry on the payment terminal. onCreate reads the remaining PIN tries and builds a
 * keyboard popup whose buttons are handed to the terminal's PIN settings. onResume shows the
 * popup, and gaining window focus starts the terminal's PIN input with the inner listener.
 * Success, cancel, timeout and final errors store a status and code in the PinPlug singleton, call
 * clearWaiting, show a closing message, hide the popup and finish. Errors that use up a try
 * instead re-show the popup and restart input. Popup changes run through the main-thread handler,
 * and popupShown is the flag shared between that thread and onError.
 */
package br.com.talrezo.gpos720;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import br.com.talrezo.alvonia.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.gpos720.emv.EMVTransaction;
import br.com.talrezo.gpos720.emv.LEMV;

import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.pin.OnPinInputListener;
import com.ftpos.library.smartpos.pin.PinSeting;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PinPadActivity extends Activity {

	private static final TraceLogger log = new TraceLogger(PinPadActivity.class.getSimpleName());

	/**
	 * Callbacks from the terminal's PIN entry. They never touch the popup directly: every show or
	 * hide is posted to handler.
	 */
	private class PinInputListener implements OnPinInputListener {

		@Override
	    public final void onDispalyPin(final int digits, int keyType) {
			// Passes digits and the prompt text to UI.requestPin, and ignores keyType.
			UI.requestPin(pinMessage, digits);
	    }

		@Override
	    public final void onSuccess(final byte[] pinBlock) {
			// Status, error code and PIN block are all stored before clearWaiting is called. The
			// hide is only posted, so finish runs without waiting for it.
			final int result = 0;
			PinPlug.getInstance().setStatus(result);
			PinPlug.getInstance().mapErrorCode(0);
			PinPlug.getInstance().setPinBlock(pinBlock);
			PinPlug.getInstance().clearWaiting();
			UI.showMessage(pinMessage, TipoNotificacao.DSP_ENCERRA_PIN);
			handler.post(new Runnable() {
				@Override
				public void run() {
					keyboardPopup.hidePopup();
				}
			});
			finish();
	    }

		@Override
	    public final void onError(final int code) {
			// 25536 is handled as 25537 while more than one attempt remains
			final int errCode = (code == 25536 && remainingAttempts > 1) ? 25537 : code;

			// Codes 27011, 25536, 25537 and any other 63Cx code count as a used PIN attempt. Any
			// other code ends entry with status -1.
			if (errCode == 27011 || errCode == 25536 || errCode == 25537 || (errCode & 0xfffffff0) == 25536) {
				// Counts down the tries read in onCreate, so the next 25536 check sees one fewer.
				// For example, 2 becomes 1, and after that a further 25536 is not remapped.
				remainingAttempts--;
				handler.post(new Runnable() {
					@Override
					public void run() {
						keyboardPopup.hidePopup();
					}
				});
				// mapPinError receives the possibly remapped code, not the raw one.
				EMVTransaction.mapPinError(errCode);
			} else {
				// A code that does not use up a try reports status -1 with that code and ends
				// entry at once, with no retry.
				final int result = -1;
				PinPlug.getInstance().setStatus(result);
				PinPlug.getInstance().mapErrorCode(errCode);
				PinPlug.getInstance().clearWaiting();
				UI.showMessage(pinMessage, TipoNotificacao.DSP_ENCERRA_PIN);
				handler.post(new Runnable() {
					@Override
					public void run() {
						keyboardPopup.hidePopup();
					}
				});
				finish();
				return;
			}

			// every code except 27011 and 25536 lets the PIN be entered again
			if (errCode != 27011 && errCode != 25536) {

				// On the retry path the start prompt is shown again and the popup re-shown before
				// startPinInput is called again from inside this callback.
				UI.showMessage(pinMessage, TipoNotificacao.DSP_INICIA_PIN);

				// Cleared here, so the wait below lasts until the hide posted above and this show
				// have run.
				popupShown = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						keyboardPopup.showPopup();
					}
				});

				// Polls every 100 ms until showPopup sets popupShown on the main thread. An
				// interrupt is only logged, and the loop keeps waiting.
				while (!popupShown) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						log.logError(ex.toString());
					}
				}

				startPinInput();

			} else {

				// Covers 27011, and 25536 with at most one try left: entry ends with status -1 and
				// that code.
				final int result = -1;
				PinPlug.getInstance().setStatus(result);
				PinPlug.getInstance().mapErrorCode(errCode);
				PinPlug.getInstance().clearWaiting();
				UI.showMessage(pinMessage, TipoNotificacao.DSP_ENCERRA_PIN);
				handler.post(new Runnable() {
					@Override
					public void run() {
						keyboardPopup.hidePopup();
					}
				});
				finish();
			}
	    }

		@Override
	    public final void onTimeout() {
			// A timeout ends with status -3 and fixed error code 89. Otherwise it follows the same
			// sequence as cancel.
			final int result = -3;
			PinPlug.getInstance().setStatus(result);
			PinPlug.getInstance().mapErrorCode(89);
			PinPlug.getInstance().clearWaiting();
			UI.showMessage(pinMessage, TipoNotificacao.DSP_ENCERRA_PIN);
			handler.post(new Runnable() {
				@Override
				public void run() {
					keyboardPopup.hidePopup();
				}
			});
			finish();
	    }

		@Override
	    public final void onCancel() {
			// A cancel ends with status -2 and fixed error code 20.
			final int result = -2;
			PinPlug.getInstance().setStatus(result);
			PinPlug.getInstance().mapErrorCode(20);
			PinPlug.getInstance().clearWaiting();
			UI.showMessage(pinMessage, TipoNotificacao.DSP_ENCERRA_PIN);
			handler.post(new Runnable() {
				@Override
				public void run() {
					keyboardPopup.hidePopup();
				}
			});
			finish();
		}

		@Override
		public final void onSetDigits(final Object digitView, char lastkey) {
			// The cast requires the terminal to pass a TextView as digitView.
			final TextView view = (TextView) digitView;
			final String digitText = String.valueOf(lastkey);
			// The text is always set on the UI thread. Only for the key '9' does this thread wait,
			// polling every 5 ms, until that update has run. Interrupts are swallowed and the wait
			// continues.
			AtomicBoolean lastDigit = new AtomicBoolean();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.setText(digitText);
					if (digitText.equals("9")) {
						lastDigit.set(true);
					}
				}
			});
			while (lastkey == '9' && !lastDigit.get()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * Popup that holds the PIN keyboard. Its constructor gives the keyboard's buttons to
	 * pinSetting, and showPopup anchors it at the bottom of the screen on keyboardView.
	 */
	final class KeyboardPopup extends PopupWindow {

		View keyboardView;

		KeyboardPopup(Activity context, final TecladoPINVirtual virtualKeyboard) {

            Map<IdentificacaoTeclaPIN, Integer> keysMap = null;

            View keyboardContentView = null;

            // A virtual keyboard set through setVirtualKeyboard supplies both the view and a map
            // from key identity to view id. Without one, the bundled keyboard layout is inflated
            // and its fixed ids are used.
            if (virtualKeyboard != null) {
                keysMap = virtualKeyboard.ObtemIdentificacaoTeclasPorId();
                keyboardContentView = virtualKeyboard.ObtemView();
            } else {
                try {
                    keyboardContentView = View.inflate(context, R.layout.keyboard, null);
                } catch (NoClassDefFoundError ex) {
                    showErrorAndFinish("Missing resources");
                    return;
                }
            }

			try {
				setContentView(keyboardContentView);
			} catch (Exception ex) {
				log.logError(ex.toString());
				showErrorAndFinish("Exception in initializing PinPad interface");
			}

			try {
				// getWindow is the activity's window, not the popup's, so the 0.5 alpha applies to
				// the activity behind the keyboard.
				WindowManager.LayoutParams wl = getWindow().getAttributes();
				wl.alpha = 0.5f;
				getWindow().setAttributes(wl);
				setWidth(WindowManager.LayoutParams.MATCH_PARENT);
				setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
				setFocusable(false);
				setOutsideTouchable(false);
				update();
				setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			} catch (Exception ex) {
				log.logError(ex.toString());
				showErrorAndFinish("Exception in initializing PinPad interface");
			}

            final Map<IdentificacaoTeclaPIN, Integer> keysMapLocal = keysMap;
            final View keyboardContentViewLocal = keyboardContentView;

            Button[] nums = new Button[10];
            Button cancelKey;
            Button deleteKey;
            Button confirmKey;
            try {
                // A null map selects the bundled layout ids. This happens with no virtual
                // keyboard, and also with a virtual keyboard that returned no map.
                if (keysMapLocal == null) {
                    nums[0] = keyboardContentViewLocal.findViewById(R.id.keyboard_btn0);
                    nums[1] = keyboardContentViewLocal.findViewById(R.id.keyboard_btn1);
                    nums[2] = keyboardContentViewLocal.findViewById(R.id.keyboard_btn2);
                    nums[3] = keyboardContentViewLocal.findViewById(R.id.keyboard_btn3);
                    nums[4] = keyboardContentViewLocal.findViewById(R.id.keyboard_btn4);
                    nums[5] = keyboardContentViewLocal.findViewById(R.id.keyboard_btn5);
                    nums[6] = keyboardContentViewLocal.findViewById(R.id.keyboard_btn6);
                    nums[7] = keyboardContentViewLocal.findViewById(R.id.keyboard_btn7);
                    nums[8] = keyboardContentViewLocal.findViewById(R.id.keyboard_btn8);
                    nums[9] = keyboardContentViewLocal.findViewById(R.id.keyboard_btn9);
                    cancelKey = keyboardContentViewLocal.findViewById(R.id.keyboard_btn_cancel);
                    deleteKey = keyboardContentViewLocal.findViewById(R.id.keyboard_btn_delete);
                    confirmKey = keyboardContentViewLocal.findViewById(R.id.keyboard_btn_confirm);
                } else {
                    // A key missing from the map resolves to -1, which equals View.NO_ID, so that
                    // slot gets no button.
                    nums[0] = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_0));
                    nums[1] = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_1));
                    nums[2] = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_2));
                    nums[3] = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_3));
                    nums[4] = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_4));
                    nums[5] = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_5));
                    nums[6] = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_6));
                    nums[7] = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_7));
                    nums[8] = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_8));
                    nums[9] = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_9));
                    cancelKey = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_CANCELA));
                    deleteKey = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_VOLTA));
                    confirmKey = keyboardContentViewLocal.findViewById(findKeyId(keysMapLocal, IdentificacaoTeclaPIN.TECLA_CONFIRMA));
                }
            } catch (Exception ex) {
                showErrorAndFinish("Exception in initializing PinPad interface");
                return;
            }

			if (pinSetting == null) {
				showErrorAndFinish("PinSetting is null");
				return;
			}

			// The ten digit buttons are passed with each index matching its digit, followed by
			// cancel, delete, confirm and the whole keyboard view.
			pinSetting.setButtonNum(nums);
			pinSetting.setButtonCancel(cancelKey);
			pinSetting.setButtonDel(deleteKey);
			pinSetting.setButtonOK(confirmKey);
			pinSetting.setButtonKeyboard(keyboardContentViewLocal);
		}

		/**
		 * Shows only when the popup is not already showing and onResume has set keyboardView.
		 * popupShown turns true only after showAtLocation returns, and that is the event onError's
		 * retry loop waits on.
		 */
		final void showPopup() {
			try {
				if (!isShowing() && keyboardView != null) {
					showAtLocation(keyboardView, Gravity.BOTTOM, 0, 0);
					popupShown = true;
				}
			} catch (Exception ex) {
				log.logError(ex.toString());
				showErrorAndFinish("Exception in showing popup");
			}
		}

		/**
		 * popupShown is cleared only when a dismiss actually happened.
		 */
		final void hidePopup() {
			try {
				if (isShowing()) {
					dismiss();
					popupShown = false;
				}
			} catch (Exception ex) {
				log.logError(ex.toString());
				showErrorAndFinish("Exception in popup dismiss");
			}
		}

        /**
         * Returns the mapped view id, or -1 when the key is absent or the map is null; the
         * NullPointerException from a null map is caught.
         */
        private static int findKeyId(Map<IdentificacaoTeclaPIN, Integer> map, IdentificacaoTeclaPIN key) {
            Integer id = -1;
            try {
                id = map.get(key);
                if (id == null) {
                    id = -1;
                }
            } catch (NullPointerException ex) {
            }
            return id;
        }
	}

    /**
     * Static, so it must be set before the activity is created. It applies to every later instance
     * until replaced, and null selects the bundled layout.
     */
    private static TecladoPINVirtual virtualKeyboard;

    static void setVirtualKeyboard(TecladoPINVirtual virtualKeyboard) {
        PinPadActivity.virtualKeyboard = virtualKeyboard;
    }

	private Emv emv;
	private PinSeting pinSetting;
	private String pinMessage;
	private View contentView;
	/**
	 * Comes from one byte of EMV tag 9F17 in onCreate, or -1 when nothing was read. It is
	 * decremented on each error that uses up a try.
	 */
	private int remainingAttempts;
	/**
	 * Volatile because showPopup and hidePopup write it on the main thread while onError polls it.
	 */
	private volatile boolean popupShown;
	private Handler handler;

	KeyboardPopup keyboardPopup;

	private final OnPinInputListener pinListener = new PinInputListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emv = SmartPosServices.getInstance().getEmv();
		pinSetting = SmartPosServices.getInstance().getPinSeting();

		pinMessage = "";

		try {
			// The layout is set as the activity content and also inflated a second time. The
			// unattached copy is the anchor that onResume gives the popup.
			setContentView(R.layout.activity_pin_pad);
			contentView = View.inflate(this, R.layout.activity_pin_pad, null);
		} catch (NoClassDefFoundError ex) {
			showErrorAndFinish("Missing resources");
		}

		handler = new Handler(Looper.getMainLooper());

		Intent it = getIntent();
		// The empty default is replaced by the "Text" extra, which is null when the extra is
		// absent.
		pinMessage = it.getStringExtra("Text");
		UI.showMessage(pinMessage, TipoNotificacao.DSP_INICIA_PIN);

		// The popup is built only after handler exists, because its constructor may call
		// showErrorAndFinish, which posts to handler.
		keyboardPopup = new KeyboardPopup(this, virtualKeyboard);

		byte[] pinTries = new byte[1];
		// readTlv fills pinTries and returns a byte count. A positive count takes the first byte
		// as the remaining tries; for example, a stored 3 gives 3.
		int nBytes = LEMV.readTlv("9F17",pinTries);
		remainingAttempts = nBytes > 0  ? pinTries[0] : -1;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// keyboardView is assigned just before showPopup, since showPopup does nothing while it is
		// null.
		handler.post(new Runnable() {
			@Override
			public void run() {
				keyboardPopup.keyboardView = contentView;
				keyboardPopup.showPopup();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Input starts each time the window gains focus. It is posted, so it runs after the show
		// already queued by onResume.
		if (hasFocus) {
			handler.post(new Runnable() {
				@Override
				public void run() {
                    startPinInput();
				}
			});
		}
	}

	private void startPinInput() {
		if (emv != null) {
			emv.StartPinInput(pinSetting, pinListener);
		} else {
			showErrorAndFinish("Emv is null");
		}
	}

	private void showErrorAndFinish(String msg) {
		// Setup failures report status -4 with no error code and call clearWaiting. The popup is
		// hidden only once handler exists, and keyboardPopup is read only when the posted task
		// runs.
		PinPlug.getInstance().setStatus(-4);
		PinPlug.getInstance().clearWaiting();
		UI.showMessage(msg, TipoNotificacao.DSP_ENCERRA_PIN);
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					keyboardPopup.hidePopup();
				}
			});
		}
		finish();
	}
}
