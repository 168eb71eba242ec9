/*
 * Serializable holder for one terminal transaction request, whose three constructors fill
 * different subsets of fields; any field not passed stays null or 0.
 */
package com.milerel.webutils.services.hardware.bankpos.arabi;

import java.io.Serializable;

public class TransActionRequest implements Serializable {

    private int TransType;
    private String TransIndexCode;
    private String TransAmount;
    private int CurrencyCode;
    private String ReqTransDate;
    private String ReqTransTime;
    private int EnableReceipt;
    private String OriTransId;
    private String OriRrn;
    private String AppendingReceipInfo;

    /**
     * Amount-carrying form; it differs from the next constructor only in where the int currency
     * code sits (fourth here, third there), so argument order picks the overload.
     */
    public TransActionRequest(int transType, String transIndexCode, String transAmount, int currencyCode, String reqTransDate, String reqTransTime, int enableReceipt) {
        TransType = transType;
        TransIndexCode = transIndexCode;
        TransAmount = transAmount;
        CurrencyCode = currencyCode;
        ReqTransDate = reqTransDate;
        ReqTransTime = reqTransTime;
        EnableReceipt = enableReceipt;
    }

    /**
     * Refers to an earlier transaction through OriTransId and sets no amount.
     */
    public TransActionRequest(int transType, String transIndexCode, int currencyCode, String reqTransDate, String reqTransTime, String oriTransId, int enableReceipt) {
        TransType = transType;
        TransIndexCode = transIndexCode;
        CurrencyCode = currencyCode;
        ReqTransDate = reqTransDate;
        ReqTransTime = reqTransTime;
        EnableReceipt = enableReceipt;
        OriTransId = oriTransId;
    }

    /**
     * Sets neither an amount nor an original transaction id.
     */
    public TransActionRequest(int transType, String transIndexCode, int currencyCode, String reqTransDate, String reqTransTime, int enableReceipt) {
        TransType = transType;
        TransIndexCode = transIndexCode;
        CurrencyCode = currencyCode;
        ReqTransDate = reqTransDate;
        ReqTransTime = reqTransTime;
        EnableReceipt = enableReceipt;
    }
}
