/*
 * Frames and encrypts messages for the terminal. withPrefix puts an 11-character header, holding
 * the length padded to four digits, in front of the JSON. generateTransaction serializes a request
 * and encrypts it: the key under RSA as k and the JSON under AES as d. It then frames the
 * resulting envelope's JSON the same way.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.engineUtils;

import com.milerel.webutils.services.hardware.bankpos.BankPosException;
import com.milerel.webutils.services.hardware.bankpos.bop.payload.EncryptedTransaction;
import com.milerel.webutils.services.hardware.bankpos.bop.payload.request.TransactionRequest;
import com.milerel.webutils.services.hardware.bankpos.bop.security.AesProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jetbrains.annotations.NotNull;

public class Utils {
    private static final String PREFIX = "~PCNC~XXXX~";

    public static String withPrefix(String json) {
        // The length is the Java char count, not a byte count. For example, 87 chars become
        // "0087", giving "~PCNC~0087~"; lengths of 10000 or more keep all their digits and widen
        // the header.
        StringBuilder length = new StringBuilder(String.valueOf(json.length()));
        if(length.length() < 4) {
            StringBuilder zeros = new StringBuilder(4);
            for (int i = 0; i < 4 - length.length(); i++) {
                zeros.append("0");
            }
            length.insert(0, zeros);
        }

        return PREFIX.replace("XXXX", length.toString()) + json;
    }

    @NotNull
    public static byte[] generateTransaction(TransactionRequest transactionRequest, String rsaPublicKey) throws JsonProcessingException, BankPosException {
        String json = new ObjectMapper().writeValueAsString(transactionRequest);

        // Encrypt the AES key using RSA and the JSON payload using AES
        AesProvider aesProvider = new AesProvider();
        EncryptedTransaction encryptedTransactionRequest = EncryptedTransaction.builder()
                .k(aesProvider.encryptAesUsingRsa(rsaPublicKey))
                .d(aesProvider.encryptJsonUsingAes(json)).build();

        // getBytes() uses the platform default charset here, while HandShake encodes as UTF-8.
        return withPrefix(new ObjectMapper().writeValueAsString(encryptedTransactionRequest)).getBytes();
    }
}
