package br.com.talrezo.gpos720;

import androidx.annotation.Keep;

import br.com.talrezo.alvonia.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.TipoNotificacao;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * Processa os eventos re específicos do menu e do pinpad gráfico.
 */
public class UI implements Menu.MenuCallback {

    private static final TraceLogger log = new TraceLogger(UI.class.getSimpleName());

    /** Properties for singleton instance */
    private static UI instance = null;
    private final AtomicInteger selectedOption = new AtomicInteger();
    private final AtomicBoolean menuDone = new AtomicBoolean();

    /** Pinpad App Instances */
    InterfaceUsuarioPinpad pinpad;

    /** Constructor */
    private UI() {}

    /** Singleton retrieve from instance. */
    public static UI getInstance() {
        if (instance == null) {
            synchronized (UI.class) {
                if (instance == null) {
                    instance = new UI();
                }
            }
        }
        return instance;
    }

    @Override public void informaOpcaoSelecionada(int opcao) {
        selectedOption.set(opcao);
        menuDone.set(true);
    }

    /**
     * menu method
     * @param title Menu title.
     * @param items Options to be displayed
     * @param timeout menu timeout
     * @return selected option.
     */
    @Keep
    public static int menu(byte[] title, byte[][] items, int timeout) {
        // Without a pinpad interface nothing is shown and -1 is returned at once.
        if(getInstance().pinpad == null){
            return -1;
        }

        final Menu menu = new Menu();
        String[] menuItemList = new String[items.length];
        for(int i = 0; i < items.length; i++){
            menuItemList[i] = new String(items[i], StandardCharsets.ISO_8859_1);
        }
        menu.informaOpcoesMenu(Arrays.asList(menuItemList));
        menu.informaTituloMenu(new String(title, StandardCharsets.ISO_8859_1));
        menu.informaTimeout(timeout);
        menu.informaMenuCallback(getInstance());

        //invoca menugrafico
        getInstance().menuDone.set(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The menu runs on its own thread because the caller blocks below until
                // informaOpcaoSelecionada() is called.
                getInstance().pinpad.menu(menu);
            }
        }).start();

        while(!getInstance().menuDone.get()){
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) { }
        }

        // Options arrive 1-based; 1 returns 0, and a reported 0 returns -1.
        return getInstance().selectedOption.get()-1;
    }

    /**
     * this function request pin on pin pad display.
     * @param msg String ( title ) shown on Pinpad screen.
     * @param digitCount numbers of digits now entered into pin pad.
     * @return 0, or -1 when no pinpad interface is set.
     */
    @Keep
    public static int pindata(byte[] msg, int digitCount) {
        return requestPin(new String(msg, StandardCharsets.ISO_8859_1), digitCount);
    }

    public static int requestPin(String message, int digitCount) {
        if(getInstance().pinpad == null){
            return -1;
        }

        NotificacaoCapturaPin requestPin = new NotificacaoCapturaPin();
        requestPin.informaMensagemCapturaPin(message);
        requestPin.informaQuantidadeDigitosPin(digitCount);
        getInstance().pinpad.notificacaoCapturaPin(requestPin);

        return 0;
    }

    /**
     * @param msg message to display to the user.
     * @param msgType message identifier.
     * @return 0, or -1 on an unknown type or when no pinpad interface is set.
     */
    @Keep
    public static int message(byte[] msg, int msgType) {
        TipoNotificacao enumTipoNotificacao;
        try {
            // An out-of-range msgType throws from the array index and becomes -1.
            enumTipoNotificacao = TipoNotificacao.values()[msgType];
        } catch(Exception e) {
            return -1;
        }

        return showMessage(new String(msg, StandardCharsets.ISO_8859_1), enumTipoNotificacao);
    }

    /**
     * Show message on pinpad screen.
     * @param message message to show
     * @param tipoNotificacao type of request
     * @return 0, or -1 when no pinpad interface is set.
     */
    public static int showMessage(String message, TipoNotificacao tipoNotificacao) {
        if (getInstance().pinpad == null) {
            return -1;
        }
        getInstance().pinpad.mensagemNotificacao(message, tipoNotificacao);
        return 0;
    }

}
