package br.com.talrezo.alvonia.bibliotecapinpad;

import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.LedsContactless;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.TipoNotificacao;

/**
 * What the pinpad shows to the user: messages, PIN prompts, menus and contactless LEDs.
 */
public interface InterfaceUsuarioPinpad {

    /**
     * Set through GestaoBibliotecaPinpad.obtemInstanciaAcessoDiretoPinpad, which hands it to the
     * pinpad on each call.
     */
    void mensagemNotificacao(String mensagem, TipoNotificacao tipoNotificacao);

    void notificacaoCapturaPin(NotificacaoCapturaPin notificacaoCapturaPin);

    void menu(Menu menu);

    void ledsProcessamentoContactless(LedsContactless leds);
}
