/*
 * Names the ABECS commands by the three-letter code that heads each request. For example,
 * GET_INFO's code "GIN" starts the "GIN00200" message seen in the channel tests.
 */
package br.com.talrezo.alvonia.bibliotecapinpad.comum.util;

/**
 * ABECS command codes.
 */
public enum PinpadCommand {
    OPEN("OPN"),
    CLOSE("CLO"),
    GET_INFO("GIN"),
    DISPLAY_CMD("DSP"),
    GET_PIN("GPN"),
    CHECK_EVENT("CKE"),
    ENCRYPT_BUFFER("ENB"),
    ENCRYPT_BUFFER_ABECS("EBX"),
    GET_DUKPT("GDU"),
    CHIP_DIRECT("CHP"),
    REMOVE_CARD("RMC"),
    GENERIC_CMD("GEN"),
    GET_CARD("GCR"),
    CHANGE_PARAMETER("CNG"),
    GO_ON_CHIP("GOC"),
    FINISH_CHIP("FNC"),
    TABLE_LOAD_INIT("TLI"),
    TABLE_LOAD_REC("TLR"),
    TABLE_LOAD_END("TLE"),
    GET_TIME_STAMP("GTS");

    public final String code;

    PinpadCommand(String code) {
        this.code = code;
    }
}
