/*
 * Turns the integer status codes returned by the payment component into exceptions. The base class
 * holds a fixed error code and a description, and the subclasses each stand for one kind of
 * failure. The static set method is called with a raw status code. For the success and
 * informational codes it returns normally. For every other code it throws either the matching
 * subclass or, for codes it does not list, a plain PPCompException that carries the raw number.
 * Callers then read getErrorCode and getDescription, for example to build the error reply in
 * PP_SendCmd.
 */
package br.com.alvonia.ppcomp;

import androidx.annotation.NonNull;

import br.com.alvonia.ppcomp.exceptions.PPCompAlreadyOpenException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSAppNautException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSAppNavException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSCommErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSInvalidatException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSMultipleException;
import br.com.alvonia.ppcomp.exceptions.PPCompCTLSSProblemsException;
import br.com.alvonia.ppcomp.exceptions.PPCompCancelException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardAppNautException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardAppNavException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardBlockedException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardErrStructException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardExpiredException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardInvDataException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardInvException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardInvalidatException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardNAuthException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardNotEffectException;
import br.com.alvonia.ppcomp.exceptions.PPCompCardProblemsException;
import br.com.alvonia.ppcomp.exceptions.PPCompCommErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompCommtOutException;
import br.com.alvonia.ppcomp.exceptions.PPCompDataNotFoundException;
import br.com.alvonia.ppcomp.exceptions.PPCompDumbCardException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrCardException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrFallbackException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrMandatException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrMaxAidException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrPinException;
import br.com.alvonia.ppcomp.exceptions.PPCompErrPktSecException;
import br.com.alvonia.ppcomp.exceptions.PPCompExecErrorException;
import br.com.alvonia.ppcomp.exceptions.PPCompIntErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvAmountException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvCallException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvModelException;
import br.com.alvonia.ppcomp.exceptions.PPCompInvParamException;
import br.com.alvonia.ppcomp.exceptions.PPCompJNIException;
import br.com.alvonia.ppcomp.exceptions.PPCompLimitExcException;
import br.com.alvonia.ppcomp.exceptions.PPCompMCDataErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompMFErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompMFErrFmtException;
import br.com.alvonia.ppcomp.exceptions.PPCompMFNFoundException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoApplicException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoBalanceException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoCardException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoFuncException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoSamException;
import br.com.alvonia.ppcomp.exceptions.PPCompNoSecException;
import br.com.alvonia.ppcomp.exceptions.PPCompNotOpenException;
import br.com.alvonia.ppcomp.exceptions.PPCompNotifyException;
import br.com.alvonia.ppcomp.exceptions.PPCompPinBusyException;
import br.com.alvonia.ppcomp.exceptions.PPCompProcessingException;
import br.com.alvonia.ppcomp.exceptions.PPCompRspErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompRspOverflowException;
import br.com.alvonia.ppcomp.exceptions.PPCompSamErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompSamInvException;
import br.com.alvonia.ppcomp.exceptions.PPCompTabErrException;
import br.com.alvonia.ppcomp.exceptions.PPCompTabExpException;
import br.com.alvonia.ppcomp.exceptions.PPCompTimeoutException;
import br.com.alvonia.ppcomp.exceptions.PPCompUnknownStatException;
import br.com.alvonia.ppcomp.exceptions.PPCompVCInvCurrException;
import br.com.talrezo.gpos720.TraceLogger;

/**
 * Checked exception, so every caller of set must either catch it or declare it. Subclasses are the
 * types that set chooses between.
 */
public class PPCompException extends Exception implements IPPCompConstants {

    /**
     * Each instance creates its own logger. Its tag is always PPCompException's simple name, even
     * when the instance is a subclass, because it uses the class literal rather than getClass().
     */
    protected final TraceLogger logger = new TraceLogger(PPCompException.class.getSimpleName());
    /**
     * Fixed at construction and never changed. It is the number that callers format into replies.
     */
    private final int errorCode;
    /**
     * Fixed at construction. It may be an empty string, but it is never assigned by a setter.
     */
    private final String description;

    /**
     * Leaves the description empty, so toString on such an instance ends with a colon and a space
     * and no text.
     */
    public PPCompException(int errorCode) {
        this(errorCode, "");
    }

    /**
     * Protected, so only subclasses or code in the same package can attach a description. Outside
     * callers must use the code-only constructor.
     */
    protected PPCompException(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    /**
     * Returns normally only for 0 and 4 through 8. Every other int throws. Listed codes throw
     * their own subclass. For example, set(43) throws PPCompNoCardException and set(15) throws
     * PPCompNotOpenException. Gaps such as 23 through 30, 36 through 39, 63, 86 through 99, and
     * any negative value fall to the default branch.
     */
    public static void set(int code) throws PPCompException {
        switch (code) {
            // These six codes share one empty branch. Because of that they are treated as
            // non-errors and produce no exception.
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                break;
            case 1:
                throw new PPCompProcessingException();
            case 2:
                // The only branch that passes an argument to its subclass, here an empty string.
                throw new PPCompNotifyException("");
            case 3:
                throw new PPCompNoSecException();
            case 9:
                throw new PPCompErrPktSecException();
            case 10:
                throw new PPCompInvCallException();
            case 11:
                throw new PPCompInvParamException();
            case 12:
                throw new PPCompTimeoutException();
            case 13:
                throw new PPCompCancelException();
            case 14:
                throw new PPCompAlreadyOpenException();
            case 15:
                throw new PPCompNotOpenException();
            case 16:
                throw new PPCompExecErrorException();
            case 17:
                throw new PPCompInvModelException();
            case 18:
                throw new PPCompNoFuncException();
            case 19:
                throw new PPCompErrMandatException();
            case 20:
                throw new PPCompTabExpException();
            case 21:
                throw new PPCompTabErrException();
            case 22:
                throw new PPCompNoApplicException();
            // Codes 23 through 30 are not listed, so they reach the default branch and become a
            // generic PPCompException.
            case 31:
                throw new PPCompCommErrException();
            case 32:
                throw new PPCompUnknownStatException();
            case 33:
                throw new PPCompRspErrException();
            case 34:
                throw new PPCompCommtOutException();
            case 35:
                throw new PPCompDataNotFoundException();

            // Codes 36 through 39 have no case and fall through to the generic exception.
            case 40:
                throw new PPCompIntErrException();
            case 41:
                throw new PPCompMCDataErrException();
            case 42:
                throw new PPCompErrPinException();
            case 43:
                throw new PPCompNoCardException();
            case 44:
                throw new PPCompPinBusyException();
            case 45:
                throw new PPCompRspOverflowException();

            // Codes 46 through 49 have no case and are thrown by the default branch.
            case 50:
                throw new PPCompSamErrException();
            case 51:
                throw new PPCompNoSamException();
            case 52:
                throw new PPCompSamInvException();

            // Code 63 is skipped in this group, so set(63) throws the generic exception with code
            // 63.
            case 60:
                throw new PPCompDumbCardException();
            case 61:
                throw new PPCompErrCardException();
            case 62:
                throw new PPCompCardInvException();
            case 64:
                throw new PPCompCardNAuthException();
            case 65:
                throw new PPCompCardExpiredException();
            case 66:
                throw new PPCompCardErrStructException();
            case 67:
                throw new PPCompCardInvalidatException();
            case 68:
                throw new PPCompCardProblemsException();
            case 69:
                throw new PPCompCardInvDataException();
            case 70:
                throw new PPCompCardAppNavException();
            case 71:
                throw new PPCompCardAppNautException();
            case 72:
                throw new PPCompNoBalanceException();
            case 73:
                throw new PPCompLimitExcException();
            case 74:
                throw new PPCompCardNotEffectException();
            case 75:
                throw new PPCompVCInvCurrException();
            case 76:
                throw new PPCompErrFallbackException();
            case 77:
                throw new PPCompInvAmountException();
            case 78:
                throw new PPCompErrMaxAidException();
            case 79:
                throw new PPCompCardBlockedException();

            case 80:
                throw new PPCompCTLSSMultipleException();
            case 81:
                throw new PPCompCTLSSCommErrException();
            case 82:
                throw new PPCompCTLSSInvalidatException();
            case 83:
                throw new PPCompCTLSSProblemsException();
            case 84:
                throw new PPCompCTLSSAppNavException();
            case 85:
                throw new PPCompCTLSSAppNautException();

            // Codes 86 through 99 and 103 through 999 are not mapped and go to the default branch.
            case 100:
                throw new PPCompMFNFoundException();
            case 101:
                throw new PPCompMFErrFmtException();
            case 102:
                throw new PPCompMFErrException();

            // Two isolated codes outside the numbered groups.
            case 1000:
                throw new PPCompErrException();
            case 8001:
                throw new PPCompJNIException();

            // Fallback that keeps the unrecognised number. For example, set(23) throws a
            // PPCompException whose getErrorCode returns 23 and whose description is empty.
            default:
                throw new PPCompException(code);

        }


    }

    /**
     * Este método retorna o código de erro.
     *
     * @return o código de erro equivalente à esta execption.
     */
    public int getErrorCode() {
        // PP_SendCmd formats this value as three zero-padded digits after the first three
        // characters of the command. An error code of 12 becomes "012". A code above 999, such as
        // 1000, yields four digits, so the reply grows longer.
        return errorCode;
    }

    /**
     * Este método retorna a descrição do erro que causou esta exception.
     *
     * @return a String com a descrição
     */
    public String getDescription() {
        // Returns whatever the constructor received. For instances built with the code-only
        // constructor it is the empty string, so a log line using it may be blank.
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public String toString() {
        // Uses the runtime class name, so subclasses report their own type. For example, a generic
        // exception for code 23 prints "PPCompException(23): " with nothing after the colon.
        return getClass().getSimpleName() + "(" + errorCode + "): " + getDescription();
    }
}
