/*
 * TransactionRequest payload with three extra fields; Jackson deserializes it through the concrete
 * builder below, because Lombok's generated builder is abstract and generic.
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
@JsonDeserialize(builder=TransactionRefundRequest.TransactionRefundRequestBuilderImpl.class)
public class TransactionRefundRequest extends TransactionRequest {
	
	private String amt;
	
	private Integer cur;
	
	private Integer origSeq;
	
	/**
	 * An empty prefix matches JSON keys such as origSeq to builder methods of the same name.
	 */
	@JsonPOJOBuilder(withPrefix = "")
	static final class TransactionRefundRequestBuilderImpl extends TransactionRefundRequestBuilder<TransactionRefundRequest, TransactionRefundRequestBuilderImpl> {
		
		@Override
		public TransactionRefundRequest build() {
			// Uses the constructor that takes a builder, which copies these fields and the
			// inherited ones.
			return new TransactionRefundRequest(this);
		}
	}
}
