package br.com.alvonia.ppcomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import br.com.alvonia.ppcomp.enums.LANGUAGE;
import br.com.alvonia.ppcomp.exceptions.PPCompAlreadyOpenException;
import br.com.alvonia.ppcomp.exceptions.PPCompDataNotFoundException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvCallException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvModelException;
import br.com.alvonia.ppcomp.exceptions.PPCompNotOpenException;
import br.com.alvonia.ppcomp.impl.AbecsLookRespOutput;
import br.com.alvonia.ppcomp.impl.AbecsOutput;
import br.com.talrezo.gpos720.engine.PinpadEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Open, close, information, display, tables, parameters, raw and binary commands, through PPComp. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends PinpadSession {

    @Test
    public void openThenCloseShowsTheMessageAndCallsNeedAnOpenSession() throws Exception {
        assertThrows(PPCompNotOpenException.class, () -> pp.PP_Display("HELLO"));
        pp.PP_Open("usb:pinpad");
        assertThrows(PPCompAlreadyOpenException.class, pp::PP_Open);
        assertThrows(PPCompInvCallException.class, pp::PP_GetPIN);
        assertThrows(PPCompInvModelException.class, pp::PP_StartGetKey);
        pp.PP_Close("OBRIGADO");
        assertTrue(shown.contains("0|OBRIGADO|"));
        assertThrows(PPCompNotOpenException.class, () -> pp.PP_GetInfo("00"));
    }

    @Test
    public void informationComesFromTheTerminal() throws Exception {
        pp.PP_Open();
        String info = pp.PP_GetInfo("00");
        assertEquals("ExampleVendor", info.substring(0, 20).trim());
        assertEquals("GPOS720;1024MB", info.substring(20, 39).trim());
        assertEquals("7200000000123456", info.substring(80).trim());
        assertEquals("1.33-230817", pp.PP_GetVersion());
        assertTrue(pp.PP_GetCtlsVersion().length() > 0);
    }

    @Test
    public void displayMessagesReachTheAppsCallbacks() throws Exception {
        pp.PP_Open();
        pp.PP_Display(String.format("%-32s", "APPROVED"));
        pp.PP_DisplayEx("LINE 1\nLINE 2");
        assertTrue(shown.contains("256|" + String.format("%-32s", "APPROVED") + "|"));
        assertTrue(shown.contains("0|LINE 1\rLINE 2|"));
    }

    @Test
    public void loadedTablesGiveTheirTimeStampAndParametersAreReadBack() throws Exception {
        pp.PP_Open();
        pp.PP_TableLoadInit("002024031501");
        pp.PP_TableLoadRec("01003ABC");
        pp.PP_TableLoadEnd();
        assertEquals("2024031501", pp.PP_GetTimeStamp("00"));

        assertThrows(PPCompDataNotFoundException.class, () -> pp.PP_GetParameter("07"));
        pp.PP_ChangeParameter("07ABC");
        assertEquals("ABC", pp.PP_GetParameter("07"));
        pp.PP_SelectLanguage(LANGUAGE.ENGLISH);
        assertEquals(1, PinpadEngine.language());
    }

    @Test
    public void genericAndRawCommandsRunAnotherCommand() throws Exception {
        pp.PP_Open();
        pp.PP_StartGenericCmd("GIN00200");
        assertTrue(pp.PP_GenericCmd().startsWith("ExampleVendor"));
        assertTrue(pp.PP_SendCmd("GIN00200").startsWith("GIN000100ExampleVendor"));
        assertEquals("XYZ018", pp.PP_SendCmd("XYZ"));
    }

    @Test
    public void abecsBinaryCommandsAnswerTheirFields() throws Exception {
        pp.PP_Open();
        pp.PP_AbecsStartCmd("GIX");
        pp.PP_AbecsSetParam(0x0001, 4, new byte[] {(byte) 0x80, 0x04, (byte) 0x80, 0x01});
        assertEquals(0, pp.PP_AbecsExec());
        AbecsOutput serial = new AbecsOutput();
        pp.PP_AbecsGetResp(0x8001, serial);
        assertEquals("7200000000123456", new String(serial.data, StandardCharsets.ISO_8859_1));
        AbecsLookRespOutput first = new AbecsLookRespOutput();
        pp.PP_AbecsLookResp(0, first);
        assertEquals(0x8004, first.tag);
        assertThrows(PPCompDataNotFoundException.class, () -> pp.PP_AbecsLookResp(2, first));
        pp.PP_AbecsStartCmd("GIX");
        pp.PP_AbecsSetParam(0x0002, 1, new byte[] {0x01, 0x00});   // only iLen bytes are sent
        pp.PP_AbecsSetParam(0x0001, 2, new byte[] {(byte) 0x80, 0x01});
        assertEquals(0, pp.PP_AbecsExec());
        pp.PP_AbecsGetResp(0x8001, serial);
        assertEquals("7200000000123456", new String(serial.data, StandardCharsets.ISO_8859_1));

        AbecsOutput out = new AbecsOutput();
        byte[] cmd = "GIX008\u0000\u0001\u0000\u0002\u0080\u0003".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(0, pp.PP_ExecBufferCmd(cmd, out));
        assertArrayEquals("GIX000".getBytes(StandardCharsets.ISO_8859_1), java.util.Arrays.copyOf(out.data, 6));
    }
}
