package br.com.alvonia.ppcomp;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import br.com.alvonia.ppcomp.exceptions.PPCompInvCallException;
import br.com.alvonia.ppcomp.impl.PPCompImpl;
import br.com.talrezo.alvonia.bibliotecapinpad.GestaoBibliotecaPinpad;
import br.com.talrezo.alvonia.bibliotecapinpad.TecladoPINVirtual;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implementação final da classe de comunicação com o componente de pagamento
 */
public class PPComp extends PPCompImpl implements IPPCompConstants {
    private static volatile PPComp instance = null;

    /**
     * Returns the one shared instance. The context only matters on the first call; later calls
     * return the existing object whatever context they pass.
     */
    public static PPComp getInstance(Context context) {
        if (instance == null)
            synchronized (PPComp.class) {
                if (instance == null)
                    instance = new PPComp(context);
            }
        return instance;
    }

    /**
     * The context argument is neither stored nor used here.
     */
    public PPComp(Context context) {

    }

    /**
     * The url is ignored, and opening always goes through the parameterless PP_Open.
     */
    public void PP_Open(String url) throws PPCompException {
        PP_Open();
    }

    /**
     * Failures never leave this method as exceptions. The error is logged and turned into a
     * response of the command's first three characters plus the error code padded to at least
     * three digits. Code 15 for command "OPN..." gives "OPN015", and code 1000 gives "OPN1000".
     */
    public String PP_SendCmd(String data) {
        try {
            // With no session, the call takes the same error path as a failed command.
            if (session == null) {
                throw new PPCompInvCallException();
            }
            return session.sendCommand(data);
        } catch (PPCompException ex) {
            log.logError(ex.getDescription());
            // Resposta de erro: código do comando seguido do código de erro com três dígitos
            String commandCode = data.substring(0, 3);
            String errorCode = String.format(Locale.getDefault(),"%03d",ex.getErrorCode());
            return commandCode + errorCode;
        }

    }

    /**
     * Define o uso do teclado virtual, mapeando as teclas.
     *
     * @param tecla1    Botão de tecla 1
     * @param tecla2    Botão de tecla 2
     * @param tecla3    Botão de tecla 3
     * @param tecla4    Botão de tecla 4
     * @param tecla5    Botão de tecla 5
     * @param tecla6    Botão de tecla 6
     * @param tecla7    Botão de tecla 7
     * @param tecla8    Botão de tecla 8
     * @param tecla9    Botão de tecla 9
     * @param tecla0    Botão de tecla 0
     * @param cancel    Tecla de cancelamento
     * @param confirm   Tecla de confirmação
     * @param clear     Botão para limpar último dígito digitado
     * @param parentAct Activity que contém a View que sera usada para setar os botões do teclado virtual no Provedor
     */
    public void PP_SetKbd(Button tecla1, Button tecla2, Button tecla3,
                          Button tecla4, Button tecla5, Button tecla6, Button tecla7,
                          Button tecla8, Button tecla9, Button tecla0,
                          Button cancel, Button confirm, Button clear, Activity parentAct, boolean disableBeep) {
        // Without directAccess the call does nothing. If the activity or any of the thirteen
        // buttons is null, the virtual keyboard is cleared by passing null instead of being
        // configured.
        if (directAccess == null) {
            return;
        }else if(parentAct == null || tecla0 == null || tecla1 == null || tecla2 == null
                || tecla3 == null || tecla4 == null || tecla5 == null || tecla6 == null || tecla7 == null
                || tecla8 == null || tecla9 == null || cancel == null || clear == null || confirm == null){
            directAccess.InformaTecladoPINVirtual(null);
            return;
        }
        // The container of tecla0 is the first view offered for building the keyboard.
        View parentView = (View) tecla0.getParent();
        // Only the buttons' view ids are handed over, keyed by key identity, and the clear button
        // maps to TECLA_VOLTA.
        Map<IdentificacaoTeclaPIN, Integer> identificacoes = new HashMap<>();
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_0, tecla0.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_1, tecla1.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_2, tecla2.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_3, tecla3.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_4, tecla4.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_5, tecla5.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_6, tecla6.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_7, tecla7.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_8, tecla8.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_9, tecla9.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_CANCELA, cancel.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_VOLTA, clear.getId());
        identificacoes.put(IdentificacaoTeclaPIN.TECLA_CONFIRMA, confirm.getId());

        TecladoPINVirtual ptVirtual = GestaoBibliotecaPinpad.CriaInstanciaTecladoVirtual(parentAct, parentView, identificacoes);
        if (ptVirtual == null) {
            // Nova tentativa usando a View raiz
            ptVirtual = GestaoBibliotecaPinpad.CriaInstanciaTecladoVirtual(parentAct, tecla0.getRootView(), identificacoes);
        }
        // The flag is inverted, so disableBeep true turns the beep off. A keyboard still null
        // after both attempts is passed on as null, with no beep setting.
        if (ptVirtual != null) {
            ptVirtual.ConfiguraBeep(!disableBeep);
        }
        directAccess.InformaTecladoPINVirtual(ptVirtual);
    }
    /**
     * Define o uso do teclado virtual, mapeando as teclas.
     *
     * @param tecla1    Botao da tecla 1
     * @param tecla2    Botao da tecla 2
     * @param tecla3    Botao da tecla 3
     * @param tecla4    Botao da tecla 4
     * @param tecla5    Botao da tecla 5
     * @param tecla6    Botao da tecla 6
     * @param tecla7    Botao da tecla 7
     * @param tecla8    Botao da tecla 8
     * @param tecla9    Botao da tecla 9
     * @param tecla0    Botao da tecla 0
     * @param cancel    Botao da tecla de cancelamento
     * @param confirm   Botao da tecla de confirmação
     * @param clear     Botao para limpar último dígito digitado
     * @param parentAct Activity que contém a View que sera usada para setar os botões do teclado virtual no Provedor
     */
    public void PP_SetKbd(Button tecla1, Button tecla2, Button tecla3,
                          Button tecla4, Button tecla5, Button tecla6, Button tecla7,
                          Button tecla8, Button tecla9, Button tecla0,
                          Button cancel, Button confirm, Button clear, Activity parentAct) {
        // This overload keeps the beep enabled.
        PP_SetKbd(tecla1, tecla2, tecla3,
                  tecla4,tecla5,tecla6,tecla7,
                  tecla8,tecla9,tecla0,
                  cancel,confirm,clear,parentAct,false);

    }

}
