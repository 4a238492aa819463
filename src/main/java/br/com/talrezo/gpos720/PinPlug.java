/*
 * Connects native code to the smart-POS key manager and to an on-screen PIN keypad. getPIN checks
 * its parameters, loads or selects the key and fills PinSeting. It then starts PinEntry, or
 * launches PinPadActivity when the keypad views are missing, and blocks until waitingForPin is
 * cleared. The callbacks setStatus, mapErrorCode, setPinBlock and clearWaiting write static state
 * under the PinPlug.class lock, and getPIN resets that state before each entry and reads it
 * afterwards. The other entry points report key info, encrypt data and build key maps, and each
 * switches key group first when groupMode is on.
 */
package br.com.talrezo.gpos720;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Keep;

import br.com.talrezo.alvonia.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.TipoNotificacao;

import com.ftpos.library.smartpos.datautils.BytesTypeValue;
import com.ftpos.library.smartpos.datautils.IntArrayTypeValue;
import com.ftpos.library.smartpos.keymanager.KeyManager;
import com.ftpos.library.smartpos.pin.PinSeting;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * this class implements the individual methods that are the entry points from the native code into the Java code.
 */
public class PinPlug {
    /**
     * getPIN, getKeyInfo and encryptData pair nest('+') with nest('-') on every return path, so
     * the indentation depth goes back to its starting value; getPIN pushes twice, around the
     * parameter checks and around the whole call.
     */
    static final TraceLogger log = new TraceLogger(PinPlug.class.getSimpleName());
    //singleton support
    private static PinPlug instance = null;

    //flow control and state
    static volatile boolean pinActive = false;
    static volatile boolean waitingForPin = false;
    /**
     * -99 means no result yet and is set before each entry. getPIN's switch turns 0 into success,
     * -1 into resultCode, -2 into -402, -3 into -400 and -4 into -7; any other value, including
     * -99, gives -7.
     */
    static volatile int status = -99;
    /**
     * Set only through setGroupMode. When true, each key operation first selects the PIN or DAT
     * key group instead of relying on the default group.
     */
    private static boolean groupMode = false;
    /**
     * Derived from the keypad's ObtemBeep in applyKeypad. When true, getPIN turns the buzzer off
     * for the entry and back on afterwards.
     */
    private static boolean buzzerMuted;

    //resultController
    private static int resultCode = 0;
    /**
     * Zeroed at the start of each getPIN, filled by setPinBlock, and copied to cPinCript only when
     * status ends at 0.
     */
    private static final byte[] pinBlock = new byte[8]; //this byte array has to contain ONLY the 8bytes long encrypted PIN block

    //native function polled for a hardware cancel during PIN entry.
    static native boolean testCancel();


    static {
        //Selects the default key group.
        SmartPosServices.getInstance().getKeyManager().setKeyGroupName("ABECS_KEY_GROUP");
    }

    private PinPlug(){}

    /**
     * The null check is repeated inside the lock so that two threads racing past the first check
     * still create only one instance.
     */
    public static PinPlug getInstance(){
        if (instance == null) {
            synchronized (PinPlug.class) {
                if (instance == null)
                    instance = new PinPlug();
            }
        }
        return instance;
    }

    //CALLBACKS BELOW, CALLED FROM NATIVE CODE.

    @Keep
    public static int getPIN(byte []cTitle, boolean bDukpt, String cPan, int nNumKey, int nMinDigi, int nMaxDigi, boolean bPinNull, boolean bOffPin, boolean bRandomKeyboard, int nTimeout, byte []cKeyBuffer, byte []cPinCript, byte []cKsn)
    {
        // ISO-8859-1 maps each byte to exactly one char, so any native byte decodes without error.
        String title = new String(cTitle, StandardCharsets.ISO_8859_1);
        BytesTypeValue ksn = new BytesTypeValue();

        KeyManager km =SmartPosServices.getInstance().getKeyManager();
        PinSeting pn=SmartPosServices.getInstance().getPinSeting();

        byte[] kcv={0,0,0};
        // Module 1 is used for every DUKPT KSN export and increment in this class.
        int key_module_num = 1;

        log.nest('+');

        if(km==null)
        {
            log.nest('-');
            return -7;
        }

        if(groupMode)
        {
            int ires = km.setKeyGroupName("ABECS_KEY_GROUP_PIN");
            if(ires!=0){
                log.nest('-');
                return -7;
            }
        }
        String keyPan = cPan;
        // For the KCV check, 1 selects the DUKPT key and 2 the working key.
        int keyType = bDukpt ? 1 : 2;
        int errorCode = 0;

        //parametros
        log.nest('+');
        // The first check that fails decides the code: -8 for a bad parameter, and -406 when the
        // key's KCV cannot be read. Example: timeout 30, digits 4..12, a 16-digit PAN and key 5
        // pass all five checks. PAN length, key range and KCV are checked only for online PIN
        // (bOffPin false).
        if ((nTimeout < 0 || nTimeout > 60))
        {
            errorCode = -8;
        }
        else if (!(nMinDigi >= 0 && (nMinDigi <= nMaxDigi)) || !(nMaxDigi <= 12))
        {
            errorCode = -8;
        }
        else if (!bOffPin && (keyPan.length() < 13 || keyPan.length() > 19))
        {
            errorCode = -8;
        }
        else if (!bOffPin & (!(nNumKey >= 0 && nNumKey <= 99)))
        {
            errorCode = -8;
        }
        else if(!bOffPin && km.getKeyKCV(keyType,nNumKey,new BytesTypeValue())!=0)
        {
            errorCode = -406;
        }
        log.nest('-');
        if(errorCode!=0)
        {
            log.nest('-');
            return errorCode;
        }

        //pin em claro ou chave de trabalho
        if(!bDukpt && !bOffPin)
        {
            // For a working key, cKeyBuffer is loaded into index nNumKey before entry; the SDK
            // result 111 is accepted as well as 0.
            int ires = km.loadSymKey(4, nNumKey, 2, 2, nNumKey, cKeyBuffer, cKeyBuffer.length, kcv);
            if(ires != 0 && ires!=111)
            {
                log.nest('-');
                return -7;
            }
        }

        //set pinsettings
        if(!bOffPin)
        {
            // The PIN key type is 1 for DUKPT and 4 otherwise, which is not the same numbering as
            // keyType above.
            pn.setOnlinePinKeyType(bDukpt? 1 : 4);
            pn.setOnlinePinKeyIndex(nNumKey);
            pn.setOnlinePinByPass(bPinNull);
            pn.setOnlinePinBlockFormat(0);
        }

        pn.setPan(cPan);

        pn.setTimeout(nTimeout);
        pn.setRandomkeyboard(bRandomKeyboard);

        pn.setMinPinLen(nMinDigi);
        pn.setMaxPinLen(nMaxDigi);

        pn.setOptionPinLenLessThanMinValue(0);
        pn.setOptionAllowGreaterThanMaxValue(0);

        // The zero-length option is set only when a null PIN is not allowed; otherwise pn keeps
        // whatever value it already holds.
        if(!bPinNull)
            pn.setOptionZeroPinLen(0);


        PinEntry pinEntry = new PinEntry(title);
        UI.showMessage(pinEntry.title, TipoNotificacao.DSP_INICIA_PIN);

        // The keypad is built from PinEntry's static activity, view and key map. If any of them is
        // missing, errorCode becomes -7 and the fallback activity below is used instead.
        if( PinEntry.activityRef == null || PinEntry.activityRef.get() == null ||
                PinEntry.viewRef == null || PinEntry.viewRef.get() == null ||
                PinEntry.keyIdMap == null ){
            errorCode = -7;
        }else{
            // The buttons are listed in digit order, so an array index equals its digit (index 0
            // is TECLA_0).
            Button[] pinKeypadButtons = {
                    PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_0)),
                    PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_1)),
                    PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_2)),
                    PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_3)),
                    PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_4)),
                    PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_5)),
                    PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_6)),
                    PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_7)),
                    PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_8)),
                    PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_9))
            };
            Button pinKeypadOk     = PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_CONFIRMA));
            Button pinKeypadCancel = PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_CANCELA));
            Button pinKeypadDel = PinEntry.viewRef.get().findViewById(PinEntry.findKeyId(PinEntry.keyIdMap, IdentificacaoTeclaPIN.TECLA_VOLTA));
            View pinKeypadView     = PinEntry.viewRef.get();

            pinEntry.pinSettings.setButtonNum(pinKeypadButtons);
            pinEntry.pinSettings.setButtonOK(pinKeypadOk);
            pinEntry.pinSettings.setButtonCancel(pinKeypadCancel);
            pinEntry.pinSettings.setButtonDel(pinKeypadDel);
            pinEntry.pinSettings.setButtonKeyboard(pinKeypadView);

            pinEntry.startPinInput();
        }

        // The fallback starts PinPadActivity with the title in the "Text" extra.
        // FLAG_ACTIVITY_NEW_TASK is required because it starts from the application context, not
        // from an Activity. If the activity cannot be found, getPIN returns -7.
        if(errorCode != 0){
            Bundle bundle = new Bundle();
            bundle.putString("Text", title);
            Intent activity = new Intent(Content.getAppContext(), PinPadActivity.class).putExtras(bundle);
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                Content.getAppContext().startActivity(activity);
            } catch (ActivityNotFoundException e) {
                log.nest('-');
                return -7;
            }
        }

        if(buzzerMuted)
            SmartPosServices.getInstance().getBuzzer().enableBuzzer(0);
        // Stops the screen from turning off during entry, passing nTimeout; it is switched back on
        // after the wait.
        SmartPosServices.getInstance().getPosSystem().enableTurningOffScreen(false, nTimeout);
        // The result state is reset before any thread can deliver a result, so values from an
        // earlier entry are never read back.
        resultCode = 0;
        status = -99;
        Arrays.fill(pinBlock, (byte) 0); // must clean pinBlock in each cycle
        // Set before the polling thread starts, so a hardware cancel that comes at once still
        // finds waitingForPin true.
        waitingForPin = true;
        pinActive = true;

        // Polls native testCancel every 50 ms until pinActive drops. That happens on a hardware
        // cancel, in mapErrorCode for -536805356, or after the wait loop below. Under the lock, a
        // cancel sets status -2 and cancels the SDK operation only while still waiting, so it
        // cannot overwrite a result already delivered.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (pinActive) {
                    boolean hardwareCancel=testCancel();
                    if(hardwareCancel)
                    {
                        synchronized (PinPlug.class) {
                            pinActive = false;
                            if(waitingForPin)
                            {
                                PinPlug.status = -2;
                                SmartPosServices.getInstance().cancelOperation();
                                waitingForPin=false;
                            }
                        }
                    }
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        log.logError(e.toString());
                    }
                }
            }
        }).start();


        // Busy-waits in 50 ms steps with no timeout of its own. The loop ends only when
        // clearWaiting or the cancel thread clears waitingForPin.
        while(waitingForPin)
        {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                log.logError(e.toString());
            }
        }
        // Clearing pinActive ends the polling thread once the wait is over.
        synchronized (PinPlug.class) {
            pinActive = false;
        }
        SmartPosServices.getInstance().getPosSystem().enableTurningOffScreen(true, 0);
        if(buzzerMuted)
            SmartPosServices.getInstance().getBuzzer().enableBuzzer(1);

        switch (status){
            case 0:
                System.arraycopy(pinBlock,0, cPinCript ,0, 8);
                if(bDukpt)
                {
                    // The KSN is exported before increaseKSN, so cKsn receives the counter that
                    // was current during this entry. The first 10 bytes are copied.
                    km.exportDukptKsn(key_module_num, nNumKey, ksn);
                    System.arraycopy(ksn.getData(),0,cKsn,0,10);

                    int res= km.increaseKSN(key_module_num, nNumKey);
                    if(res!=0)
                    {
                        log.nest('-');
                        return -7;
                    }
                }
                log.nest('-');
                return 0;
            case -4:
                log.nest('-');
                return -7;
            case -2: // cancelled through testCancel
                log.nest('-');
                return -402;
            case -3:
                log.nest('-');
                return -400;
            case -1:
                log.nest('-');
                return resultCode;
        }

        log.nest('-');
        return -7;
    }


    /** Get key info
     * @param bPin PIN (true) / DAT (false)
     * @param bDukpt Dukpt key (true) / working key (false)
     * @param bkeyNum DES key number (0 to 99)
     * @param keysn Buffer receiving the KSN (10 bytes)
     * @return Error code
     */

    @Keep
    public static int getKeyInfo(boolean bPin, boolean bDukpt, int bkeyNum, byte[] keysn) {
        BytesTypeValue ksn = new BytesTypeValue();
        int key_module_num = 1;
        KeyManager km = SmartPosServices.getInstance().getKeyManager();
        log.nest('+');
        if(km==null)
        {
            log.nest('-');
            return -7;
        }

        // Key numbers outside 0..99 are rejected with -8 before any group switch.
        if(!(bkeyNum >= 0 && bkeyNum<=99))
        {
            log.nest('-');
            return -8;
        }

        if(groupMode)
        {
            // In group mode, bPin chooses between the PIN and DAT key groups.
            String group = bPin?"ABECS_KEY_GROUP_PIN" : "ABECS_KEY_GROUP_DAT";
            int ires = km.setKeyGroupName(group);
            if(ires!=0)
            {
                log.nest('-');
                return -7;
            }
        }
        if(bDukpt)
        {
            // A DUKPT key must have an exportable KSN; its first 10 bytes go to keysn. A working
            // key only needs getKeyStatus(2, …) to return 0. Either failure gives -406.
            int ires=km.exportDukptKsn(key_module_num, bkeyNum, ksn);
            if(ires!=0)
            {
                log.nest('-');
                return -406;
            }
            System.arraycopy(ksn.getData(),0,keysn,0,10);
        }
        else
        {
            int ires=km.getKeyStatus(2, bkeyNum);
            if(ires!=0)
            {
                log.nest('-');
                return -406;
            }
        }
        log.nest('-');
        return 0;
    }

    @Keep
    public static int encryptData(boolean bDukpt, int bkeyNum, byte[] bKey, byte[] pInDat, byte[] pOutEnc,
                                  byte[] ksn, int inDat, boolean bDes)
    {
        int key_module_num = 1;
        // The algorithm is 1 for DES and 2 otherwise; encryption uses an all-zero 8-byte IV.
        int algo = bDes ? 1 : 2;
        byte[] kcv={0,0,0};
        byte[] iv={0,0,0,0,0,0,0,0};

        BytesTypeValue ksn_by = new BytesTypeValue();
        BytesTypeValue data_enc = new BytesTypeValue();

        KeyManager km = SmartPosServices.getInstance().getKeyManager();
        log.nest('+');

        if(km==null)
        {
            log.nest('-');
            return -7;
        }

        if(groupMode)
        {
            String group = "ABECS_KEY_GROUP_DAT";
            int res=km.setKeyGroupName(group);
            if(res!=0)
            {
                log.nest('-');
                return -7;
            }
        }
        if(bDukpt)
        {
            // The DUKPT path encrypts, then exports the 10-byte KSN, then increments it. Any
            // failing step returns -7 before the next one runs.
            int res = km.symEncryptByIndex(key_module_num, bkeyNum, 2, algo, iv, 8, pInDat, pInDat.length ,2, data_enc);
            if(res!=0)
            {
                log.nest('-');
                return -7;
            }
            res =km.exportDukptKsn(key_module_num, bkeyNum, ksn_by);
            if(res!=0)
            {
                log.nest('-');
                return -7;
            }
            System.arraycopy(ksn_by.getData(),0,ksn,0,10);
            res= km.increaseKSN(key_module_num, bkeyNum);
            if(res!=0)
            {
                log.nest('-');
                return -7;
            }
        }
        else
        {
            // The working key from bKey is loaded into module 5 at index bkeyNum, and that index
            // is then used to encrypt. A load result of 111 counts as success; other load failures
            // give -406.
            int res = km.loadSymKey(5, bkeyNum, 2, 2, bkeyNum, bKey, bKey.length, kcv);

            if(res != 0 && res!=111)
            {
                log.nest('-');
                return -406;
            }
            res = km.symEncryptByIndex(5, bkeyNum, 2, algo, iv, 8, pInDat, pInDat.length , 2, data_enc);
            if(res!=0)
            {
                log.nest('-');
                return -7;
            }
        }
        // Exactly pOutEnc.length bytes are copied from the result, so the caller's buffer size
        // sets the output length.
        System.arraycopy(data_enc.getData(),0,pOutEnc,0,pOutEnc.length);
        log.nest('-');
        return 0;
    }

    @Keep
    public static int getKeyMapFromFile(int keyType, int keyClass, byte[] kyMap)
    {
        String line = null;
        byte lineKeyClass=0;

        try {

            // Each line of keymap.dat has fixed columns: chars 0-1 give the slot, char 2 the key
            // class, char 3 the key type and chars 4-5 the value, all decimal. Example: "07" "0"
            // "2" "14" with keyClass 0 and keyType 2 sets kyMap[7] = 14. Slots outside kyMap are
            // skipped. A missing file returns -406 and other read errors return -7.
            InputStream dataFile = Content.getAppContext().getAssets().open("keymap.dat");
            BufferedReader reader = new BufferedReader(new InputStreamReader(dataFile));

            while ((line = reader.readLine()) != null) {
                int slot;

                lineKeyClass = (byte) Integer.parseInt(line.substring(2, 3));
                if(lineKeyClass != keyClass) continue;
                if(Integer.parseInt(line.substring(3, 4)) != keyType) continue;
                slot = Integer.parseInt(line.substring(0, 2));
                if(slot >= kyMap.length) continue;
                kyMap[slot] = (byte)Integer.parseInt(line.substring(4, 6));
            }
            reader.close();

        } catch (FileNotFoundException e) {
            return -406;
        }catch (IOException e) {
            log.logError(e.toString());
            return -7;
        }

        return 0;
    }

    @Keep
    public static int getKeyMapFromSdk(boolean bPin, boolean bDukpt, byte[] kyMap)
    {
        int keyDukpt = bDukpt?1:2;
        String keyManagerGroupValue = bPin?"ABECS_KEY_GROUP_PIN":"ABECS_KEY_GROUP_DAT";
        KeyManager km = SmartPosServices.getInstance().getKeyManager();
        IntArrayTypeValue keyIndex=new IntArrayTypeValue();

        // The group is chosen by bPin whatever groupMode is. Outside group mode it is reset to the
        // default afterwards, even when getInstalledKey fails.
        int res=km.setKeyGroupName(keyManagerGroupValue);
        if(res!=0)
        {
            return -7;
        }
        res = km.getInstalledKey(200, keyIndex);
        // Out of group mode the default group is selected again for the other key operations.
        if(!groupMode)
            km.setKeyGroupName("ABECS_KEY_GROUP");
        if(res != 0)
        {
            return -7;
        }

        for(int key : keyIndex.getmData())
        {
            // Each installed index is read as hex digits. Digit 1 must equal keyDukpt, and digits
            // 2-3 give the slot. Example: 0x1205 gives "1205"; digit '2' means a working key and
            // "05" sets kyMap[5] = 1.
            String hexVal=Integer.toHexString(key);
            if(Integer.parseInt(hexVal.substring(1, 2),16) == keyDukpt)
                kyMap[Integer.parseInt(hexVal.substring(2, 4),16)]=1;
        }

        return 0;
    }

    @Keep
    public static void setGroupMode(int value)
    {
        // Only the value 1 turns group mode on; any other value turns it off.
        groupMode = value == 1;
    }


    /**
     * Callback. Sets the PIN entry status.
     */
    static void setStatus(int value) {
        synchronized (PinPlug.class) {
            PinPlug.status = value;
        }
    }

    /**
     * Callback. Maps a keyboard error code to the result code.
     * @param error keyboard error code
     */
    static void mapErrorCode(int error) {
        synchronized (PinPlug.class) {
            // This code also clears pinActive, which stops the polling thread, and it maps to -402
            // like code 20. Codes 89, 92 and 94 map to -400, -409 and -410, codes 25536, 27011 and
            // 27012 map to -1, and anything else maps to -403. getPIN returns resultCode only when
            // status is -1.
            if (error == -536805356)
                pinActive = false;

            switch (error) {
                case -536805356:
                case 20: {
                    resultCode = -402;
                    break;
                }

                case 89: {
                    resultCode = -400;
                    break;
                }

                case 92: {
                    resultCode = -409;
                    break;
                }

                case 94: {
                    resultCode = -410;
                    break;
                }

                case 25536:
                case 27011:
                case 27012: {
                    resultCode = -1;
                    break;
                }

                default: {
                    resultCode = -403;
                    break;
                }
            }
        }
    }

    /**
     * Callback. Ends the wait for the PIN entry.
     */
    static void clearWaiting() {
        // Ends getPIN's wait loop, which then reads status, resultCode and pinBlock.
        synchronized (PinPlug.class) {
            waitingForPin = false;
        }
    }

    static boolean isWaiting(){
        synchronized (PinPlug.class) {
            return waitingForPin;
        }
    }

    /**
     * Callback. Stores the encrypted PIN block (8 bytes).
     * @param block encrypted PIN block
     */
    static void setPinBlock(byte[] block) {
        // Copies the first 8 bytes. A null block is ignored, so pinBlock stays zeroed from the
        // start of the cycle.
        synchronized (PinPlug.class) {
            if(block != null)
                System.arraycopy(block, 0, pinBlock, 0, 8);
        }
    }

    /**
     * A null keypad leaves buzzerMuted unchanged but is still passed on to PinEntry and
     * PinPadActivity.
     */
    static void applyKeypad(TecladoPINVirtual tecladoPINVirtual){
        if(tecladoPINVirtual != null) {
            buzzerMuted = !tecladoPINVirtual.ObtemBeep();
        }
        PinEntry.bindKeypad(tecladoPINVirtual);
        PinPadActivity.setVirtualKeyboard(tecladoPINVirtual);
    }
}
