package br.com.talrezo.alvonia.bibliotecapinpad.definicoes;

/**
 * Kinds of the pinpad's messages. The engine gives them by number (UI.message), so the order is
 * part of the interface.
 */
public enum TipoNotificacao {
    /**
     * DSP_LIVRE is number 0. Add new kinds only at the end and never reorder them, or the engine's
     * numbers name the wrong kind.
     */
    DSP_LIVRE,
    DSP_2X16,
    DSP_PROCESSANDO,
    DSP_INSIRA_PASSE_CARTAO,
    DSP_APROXIME_INSIRA_PASSE_CARTAO,
    DSP_SELECIONE,
    DSP_SELECIONADO,
    DSP_APP_INVALIDA,
    DSP_SENHA_INVALIDA,
    DSP_SENHA_ULTIMA_TENTATIVA,
    DSP_SENHA_BLOQUEADA,
    DSP_SENHA_VERIFICADA,
    DSP_CARTAO_BLOQUEADO,
    DSP_RETIRE_CARTAO,
    DSP_ATUALIZANDO_TABELAS,
    DSP_REAPRESENTE_CARTAO,
    DSP_INICIA_PIN,
    DSP_ENCERRA_PIN
}
