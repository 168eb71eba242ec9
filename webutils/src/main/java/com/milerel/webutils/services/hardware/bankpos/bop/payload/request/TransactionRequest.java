package com.milerel.webutils.services.hardware.bankpos.bop.payload.request;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Data;
import lombok.experimental.SuperBuilder;

/**
 * Fields every terminal request carries. Built alone it is a request with no body, as for BATCH;
 * the purchase, refund and query requests extend it.
 */
@Data
@SuperBuilder
@JsonDeserialize(builder=TransactionRequest.TransactionRequestBuilderImpl.class)
public class TransactionRequest {
	
	/**
	 * The Languages code, 0 for English.
	 */
	private Integer lang;
	
	/**
	 * The TransactionType name, e.g. "SALE".
	 */
	private String type;
	
	/**
	 * An empty prefix lets Jackson match JSON keys to Lombok's builder methods.
	 */
	@JsonPOJOBuilder(withPrefix = "")
	static final class TransactionRequestBuilderImpl extends TransactionRequestBuilder<TransactionRequest, TransactionRequestBuilderImpl> { }
}
