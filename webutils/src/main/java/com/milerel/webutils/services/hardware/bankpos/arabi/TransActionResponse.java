/*
 * Mutable holder for the result of one terminal transaction: the constructor fills only RespDesc,
 * and each other field is set through its own setter and read back through its getter. Several
 * fields share names with TransActionRequest's fields, while RespCode, MID, TID, the Card, Emv and
 * Dcc fields appear only here. Unlike the request class it does not implement Serializable.
 * toString joins the fields into one line of text.
 */
package com.milerel.webutils.services.hardware.bankpos.arabi;

public class TransActionResponse {

    /**
     * Field casing is mixed (currencyCode and transIndexCode lower, TransType and RRN upper), but
     * every accessor uses the capitalized form, e.g. getCurrencyCode reads currencyCode.
     */
    private int TransType;
    private int currencyCode;
    private int enableReceipt;
    /**
     * The int fields default to 0 until a setter runs, so a 0 cannot be told apart from a value
     * that was never set.
     */
    private int DccOriCurrencyCode;
    /**
     * String fields default to null until set.
     */
    private String transIndexCode;
    private String transAmount;
    private String ReqTransDate;
    private String ReqTransTime;
    /**
     * OriTransId, OriRrn and AppendingReceipInfo carry the same names as the request's fields.
     */
    private String OriTransId;
    private String OriRrn;
    private String AppendingReceipInfo;
    /**
     * DccOriAmount is a String and DccOriCurrencyCode an int, the same split the request uses for
     * TransAmount and CurrencyCode.
     */
    private String DccOriAmount;
    private String DccFee;
    private String InvoiceNum;
    private String TransDate;
    private String TransTime;
    /**
     * RespCode and RespDesc are filled separately: the constructor sets only RespDesc, so RespCode
     * stays null until setRespCode is called.
     */
    private String RespCode;
    private String RespDesc;
    private String MID;
    private String TID;
    private String MerchantName;
    private String MerchantAddress;
    private String TransID;
    private String RRN;
    private String AuthCode;
    /**
     * CardNum is stored and printed by toString exactly as set.
     */
    private String CardNum;
    private String EmvAid;
    private String EmvAppName;
    private String EmvCryptogram;
    private String EmvTVR;


    /**
     * With no no-argument constructor declared, each instance must be created with a description
     * string, which may be null.
     */
    public TransActionResponse(String respDesc) {
        RespDesc = respDesc;
    }

    public int getTransType() {
        return TransType;
    }

    /**
     * Returns an int, the same type IBankPos.getCurrencyCode produces.
     */
    public int getCurrencyCode() {
        return currencyCode;
    }

    public int getEnableReceipt() {
        return enableReceipt;
    }

    public int getDccOriCurrencyCode() {
        return DccOriCurrencyCode;
    }

    public String getTransIndexCode() {
        return transIndexCode;
    }

    public String getTransAmount() {
        return transAmount;
    }

    public String getReqTransDate() {
        return ReqTransDate;
    }

    public String getReqTransTime() {
        return ReqTransTime;
    }

    public String getOriTransId() {
        return OriTransId;
    }

    public String getOriRrn() {
        return OriRrn;
    }

    public String getAppendingReceipInfo() {
        return AppendingReceipInfo;
    }

    public String getDccOriAmount() {
        return DccOriAmount;
    }

    public String getDccFee() {
        return DccFee;
    }

    public String getInvoiceNum() {
        return InvoiceNum;
    }

    public String getTransDate() {
        return TransDate;
    }

    public String getTransTime() {
        return TransTime;
    }

    public String getRespCode() {
        return RespCode;
    }

    public String getRespDesc() {
        return RespDesc;
    }

    public String getMID() {
        return MID;
    }

    public String getTID() {
        return TID;
    }

    public String getMerchantName() {
        return MerchantName;
    }

    public String getMerchantAddress() {
        return MerchantAddress;
    }

    public String getTransID() {
        return TransID;
    }

    public String getRRN() {
        return RRN;
    }

    public String getAuthCode() {
        return AuthCode;
    }

    public String getCardNum() {
        return CardNum;
    }

    public String getEmvAid() {
        return EmvAid;
    }

    public String getEmvAppName() {
        return EmvAppName;
    }

    public String getEmvCryptogram() {
        return EmvCryptogram;
    }

    public String getEmvTVR() {
        return EmvTVR;
    }

    /**
     * Each setter's parameter has its field's name, so the this. prefix is what makes the
     * assignment reach the field; without it the parameter would be assigned to itself.
     */
    public void setTransType(int TransType) {
        this.TransType = TransType;
    }

    public void setCurrencyCode(int currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setEnableReceipt(int enableReceipt) {
        this.enableReceipt = enableReceipt;
    }

    public void setDccOriCurrencyCode(int DccOriCurrencyCode) {
        this.DccOriCurrencyCode = DccOriCurrencyCode;
    }

    public void setTransIndexCode(String transIndexCode) {
        this.transIndexCode = transIndexCode;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public void setReqTransDate(String ReqTransDate) {
        this.ReqTransDate = ReqTransDate;
    }

    public void setReqTransTime(String ReqTransTime) {
        this.ReqTransTime = ReqTransTime;
    }

    public void setOriTransId(String OriTransId) {
        this.OriTransId = OriTransId;
    }

    public void setOriRrn(String OriRrn) {
        this.OriRrn = OriRrn;
    }

    public void setAppendingReceipInfo(String AppendingReceipInfo) {
        this.AppendingReceipInfo = AppendingReceipInfo;
    }

    public void setDccOriAmount(String DccOriAmount) {
        this.DccOriAmount = DccOriAmount;
    }

    public void setDccFee(String DccFee) {
        this.DccFee = DccFee;
    }

    public void setInvoiceNum(String InvoiceNum) {
        this.InvoiceNum = InvoiceNum;
    }

    public void setTransDate(String TransDate) {
        this.TransDate = TransDate;
    }

    public void setTransTime(String TransTime) {
        this.TransTime = TransTime;
    }

    public void setRespCode(String RespCode) {
        this.RespCode = RespCode;
    }

    /**
     * Replaces the description that was passed to the constructor.
     */
    public void setRespDesc(String RespDesc) {
        this.RespDesc = RespDesc;
    }

    public void setMID(String MID) {
        this.MID = MID;
    }

    public void setTID(String TID) {
        this.TID = TID;
    }

    public void setMerchantName(String MerchantName) {
        this.MerchantName = MerchantName;
    }

    public void setMerchantAddress(String MerchantAddress) {
        this.MerchantAddress = MerchantAddress;
    }

    public void setTransID(String TransID) {
        this.TransID = TransID;
    }

    public void setRRN(String RRN) {
        this.RRN = RRN;
    }

    public void setAuthCode(String AuthCode) {
        this.AuthCode = AuthCode;
    }

    public void setCardNum(String CardNum) {
        this.CardNum = CardNum;
    }

    public void setEmvAid(String EmvAid) {
        this.EmvAid = EmvAid;
    }

    public void setEmvAppName(String EmvAppName) {
        this.EmvAppName = EmvAppName;
    }

    public void setEmvCryptogram(String EmvCryptogram) {
        this.EmvCryptogram = EmvCryptogram;
    }

    public void setEmvTVR(String EmvTVR) {
        this.EmvTVR = EmvTVR;
    }

    /**
     * Builds the text through the getters, so a subclass overriding a getter changes the output;
     * unset strings print as null, unset ints as 0, and every field appears, CardNum and
     * EmvCryptogram included.
     */
    @Override
    public String toString() {
        return "TransActionResponse(TransType=" + this.getTransType() + ", currencyCode=" + this.getCurrencyCode() + ", enableReceipt=" + this.getEnableReceipt() + ", DccOriCurrencyCode=" + this.getDccOriCurrencyCode() + ", transIndexCode=" + this.getTransIndexCode() + ", transAmount=" + this.getTransAmount() + ", ReqTransDate=" + this.getReqTransDate() + ", ReqTransTime=" + this.getReqTransTime() + ", OriTransId=" + this.getOriTransId() + ", OriRrn=" + this.getOriRrn() + ", AppendingReceipInfo=" + this.getAppendingReceipInfo() + ", DccOriAmount=" + this.getDccOriAmount() + ", DccFee=" + this.getDccFee() + ", InvoiceNum=" + this.getInvoiceNum() + ", TransDate=" + this.getTransDate() + ", TransTime=" + this.getTransTime() + ", RespCode=" + this.getRespCode() + ", RespDesc=" + this.getRespDesc() + ", MID=" + this.getMID() + ", TID=" + this.getTID() + ", MerchantName=" + this.getMerchantName() + ", MerchantAddress=" + this.getMerchantAddress() + ", TransID=" + this.getTransID() + ", RRN=" + this.getRRN() + ", AuthCode=" + this.getAuthCode() + ", CardNum=" + this.getCardNum() + ", EmvAid=" + this.getEmvAid() + ", EmvAppName=" + this.getEmvAppName() + ", EmvCryptogram=" + this.getEmvCryptogram() + ", EmvTVR=" + this.getEmvTVR() + ")";
    }
}
