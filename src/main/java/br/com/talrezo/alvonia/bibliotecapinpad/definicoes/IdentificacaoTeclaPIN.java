package br.com.talrezo.alvonia.bibliotecapinpad.definicoes;

/**
 * The keys of a PIN keyboard.
 */
public enum IdentificacaoTeclaPIN {
    /**
     * TecladoPINVirtual maps each of these keys to the view id of its key.
     */
    TECLA_0, TECLA_1, TECLA_2, TECLA_3, TECLA_4, TECLA_5, TECLA_6, TECLA_7, TECLA_8, TECLA_9,
    TECLA_CANCELA, TECLA_VOLTA, TECLA_CONFIRMA
}
