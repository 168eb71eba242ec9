/*
 * Holds the card section of a transaction response, which Jackson fills by calling the Lombok
 * builder's methods, named exactly as the fields, and then build().
 */
package com.milerel.webutils.services.hardware.bankpos.bop.payload.response.transactionResponseSubEntities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = Card.CardBuilder.class)
public class Card {
    private String type;
    private String entry;
    private String pan;
    /**
     * Boxed, so a missing pan_seq stays null rather than 0; the JSON key must be pan_seq, since
     * builder methods keep the field's underscore name.
     */
    private Integer pan_seq;
    private String holder;
    private String verif;

    // Lets Jackson deserialize through the Lombok-generated builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class CardBuilder {
    }
}
