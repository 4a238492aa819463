package br.com.talrezo.alvonia.bibliotecapinpad.definicoes;

import java.util.List;

/**
 * A menu that the pinpad asks the user to choose from.
 */
public class Menu {
    /**
     * Every field stays null, or 0 for the timeout, until its setter runs. Nothing checks the
     * values.
     */
    private List<String> opcoes;
    private String titulo;
    private int timeout;
    private MenuCallback callback;

    /**
     * Receives the chosen option, counted from 1 (0 when nothing was chosen).
     */
    public interface MenuCallback {
        void informaOpcaoSelecionada(int opcao);
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public void informaOpcoesMenu(List<String> opcoes) {
        this.opcoes = opcoes;
    }

    public void informaTituloMenu(String titulo) {
        this.titulo = titulo;
    }

    public void informaTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void informaMenuCallback(MenuCallback callback) {
        this.callback = callback;
    }

    public List<String> obtemOpcoesMenu() {
        return opcoes;
    }

    public String obtemTituloMenu() {
        return titulo;
    }

    public MenuCallback obtemMenuCallback() {
        return callback;
    }
}
