/*
 * Performs the opening exchange with the payment terminal. generateInitRequest makes sure the POS
 * has an RSA key pair, and stores a new pair in the shared settings when any key is blank. It then
 * serializes an English INIT request carrying the POS public key and frames it with the length
 * header from Utils. sendInitRequest writes that frame to an already connected socket, leaves the
 * socket open, and parses the terminal's first reply line as a TransactionResponse.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.engineUtils;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.response.BankPosConfiguration;
import com.milerel.webutils.services.hardware.bankpos.bop.enums.Languages;
import com.milerel.webutils.services.hardware.bankpos.bop.enums.TransactionType;
import com.milerel.webutils.services.hardware.bankpos.bop.payload.request.InitRequest;
import com.milerel.webutils.services.hardware.bankpos.bop.payload.response.TransactionResponse;
import com.milerel.webutils.services.hardware.bankpos.bop.security.RsaProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class HandShake {
    public static byte[] generateInitRequest(BankPosConfiguration config) throws JsonProcessingException {
        // A blank terminal key also triggers this branch, but only the two POS keys are replaced,
        // so any partly set configuration ends up with a fresh POS pair.
        if(StringUtils.isAnyBlank(config.getBOPTerminalPublicKey(), config.getBOPPosPublicKey(), config.getBOPPosPrivateKey())) {
            // At This Point the key are not specified properly so will generate new keys and Store them
            config.setBOPPosPublicKey(RsaProvider.getPublicKey());
            config.setBOPPosPrivateKey(RsaProvider.getPrivateKey());
            // The updated configuration is handed to the shared settings so later calls find the
            // new keys.
            SettingsPersistence.getInstance().getSettings().setBankPosConfiguration(config);
        }

        InitRequest initRequest = InitRequest.builder().lang(Languages.ENGLISH.getCode()).type(TransactionType.INIT.toString())
                .rsaPubKey(config.getBOPPosPublicKey()).build();

        String json = new ObjectMapper().writeValueAsString(initRequest);

        // Unlike transaction requests, the INIT payload is sent as plain JSON, only framed with
        // the length header.
        return Utils.withPrefix(json).getBytes(StandardCharsets.UTF_8);
    }

    public static TransactionResponse sendInitRequest(Socket socket, BankPosConfiguration config) throws IOException {
        //Send Init Request to the Terminal
        OutputStream os = socket.getOutputStream();
        os.write(generateInitRequest(config));
        os.flush();

        //Receive the response from the Bank Pos Terminal
        InputStream in = socket.getInputStream() ;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        // This blocks until a newline arrives, within whatever socket timeout the caller set. An
        // end of stream before any line gives null instead of a response.
        String line = reader.readLine();
        if(line == null) return null;

        // The whole line is parsed as JSON, with no header stripped, unlike the transaction reply.
        return new ObjectMapper().readValue(line, TransactionResponse.class);
    }
}
