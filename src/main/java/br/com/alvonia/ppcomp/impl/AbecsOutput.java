package br.com.alvonia.ppcomp.impl;

/**
 * Output of PP_ExecBufferCmd and PP_AbecsGetResp: the response bytes, their length and the
 * command's return code.
 */
public class AbecsOutput {
    public byte[] data;
    /**
     * len gives how many bytes of data hold the response.
     */
    public int len;
    public int returnCode;
}
