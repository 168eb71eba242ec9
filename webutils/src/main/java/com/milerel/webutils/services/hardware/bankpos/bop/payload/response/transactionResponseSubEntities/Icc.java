/*
 * Holds the icc section of a transaction response as six strings, which Jackson fills through the
 * Lombok builder.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.payload.response.transactionResponseSubEntities;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonDeserialize(builder = Icc.IccBuilder.class)
public class Icc {
    private String aid;
    private String tvr;
    private String tsi;
    private String cvm;
    private String cid;
    private String trm_type;

    // Lets Jackson deserialize through the Lombok-generated builder
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class IccBuilder {
    }
}
