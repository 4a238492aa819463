/*
 * A plain holder filled through the informa setters and read through the obtem getters, with
 * neither value checked. Until they are set, the message is null and the count is 0.
 */
package br.com.talrezo.alvonia.bibliotecapinpad.definicoes;

/**
 * A PIN prompt: its message and how many digits were typed.
 */
public class NotificacaoCapturaPin {
    private String mensagem;
    private int quantidadeDigitos;

    public void informaMensagemCapturaPin(String mensagem) {
        this.mensagem = mensagem;
    }

    public void informaQuantidadeDigitosPin(int quantidadeDigitos) {
        this.quantidadeDigitos = quantidadeDigitos;
    }

    public String obtemMensagemCapturaPin() {
        return mensagem;
    }

    public int obtemQuantidadeDigitosPin() {
        return quantidadeDigitos;
    }
}
