package com.milerel.webutils.services.hardware.bankpos.bop.payload.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A terminal reply: the init reply (with the terminal public key) or a decrypted transaction
 * reply. Field names are the JSON keys; keys not listed here are ignored.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionResponse {
	
	/**
	 * 0 means accepted, -1 means the terminal refused and error_msg says why.
	 */
	private Integer resp_code;
	
	private String error_msg;
	
	/**
	 * The terminal sequence number of the transaction; a refund names it as origSeq.
	 */
	private Integer seq;
	
	/**
	 * The terminal public key, Base64 X.509, sent in the init reply.
	 */
	private String rsaPubKey;
	
	/**
	 * Builds a reply that carries only a message, with no code.
	 */
	public TransactionResponse(String error_msg) {
		this.error_msg = error_msg;
	}
}
