package br.com.alvonia.ppcomp.impl;

/**
 * Output of PP_AbecsLookResp: the tag, the value and its length of one response field.
 */
public class AbecsLookRespOutput {
    public int tag;
    public byte[] data;
    /**
     * len gives how many bytes of data hold the field's value.
     */
    public int len;
}
