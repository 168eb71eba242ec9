/*
 * Holds the recon section of a transaction response as strings, which Jackson fills through the
 * Lombok builder.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.payload.response.transactionResponseSubEntities;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonDeserialize(builder = Recon.ReconBuilder.class)
public class Recon {
    /**
     * Kept as text, so no numeric parsing or rounding of the amount happens here.
     */
    private String amt;
    private String cur;
    private String cname;

    // Lets Jackson deserialize through the Lombok-generated builder
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ReconBuilder {
    }
}
