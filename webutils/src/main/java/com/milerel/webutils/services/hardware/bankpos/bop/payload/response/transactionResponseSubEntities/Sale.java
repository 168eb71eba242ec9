/*
 * Holds the sale section of a transaction response: the fields of Recon plus cshbk, filled by
 * Jackson through the Lombok builder.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.payload.response.transactionResponseSubEntities;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonDeserialize(builder = Sale.SaleBuilder.class)
public class Sale {
    private String amt;
    private String cur;
    private String cname;
    private String cshbk;

    // Lets Jackson deserialize through the Lombok-generated builder
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class SaleBuilder {
    }
}
