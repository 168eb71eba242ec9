/*
 * Bank POS request built on the serial settings, with per-bank flags, timeouts, receipt counts, a
 * sub-operation and connection keys; getConfiguredTypes turns the two bank flags into one label.
 */
package com.milerel.webutils.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BankPosServiceRequest extends SerialServiceRequest {
	private String type;
	private boolean arabiBank;
	private boolean BOP;
	private Integer arabiTimeOut;
	private Integer bopTimeOut;
	private String subOperation;
	private String originalTranId;
	private String amount;
	private String currencyCode;
	private Integer bopReceiptCopies;
	private Integer arabiReceiptCopies;
	private Integer enableReceipt;
	private String bopIpAddress;
	private Integer bopPort;
	private String BOPTerminalPublicKey;
	private String BOPPosPublicKey;
	private String BOPPosPrivateKey;

	/**
	 * Builds the label from the two flags: both true gives "ARAB_BANK & BOP", only BOP gives
	 * "BOP", and neither gives null rather than an empty string.
	 */
	public String getConfiguredTypes() {
		String types = "";
		if(isArabiBank()){
			types+="ARAB_BANK";
		}
		if(isBOP()){
			types+= types.isEmpty()? "BOP" : " & BOP";
		}
		return types.isEmpty()? null : types;
	}
}
