package br.com.talrezo.alvonia.bibliotecapinpad;

/**
 * Functions of the pinpad besides its commands.
 */
public interface AcessoFuncoesPinpad {

    /**
     * Stops what the pinpad is doing: the command waiting ends as cancelled.
     */
    void abort();
}
