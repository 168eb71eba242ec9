/*
 * Named int codes for transaction types, kept as plain constants rather than an enum, so the
 * TransActionRequest constructors accept any int as a transType.
 */
package com.milerel.webutils.services.hardware.bankpos.arabi;

public class TransactionType {
    /**
     * The hex codes leave gaps, e.g. none for 0x04 or 0x06, so the values do not form a contiguous
     * range.
     */
    public static final int PURCHASE = 0x01;
    public static final int PRE_AUTHORIZATION = 0x02;
    public static final int PRE_AUTHCOMPLETION = 0x03;
    public static final int CASH_ADVANCE = 0x05;
    public static final int BALANCE = 0x07;
    public static final int PURCHASE_WITH_CASHBACK = 0x08;
    public static final int PURCHASE_ADJUSTMENT = 0x09;
    public static final int CASH_ADVANCE_ADJUSTMENT = 0x0B;
    public static final int PRE_AUTHORIZATION_INCREMENT = 0x0C;
    public static final int PURCHASE_CANCELLATION = 0x0E;
    public static final int MINI_STATE = 0x12;
    public static final int MERCHANDISE_RETURN = 0x13;
    public static final int MERCHANDISE_RETURN_ADJUSTMENT = 0x14;
    public static final int CLOSE_BATCH = 0x15;
    public static final int CLOSE_SHIFT = 0x16;
    public static final int CLOSE_DAY = 0x17;
    public static final int BATCH_SUBTOTALS = 0x18;
    public static final int SHIFT_SUBTOTALS = 0x19;
    public static final int DAY_SUBTOTALS = 0x1A;
    public static final int PIN_CHANGE = 0x1B;
    /**
     * Decimal from here on; 102, 147, 153, 154 and 156 all lie above the largest hex code, 0x1B
     * (27), so no two constants share a value.
     */
    public static final int REVERSAL = 102;
    public static final int PRINT_LAST_TRANSACTION = 147;
    public static final int PRINT_DETAIL_REPORT = 153;
    public static final int PRINT_TOTAL_REPORT = 154;
    public static final int PRINT_PARAMETER = 156;
}
