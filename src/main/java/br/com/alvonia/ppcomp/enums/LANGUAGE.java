package br.com.alvonia.ppcomp.enums;

/**
 * Languages of the pinpad's messages (PP_SelectLanguage).
 */
public enum LANGUAGE {
    PORTUGUESE(0),
    ENGLISH(1),
    SPANISH(2);

    /**
     * Values run 0 to 2 in declaration order, the same as ordinal().
     */
    private final int value;

    LANGUAGE(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
