/*
 * Holds what an app hands over when it draws the PIN keys on its own screen: the activity, the
 * view with the keys, and a map from each key's identification to its view id. It also carries a
 * beep switch that starts on. AcessoPinpadGPOS720 passes such an object on to PinPlug.applyKeypad.
 */
package br.com.talrezo.alvonia.bibliotecapinpad;

import android.app.Activity;
import android.view.View;

import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;

import java.util.Map;

/**
 * The app's own PIN keys: the activity, the view that holds them and the view id of each key.
 */
public class TecladoPINVirtual {
    private final Activity activity;
    private final View view;
    private final Map<IdentificacaoTeclaPIN, Integer> teclas;
    private boolean beep = true;

    /**
     * Package-private, so only code of this package builds one. The map reference is stored as
     * given, so later changes to the caller's map show through ObtemIdentificacaoTeclasPorId.
     */
    TecladoPINVirtual(Activity activity, View view, Map<IdentificacaoTeclaPIN, Integer> teclas) {
        this.activity = activity;
        this.view = view;
        this.teclas = teclas;
    }

    public void ConfiguraBeep(boolean beep) {
        this.beep = beep;
    }

    public boolean ObtemBeep() {
        return beep;
    }

    public Activity ObtemActivity() {
        return activity;
    }

    public View ObtemView() {
        return view;
    }

    public Map<IdentificacaoTeclaPIN, Integer> ObtemIdentificacaoTeclasPorId() {
        return teclas;
    }
}
