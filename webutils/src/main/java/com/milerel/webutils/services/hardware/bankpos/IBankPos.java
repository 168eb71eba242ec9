/*
 * Checks bank POS requests and turns decimal amount strings and currency names into the numeric
 * forms a terminal request carries, while concrete subclasses supply the type tag and do the
 * actual sending. Every failure is raised as a BankPosException tagged with getBankPosType(), so
 * these helpers depend on the subclass returning its tag. The volatile stopReading flag is the one
 * piece of mutable state, written through the setter and read through the getter, possibly from
 * different threads.
 */
package com.milerel.webutils.services.hardware.bankpos;

import com.milerel.webutils.request.BankPosServiceRequest;
import com.milerel.webutils.response.BankPosResponse;
import com.milerel.webutils.services.hardware.BankPosService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;

public abstract class IBankPos {

    /**
     * volatile makes a value written by setStopReading on one thread visible to another thread
     * calling isStopReading; it starts false.
     */
    volatile boolean stopReading;

    private static final String ILS = "ILS";
    private static final String NIS = "NIS";
    private static final String USD = "USD";
    private static final String JOD = "JOD";
    private static final String EUR = "EUR";


    /**
     * Maps alphabetic currency names to ISO 4217 numeric codes, with NIS and ILS both giving 376;
     * keys are upper case only.
     */
    private static final HashMap<String, Integer> CURRENCYVALUE = new HashMap<String, Integer>() {{
        put(NIS, 376);
        put(ILS, 376);
        put(USD, 840);
        put(JOD, 400);
        put(EUR, 978);
    }};


    /**
     * The lookup is exact and case-sensitive, so 'usd' or an unlisted name throws
     * INVALID_CURRENCY_CODE, whereas getAmount upper-cases before checking.
     */
    public int getCurrencyCode(String currencyCode) throws BankPosException {
        Integer value;
        if ((value = CURRENCYVALUE.get(currencyCode)) != null) {
            return value;
        }
        throw new BankPosException(this.getBankPosType(), BankPosException.BankPosExceptionCodes.INVALID_CURRENCY_CODE);
    }

    /**
     * Turns a decimal string into whole minor units, e.g. '12.50' with USD gives 1250 and '5.125'
     * with JOD gives 5125; exceptions carry the type of the bankPos argument, not of this
     * instance.
     */
    public String getAmount(IBankPos bankPos, String amount, String currencyCode) throws BankPosException {
        // split drops trailing empty strings, so '12.' yields one part and '1.2.3' three; both
        // fail the length check, as does '12'.
        String[] amountSeparated = amount.split("\\.");
        if (amountSeparated.length != 2) {
            throw new BankPosException(bankPos.getBankPosType(), BankPosException.BankPosExceptionCodes.INCORRECT_NUMBER_OF_DECIMALS);
        }
        if (!CURRENCYVALUE.containsKey(currencyCode.toUpperCase())) {
            throw new BankPosException(bankPos.getBankPosType(), BankPosException.BankPosExceptionCodes.INVALID_CURRENCY_CODE);
        }
        // JOD needs three fraction digits and every other listed currency two, so '12.5' with USD
        // is rejected below.
        int digitCount = 2;
        if (currencyCode.equalsIgnoreCase(JOD)) {
            digitCount = 3;
        }

        if (amountSeparated[1].length() != digitCount) {
            throw new BankPosException(bankPos.getBankPosType(), BankPosException.BankPosExceptionCodes.INCORRECT_NUMBER_OF_DECIMALS);
        }
        // Text such as 'ab.cd' passes the checks above and makes new BigDecimal throw
        // NumberFormatException; intValue keeps only the low 32 bits, so only results within int
        // range come back unchanged.
        return String.valueOf(new BigDecimal(amount)
                .multiply(new BigDecimal(Math.pow(10, digitCount)))
                .intValue());


    }

    protected void validateRequest(BankPosServiceRequest request) throws BankPosException {
        String subOperation = request.getSubOperation();
        // A null sub-operation equals no constant's name and is rejected here, so the checks below
        // only see known values.
        if (Arrays.stream(BankPosService.SubOperation.values()).noneMatch(value -> value.toString().equals(subOperation))) {
            throw new BankPosException(this.getBankPosType(), BankPosException.BankPosExceptionCodes.INVALID_SUB_OPERATION);
        }
        // The null checks run before isEmpty, so a missing amount or currency ends in
        // INVALID_REQUEST rather than a NullPointerException.
        if ((BankPosService.SubOperation.PURCHASE.toString().equals(subOperation)
                || BankPosService.SubOperation.REFUND.toString().equals(subOperation))
                && (request.getAmount() == null || request.getCurrencyCode() == null || request.getCurrencyCode().isEmpty() || request.getAmount().isEmpty())) {
            throw new BankPosException(this.getBankPosType(), BankPosException.BankPosExceptionCodes.INVALID_REQUEST);
        }
        if (BankPosService.SubOperation.REFUND.toString().equals(subOperation)) {
            // Only null is rejected; an empty original transaction id passes.
            if (request.getOriginalTranId() == null) {
                throw new BankPosException(this.getBankPosType(), BankPosException.BankPosExceptionCodes.INVALID_REQUEST);
            }
        }
    }

    abstract String getBankPosType();

    public abstract BankPosResponse callBankPosService(BankPosServiceRequest request) throws Exception;

    abstract <T> T sendToPosRequest(BankPosServiceRequest request) throws Exception;

    public void setStopReading(boolean stopReading) {
        this.stopReading = stopReading;
    }

    public boolean isStopReading() {
        return stopReading;
    }
}
