/*
 * Checks PPCompException.set, which either returns or throws for a status code. Codes 0 and 4
 * through 8 return. The five listed codes throw their own subclass carrying the code, and any
 * other tested code throws the base class with the raw code in its text. thrownBy turns a throw
 * into a return value so each case can be inspected.
 */
package br.com.alvonia.ppcomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import br.com.alvonia.ppcomp.exceptions.PPCompCancelException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoCardException;
import br.com.alvonia.ppcomp.exceptions.PPCompNotifyException;
import br.com.alvonia.ppcomp.exceptions.PPCompTimeoutException;

import org.junit.Test;

/** PPCompException.set: the statuses that pass, the mapped ones, and the raw default. */
public class PPCompExceptionTest {

    /**
     * A null result means set returned without throwing, which the raw-code test reports as a
     * failure.
     */
    private static PPCompException thrownBy(int code) {
        try {
            PPCompException.set(code);
        } catch (PPCompException e) {
            return e;
        }
        return null;
    }

    @Test
    public void successAndNonErrorStatusesPass() throws Exception {
        // Any throw here fails the test through the throws clause.
        for (int code : new int[] {0, 4, 5, 6, 7, 8}) {
            PPCompException.set(code);
        }
    }

    @Test
    public void listedStatusesThrowTheirExceptionWithTheirCode() {
        Object[][] cases = {
                {2, PPCompNotifyException.class}, {12, PPCompTimeoutException.class},
                {13, PPCompCancelException.class}, {43, PPCompNoCardException.class},
                {1000, PPCompErrException.class}};
        for (Object[] c : cases) {
            PPCompException e = thrownBy((Integer) c[0]);
            assertSame(c[1], e.getClass());
            // c[0] is a boxed Integer, so the comparison is made after boxing the error code, e.g.
            // 12 against 12.
            assertEquals(c[0], e.getErrorCode());
        }
    }

    @Test
    public void unlistedStatusesKeepTheirRawCode() {
        // -1 shows that negative codes also fall to the base class.
        for (int code : new int[] {23, 63, 99, -1}) {
            PPCompException e = thrownBy(code);
            if (e == null) {
                fail("status " + code + " passed");
            }
            assertSame(PPCompException.class, e.getClass());
            // The text is the class name, the code in parentheses, a colon and a space with no
            // message, e.g. "PPCompException(23): ".
            assertEquals("PPCompException(" + code + "): ", e.toString());
        }
    }
}
