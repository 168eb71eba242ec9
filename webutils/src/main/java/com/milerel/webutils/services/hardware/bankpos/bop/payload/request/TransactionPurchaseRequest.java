/*
 * Purchase request payload that adds its own fields to the inherited TransactionRequest ones.
 * Jackson reads it from JSON by calling the nested builder's unprefixed methods once per key and
 * then build(), which hands the builder to the generated constructor.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.payload.request;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

/**
 * Because equality includes the superclass, two purchase requests count as equal only when their
 * inherited TransactionRequest fields match too.
 */
@Data
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(builder=TransactionPurchaseRequest.TransactionPurchaseRequestBuilderImpl.class)
public class TransactionPurchaseRequest extends TransactionRequest {
	
	private String rcpt;
	
	private Integer cshr;
	
	private String amt;
	
	private Integer cur;
	
	private String cshbk;
	
	private Integer instlmt;
	
	private Integer print;
	
	/**
	 * Declared here so the annotation above can name it as Jackson's builder. The empty prefix
	 * matches the unprefixed Lombok setters.
	 */
	@JsonPOJOBuilder(withPrefix = "")
	static final class TransactionPurchaseRequestBuilderImpl extends TransactionPurchaseRequestBuilder<TransactionPurchaseRequest, TransactionPurchaseRequestBuilderImpl> {
		
		@Override
		public TransactionPurchaseRequest build() {
			return new TransactionPurchaseRequest(this);
		}
	}
}
