/*
 * Query request payload that adds origSeq and isQr to the TransactionRequest fields. Jackson
 * builds it from JSON through the nested builder declared below.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.payload.request;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@JsonDeserialize(builder=TransactionQueryRequest.TransactionQueryRequestBuilderImpl.class)
public class TransactionQueryRequest extends TransactionRequest {
	
	/**
	 * The boxed Integer and Boolean types let a field stay null when its key is absent from the
	 * JSON.
	 */
	private Integer origSeq;
	
	private Boolean isQr;
	
	@JsonPOJOBuilder(withPrefix = "")
	static final class TransactionQueryRequestBuilderImpl extends TransactionQueryRequestBuilder<TransactionQueryRequest, TransactionQueryRequestBuilderImpl> {
		
		@Override
		public TransactionQueryRequest build() {
			// The builder constructor from SuperBuilder also fills the TransactionRequest fields.
			return new TransactionQueryRequest(this);
		}
	}
}
