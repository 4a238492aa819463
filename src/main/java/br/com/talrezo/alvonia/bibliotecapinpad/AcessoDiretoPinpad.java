package br.com.talrezo.alvonia.bibliotecapinpad;

/**
 * Direct access to the pinpad: ABECS frames sent and received as bytes.
 */
public interface AcessoDiretoPinpad {

    /**
     * Makes a command ended by the user return as cancelled.
     */
    void HabilitaRetornoCancelado(boolean habilita);

    /**
     * Sends bytes to the pinpad.
     *
     * @return the number of bytes sent, or a negative error
     */
    int enviaComando(byte[] comando, int tamanho);

    /**
     * Receives what the pinpad answered: one ACK or EOT byte, or one whole frame.
     *
     * @param timeout how long to wait, in milliseconds
     * @return the number of bytes received, 0 when nothing arrived in time, or a negative error
     */
    int recebeResposta(byte[] resposta, long timeout);

    /**
     * Gives the app's own keys for PIN entry, or null to use the library's PIN screen.
     */
    void InformaTecladoPINVirtual(TecladoPINVirtual teclado);
}
