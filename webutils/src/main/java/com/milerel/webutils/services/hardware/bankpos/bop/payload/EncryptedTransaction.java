/*
 * Envelope for encrypted terminal messages, with k holding the RSA-encrypted key and d the
 * AES-encrypted JSON. Jackson builds it through the Lombok builder, whose setters have no prefix.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.payload;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonDeserialize(builder = EncryptedTransaction.EncryptedTransactionBuilder.class)
public class EncryptedTransaction {
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class EncryptedTransactionBuilder {}
    String k;
    String d;
    String v;
}
