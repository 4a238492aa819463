/*
 * Caches one instance of each Smart POS service, fetched from the platform library with the
 * application context on first request and reused on later calls. getInstance hands out the single
 * holder that all callers share. Each getter fills a package-visible field, and ServiceCallback
 * fills the same fields through these getters when the service connection succeeds, then sets
 * ready. The PIN settings getter depends on the EMV instance, so it creates the key manager and
 * EMV first. cancelOperation goes through the device getter, so it also works before the device
 * has been fetched.
 */
package br.com.talrezo.gpos720;

import com.ftpos.library.smartpos.buzzer.Buzzer;
import com.ftpos.library.smartpos.device.Device;
import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.icreader.IcReader;
import com.ftpos.library.smartpos.keymanager.KeyManager;
import com.ftpos.library.smartpos.led.Led;
import com.ftpos.library.smartpos.magreader.MagReader;
import com.ftpos.library.smartpos.nfcreader.NfcReader;
import com.ftpos.library.smartpos.pin.PinSeting;
import com.ftpos.library.smartpos.posSystem.PosSystem;
import com.ftpos.library.smartpos.psamreader.PsamReader;
import com.ftpos.library.smartpos.rtc.RTC;

/**
 * Holds lazily created references to the Smart POS system services.
 */
public class SmartPosServices {
    /**
     * Created on the first getInstance call and never reset afterwards.
     */
    private static SmartPosServices instance = null;
    Emv emv = null;
    KeyManager keyManager = null;
    IcReader icReader = null;
    NfcReader nfcReader = null;
    MagReader magReader = null;
    PsamReader psamReader = null;
    PinSeting pinSeting = null;
    Device device = null;
    PosSystem posSystem = null;
    Led led = null;
    Buzzer buzzer = null;
    RTC rtc = null;
    /**
     * Set to true by ServiceCallback.onSuccess and to false by onFail; none of the getters read
     * it.
     */
    boolean ready;

    private SmartPosServices() {
    }

    /**
     * The second null check runs inside the class lock, so threads racing on the first call
     * construct the holder only once.
     */
    public static SmartPosServices getInstance() {
        if (instance == null) {
            synchronized (SmartPosServices.class) {
                if (instance == null) {
                    instance = new SmartPosServices();
                }
            }
        }
        return instance;
    }


    // get services
    public final Emv getEmv() {
        // A null field means the service has not been fetched yet; after the first call the same
        // Emv object is returned each time.
        if (null == emv) {
            emv = Emv.getInstance(Content.getAppContext());
        }
        return emv;
    }

    public final KeyManager getKeyManager() {
        if (null == keyManager) {
            keyManager = KeyManager.getInstance(Content.getAppContext());
        }
        return keyManager;
    }

    public final IcReader getIcReader() {
        if (null == icReader) {
            icReader = IcReader.getInstance(Content.getAppContext());
        }
        return icReader;
    }

    public final NfcReader getNfcReader() {
        if (null == nfcReader) {
            nfcReader = NfcReader.getInstance(Content.getAppContext());
        }
        return nfcReader;
    }

    public final MagReader getMagReader() {
        if (null == magReader) {
            magReader = MagReader.getInstance(Content.getAppContext());
        }
        return magReader;
    }

    public final PsamReader getPsamReader() {
        if (null == psamReader) {
            psamReader = PsamReader.getInstance(Content.getAppContext());
        }
        return psamReader;
    }

    /**
     * Builds the PIN settings object on its first call, after ensuring the key manager and EMV
     * instances exist, and reuses it afterwards.
     */
    public final PinSeting getPinSeting() {
        if (null == pinSeting) {
            //lazy init pinSetting
            getKeyManager();
            // getEmv fills the emv field that the PinSeting constructor reads on the next line.
            getEmv();
            pinSeting = new PinSeting(Content.getAppContext(), emv);
        }
        return pinSeting;
    }

    public final Device getDevice() {
        if (null == device) {
            device = Device.getInstance(Content.getAppContext());
        }
        return device;
    }

    public final PosSystem getPosSystem() {
        if (null == posSystem) {
            posSystem = PosSystem.getInstance(Content.getAppContext());
        }
        return posSystem;
    }

    public final Led getLed() {
        if (null == led) {
            led = Led.getInstance(Content.getAppContext());
        }
        return led;
    }

    public final Buzzer getBuzzer() {
        if (null == buzzer) {
            buzzer = Buzzer.getInstance(Content.getAppContext());
        }
        return buzzer;
    }

    public final RTC getRtc() {
        if (null == rtc) {
            rtc = RTC.getInstance(Content.getAppContext());
        }
        return rtc;
    }

    /**
     * Cancels the current device operation.
     */
    public final void cancelOperation() {
        // getDevice creates the device on demand, so the device field read next is already set
        // whenever this check passes.
        if (null != getDevice()) {
            device.cancelOperation();
        }
    }
}
