package br.com.talrezo.alvonia.bibliotecapinpad;

import android.app.Activity;
import android.view.View;

import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.BibliotecaPinpadNaoEncontradaExcecao;
import br.com.talrezo.alvonia.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;
import br.com.talrezo.gpos720.AcessoPinpadGPOS720;

import java.util.Map;

/**
 * Hands out the pinpad of this terminal (GPOS720) and the app's virtual PIN keyboards.
 */
public final class GestaoBibliotecaPinpad {

    private GestaoBibliotecaPinpad() {
    }

    /**
     * @param interfaceUsuario where the pinpad's messages, PIN prompts and menus go
     */
    public static AcessoDiretoPinpad obtemInstanciaAcessoDiretoPinpad(InterfaceUsuarioPinpad interfaceUsuario)
            throws BibliotecaPinpadNaoEncontradaExcecao {
        // The given interface is set on the pinpad on every call, not only the first.
        return obtemPinpad().informaInterfaceUsuario(interfaceUsuario);
    }

    public static AcessoFuncoesPinpad obtemInstanciaAcessoFuncoesPinpad() throws BibliotecaPinpadNaoEncontradaExcecao {
        return obtemPinpad();
    }

    /**
     * A LinkageError, such as UnsatisfiedLinkError, becomes the checked exception, with the
     * error's text as its message.
     */
    private static AcessoPinpadGPOS720 obtemPinpad() throws BibliotecaPinpadNaoEncontradaExcecao {
        try {
            return AcessoPinpadGPOS720.getInstance();
        } catch (LinkageError e) {
            // the pinpad engine (native library) cannot be loaded
            throw new BibliotecaPinpadNaoEncontradaExcecao(e.toString());
        }
    }

    /**
     * @return the keyboard, or null when the view does not hold every key id
     */
    public static TecladoPINVirtual CriaInstanciaTecladoVirtual(Activity activity, View view,
                                                               Map<IdentificacaoTeclaPIN, Integer> teclas) {
        // Missing input gives null rather than an exception, the same as a missing key.
        if (activity == null || view == null) {
            return null;
        }
        // Every mapped id must be found in the view. One missing id makes the whole result null,
        // and an empty map passes.
        for (Integer id : teclas.values()) {
            if (view.findViewById(id) == null) {
                return null;
            }
        }
        return new TecladoPINVirtual(activity, view, teclas);
    }
}
