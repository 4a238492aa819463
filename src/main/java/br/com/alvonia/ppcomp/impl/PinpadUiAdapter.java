/*
 * Relays pin-pad user-interface events to the DSP callbacks. Notification messages become Text
 * calls with a numeric display type, PIN-capture progress becomes a masked digit string, and menus
 * go through MenuStart then MenuShow, with the chosen option handed back to the menu's own
 * callback. Each entry point does nothing while callbacks is null. The only state kept between
 * calls is pinEntryStarted: the first DSP_INICIA_PIN sets it and DSP_ENCERRA_PIN clears it, so the
 * PIN header Text is sent once per PIN entry.
 */
package br.com.alvonia.ppcomp.impl;

import br.com.alvonia.ppcomp.IPPCompDSPCallbacks;
import br.com.talrezo.alvonia.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.LedsContactless;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.Menu;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.NotificacaoCapturaPin;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.TipoNotificacao;
import br.com.talrezo.gpos720.TraceLogger;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.PatternSyntaxException;

/**
 * Translates pin-pad display and menu calls into the DSP callback interface.
 */
class PinpadUiAdapter implements InterfaceUsuarioPinpad {

    // === Constants ==========================================================

    // Logger.
    private static final TraceLogger logger = new TraceLogger(PinpadUiAdapter.class.getSimpleName());

    // === Fields =============================================================

    // DSP callbacks that receive the display and menu calls.
    IPPCompDSPCallbacks callbacks;
    // Set once the PIN header text has been shown for the current PIN entry.
    private boolean pinEntryStarted;

    /**
     * {@inheritDoc}
     */
    @Override
    public void mensagemNotificacao (String message, TipoNotificacao tipoNotificacao) {
        // Notification kinds that reach the default case keep type 0 and are still sent to Text.
        long type = 0L;

        // With no callbacks, pinEntryStarted is left as it is, even for DSP_ENCERRA_PIN.
        if (callbacks == null) {
            return;
        }

        // --- Content and display type ---------------------------------------
        if (message == null || message.isEmpty()) {
            // The end of a PIN entry still resets its state.
            if (tipoNotificacao == TipoNotificacao.DSP_ENCERRA_PIN) {
                pinEntryStarted = false;
            }
            callbacks.Clear();
            return;
        }

        // Only DSP_SENHA_INVALIDA fills this; every other kind sends an empty third argument.
        String multistring = "";

        switch (tipoNotificacao) {
            case DSP_LIVRE:
                type = 0L;
                break;
            case DSP_2X16:
                type = 256L;
                break;
            case DSP_PROCESSANDO:
                type = 69632L;
                break;
            case DSP_INSIRA_PASSE_CARTAO:
                type = 135170L;
                break;
            case DSP_APROXIME_INSIRA_PASSE_CARTAO:
                type = 200707L;
                break;
            case DSP_SELECIONE:
                type = 262144L;
                break;
            case DSP_SELECIONADO:
                type = 851968L;
                break;
            case DSP_APP_INVALIDA:
                type = 327680L;
                break;
            case DSP_SENHA_INVALIDA:
                type = 393220L;
                try {
                    // Digits in the message give the remaining attempts.
                    int remainingAttempt = Integer.parseInt(message.replaceAll("[\\D]", ""));
                    multistring = String.valueOf(remainingAttempt);
                }
                catch (NumberFormatException | PatternSyntaxException exception) {
                    // With no digits in the message, parseInt("") throws. The error is only
                    // logged, and the message is still sent with an empty multistring.
                    logger.logError(exception.toString());
                }
                break;
            case DSP_SENHA_ULTIMA_TENTATIVA:
                type = 589824L;
                break;
            case DSP_SENHA_BLOQUEADA:
                type = 524292L;
                break;
            case DSP_SENHA_VERIFICADA:
                type = 655360L;
                break;
            case DSP_CARTAO_BLOQUEADO:
                type = 458752L;
                break;
            case DSP_RETIRE_CARTAO:
                type = 720896L;
                break;
            case DSP_ATUALIZANDO_TABELAS:
                type = 786432L;
                break;
            case DSP_REAPRESENTE_CARTAO:
                type = 4096L;
                break;
            case DSP_INICIA_PIN:
                // PIN header once per PIN entry, then the PIN message.
                if (!pinEntryStarted) {
                    callbacks.Text(917504L, "", "");
                    pinEntryStarted = true;
                }
                // Clear runs on every DSP_INICIA_PIN, after the header on the first one, before
                // the message is shown with type 512.
                callbacks.Clear();
                type = 512L;
                break;
            case DSP_ENCERRA_PIN:
                // Only the state is reset here. A non-empty DSP_ENCERRA_PIN message is never shown
                // and does not clear the display, unlike an empty one.
                pinEntryStarted = false;
                return;
            default:
                break;
        }

        // Line breaks are passed on as carriage returns.
        message = message.replaceAll("\n", "\r");

        callbacks.Text(type, message, multistring);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notificacaoCapturaPin (NotificacaoCapturaPin notificacaoCapturaPin) {
        if (callbacks == null) {
            return;
        }

        String message = notificacaoCapturaPin.obtemMensagemCapturaPin();
        int pinDigits = notificacaoCapturaPin.obtemQuantidadeDigitosPin();

        // One asterisk per digit entered.
        StringBuilder digits = new StringBuilder();
        // The count sets the mask length, so 4 gives "****"; zero or a negative count gives an
        // empty string.
        for (int i = 0; i < pinDigits; i++) {
            digits.append("*");
        }

        // Uses the same type 512 as the DSP_INICIA_PIN message, so capture progress goes to the
        // same display type.
        callbacks.Text(512L, message, digits.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void menu (Menu menu) {
        if (callbacks == null) {
            return;
        }

        Menu.MenuCallback cb = menu.obtemMenuCallback();
        List<String> opts = menu.obtemOpcoesMenu();
        String title = menu.obtemTituloMenu();
        AtomicLong id = new AtomicLong();

        // MenuStart fills id, which MenuShow needs to address the same menu.
        int res = callbacks.MenuStart (title, id);

        // Keep only as many options as the menu accepts.
        if (res > 0 && opts.size () > res){
            // A positive result caps the option count, so six options with res 4 keep the first
            // four; zero or a negative res keeps them all.
            opts = opts.subList (0, res);
        }

        res = callbacks.MenuShow (id.get(), opts, -1);
        // The selection is passed on one higher, so a MenuShow result of 2 is reported as 3 and -1
        // as 0.
        cb.informaOpcaoSelecionada (res + 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ledsProcessamentoContactless (LedsContactless leds) {
        // LED notifications are ignored.
    }
}
