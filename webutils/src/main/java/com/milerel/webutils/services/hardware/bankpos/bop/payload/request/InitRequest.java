/*
 * Request payload holding rsaPubKey, lang and type, built through Lombok's builder, which Jackson
 * also uses to deserialize JSON.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.payload.request;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonDeserialize(builder=InitRequest.InitRequestBuilder.class)
public class InitRequest {
	
	private String rsaPubKey;
	
	private Integer lang;
	
	private String type;
	
	/**
	 * An empty prefix lets Jackson map JSON keys straight onto the builder's bare setter names,
	 * such as lang(...).
	 */
	@JsonPOJOBuilder(withPrefix = "")
	public static class InitRequestBuilder { }
}
