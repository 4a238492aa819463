package br.com.talrezo.alvonia.bibliotecapinpad.definicoes;

/**
 * The pinpad library of this terminal cannot be had.
 */
public class BibliotecaPinpadNaoEncontradaExcecao extends Exception {
    /**
     * Checked, so each caller must catch or declare it.
     */
    public BibliotecaPinpadNaoEncontradaExcecao(String mensagem) {
        super(mensagem);
    }
}
