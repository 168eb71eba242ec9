/*
 * Talks to a card terminal over TCP. The constructor runs an init exchange when any configured key
 * is blank, and each purchase or refund opens a new socket through connect and sends via
 * Transaction.sendTransactionRequest. Each reply is unwrapped in two stages, an RSA-decrypted AES
 * key and then AES-decrypted JSON, which Jackson maps to a TransactionResponse. sendToPosRequest
 * dispatches on the sub-operation, and callBankPosService converts the result, treating a response
 * code of 0 as accepted. Stops come back as a "Transaction Stopped" response rather than an error.
 */
package com.milerel.webutils.services.hardware.bankpos;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.request.BankPosServiceRequest;
import com.milerel.webutils.response.BankPosConfiguration;
import com.milerel.webutils.response.BankPosResponse;
import com.milerel.webutils.services.hardware.BankPosService;
import com.milerel.webutils.services.hardware.bankpos.bop.engineUtils.HandShake;
import com.milerel.webutils.services.hardware.bankpos.bop.engineUtils.Transaction;
import com.milerel.webutils.services.hardware.bankpos.bop.enums.TransactionType;
import com.milerel.webutils.services.hardware.bankpos.bop.payload.EncryptedTransaction;
import com.milerel.webutils.services.hardware.bankpos.bop.payload.response.TransactionResponse;
import com.milerel.webutils.services.hardware.bankpos.bop.security.AesProvider;
import com.milerel.webutils.services.hardware.bankpos.bop.security.RsaProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class BOPPos extends IBankPos {


    private final static Logger LOG = Logger.getLogger(BOPPos.class.getName());
    public static final String BOP = "BOP";

    public final BankPosConfiguration config;

    /**
     * Maps exact error messages from the init exchange to the exception to throw. The same
     * prebuilt instance is thrown on every match, and an unknown message falls back to
     * OPERATION_FAIL.
     */
    private static final Map<String, BankPosException> bankPosResponseExceptionMap = new HashMap<>();

    static {
        bankPosResponseExceptionMap.put("The terminal is busy, set it in home screen or wait the current process",
                new BankPosException(BOP, BankPosException.BankPosExceptionCodes.FAILED_TO_INITIALIZE_BUSY_TERMINAL));

        bankPosResponseExceptionMap.put("Already initialized",
                new BankPosException(BOPPos.BOP, BankPosException.BankPosExceptionCodes.ALREADY_INITIALIZED));
    }

    /**
     * Construction can block on network I/O. If any of the three keys is blank or null, it
     * performs the init exchange and throws when the terminal is unreachable or refuses.
     */
    public BOPPos(BankPosConfiguration config) throws BankPosException {
        this.config = config;

        if (StringUtils.isAnyBlank(config.getBOPPosPublicKey(), config.getBOPPosPrivateKey(), config.getBOPTerminalPublicKey())) {
            sendInitRequest();
        }
    }

    /**
     * Each call opens a new socket using the configured connect timeout in milliseconds. The
     * caller owns the socket, and an IOException becomes FAILED_TO_CONNECT.
     */
    public synchronized Socket connect() throws BankPosException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(config.getBopIpAddress(), config.getBopPort()), config.getBopTimeOut());
            return socket;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Socket Failed to Connect", e);
            throw new BankPosException(BOP, BankPosException.BankPosExceptionCodes.FAILED_TO_CONNECT);
        }
    }


    /**
     * Tries the exchange up to twice on one socket and stops at the first non-null reply. A
     * resp_code of -1 is turned into an exception through the message map. A non-blank RSA public
     * key is written into the persisted settings' configuration, and try-with-resources closes the
     * socket on every path.
     */
    private synchronized TransactionResponse sendInitRequest() throws BankPosException {
        try (Socket socket = connect()) {
            TransactionResponse handShakeResp = null;
            for (int i = 0; i < 2; i++) {
                handShakeResp = HandShake.sendInitRequest(socket, config);
                if (handShakeResp != null) break;
            }
            if (handShakeResp == null)
                throw new BankPosException(BOP, BankPosException.BankPosExceptionCodes.FAILED_TO_CONNECT);

            if (handShakeResp.getResp_code() != null && handShakeResp.getResp_code() == -1) {
                throw bankPosResponseExceptionMap.getOrDefault(handShakeResp.getError_msg(), new BankPosException(BOP, BankPosException.BankPosExceptionCodes.OPERATION_FAIL));
            }
            if (StringUtils.isNotBlank(handShakeResp.getRsaPubKey())) {
                BankPosConfiguration configuration = SettingsPersistence.getInstance().getSettings().getBankPosConfiguration();
                configuration.setBOPTerminalPublicKey(handShakeResp.getRsaPubKey());
                SettingsPersistence.getInstance().getSettings().setBankPosConfiguration(configuration);
            }
            return handShakeResp;
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Init Request Failed", e);
            throw new BankPosException(BOP, BankPosException.BankPosExceptionCodes.FAILED_TO_CONNECT);
        }
    }

    private synchronized EncryptedTransaction sendEncryptedTransaction(TransactionType type, String trackingNumber, String amount, String currency, Integer origSeq, Integer enableReceipt) throws BankPosException {
        return Transaction.sendTransactionRequest(connect(), type, trackingNumber, amount, getCurrencyCode(currency), origSeq, config.getBOPTerminalPublicKey(), enableReceipt);
    }

    /**
     * Decrypts the value from getK with the configured POS private key. The result is used as the
     * AES key for the value from getD, and unparseable JSON becomes OPERATION_FAIL.
     */
    private synchronized TransactionResponse sendTransaction(TransactionType type, String trackingNumber, String amount, String currency, Integer origSeq, Integer enableReceipt) throws BankPosException {
        EncryptedTransaction encryptedTransaction = sendEncryptedTransaction(type, trackingNumber, amount, currency, origSeq, enableReceipt);
        String AESKey = RsaProvider.decrypt(encryptedTransaction.getK(), config.getBOPPosPrivateKey());
        String decryptedTransactionJSON = AesProvider.decrypt(encryptedTransaction.getD(), AESKey);
        try {
            return new ObjectMapper().readValue(decryptedTransactionJSON, TransactionResponse.class);
        } catch (JsonProcessingException e) {
            throw new BankPosException(BOP, BankPosException.BankPosExceptionCodes.OPERATION_FAIL);
        }
    }

    /**
     * Purchases go as SALE and refunds as VOID with the original id parsed as an int, so a
     * non-numeric id throws NumberFormatException. The tracking number is the current time in
     * milliseconds. A null or unmatched sub-operation ends in INVALID_SUB_OPERATION.
     */
    @Override
    protected synchronized TransactionResponse sendToPosRequest(BankPosServiceRequest request) throws BankPosException {
        String subOperation = request.getSubOperation();
        try {
            if (BankPosService.SubOperation.PURCHASE.toString().equals(subOperation)) {
                return sendTransaction(
                        TransactionType.SALE,
                        System.currentTimeMillis() + "",
                        getAmount(this, request.getAmount(), request.getCurrencyCode()),
                        request.getCurrencyCode(),
                        null,
                        request.getEnableReceipt()
                );
            } else if (BankPosService.SubOperation.REFUND.toString().equals(subOperation)) {
                return sendTransaction(
                        TransactionType.VOID,
                        System.currentTimeMillis() + "",
                        getAmount(this, request.getAmount(), request.getCurrencyCode()),
                        request.getCurrencyCode(),
                        Integer.parseInt(request.getOriginalTranId()),
                        request.getEnableReceipt()
                );
            } else if (BankPosService.SubOperation.CLOSE_BATCH.toString().equals(subOperation)) {
                throw new BankPosException(BOP, BankPosException.BankPosExceptionCodes.NOT_IMPLEMENTED);
            } else if (BankPosService.SubOperation.PRINT_LAST_TRANSACTION.toString().equals(subOperation)) {
                throw new BankPosException(BOP, BankPosException.BankPosExceptionCodes.NOT_IMPLEMENTED);
            } else if (BankPosService.SubOperation.STOP_TRANSACTION.toString().equals(subOperation)) {
                TransactionResponse transactionStopped = new TransactionResponse("Transaction Stopped");
                LOG.log(Level.INFO, "BankPos Transaction Stopped: " + transactionStopped);
                return transactionStopped;
            }
        } catch (BankPosException bankPosException) {
            if (bankPosException.getCode().equals(BankPosException.BankPosExceptionCodes.STOPPED)) {
                TransactionResponse transactionStopped = new TransactionResponse("Transaction Stopped");
                LOG.log(Level.INFO, "BankPos Transaction Stopped: " + transactionStopped);
                return transactionStopped;
            }
            throw bankPosException;
        }
        throw new BankPosException(BOP, BankPosException.BankPosExceptionCodes.INVALID_SUB_OPERATION);
    }

    @Override
    public String getBankPosType() {
        return BOP;
    }

    /**
     * error_msg becomes the result and seq the transaction id, which stays null when seq is
     * absent. Only a resp_code of exactly 0 marks the response accepted, so null or -1 does not.
     */
    @Override
    public synchronized BankPosResponse callBankPosService(BankPosServiceRequest request) throws Exception {
        LOG.log(Level.INFO, "BankPos Config: " + config.toString());
        LOG.log(Level.INFO, "BankPos Request Received: " + request.toString());

        validateRequest(request);
        // A stop set while no transaction of this terminal waited was not meant for this one.
        setStopReading(false);

        TransactionResponse response = sendToPosRequest(request);
        if (response == null) {
            throw new BankPosException(getBankPosType(), BankPosException.BankPosExceptionCodes.NO_RESPONSE);
        }

        BankPosResponse bankPosResponse = new BankPosResponse();
        bankPosResponse.setResult(response.getError_msg());
        bankPosResponse.setTransID(response.getSeq() != null ? String.valueOf(response.getSeq()) : null);
        if (response.getResp_code() != null && response.getResp_code().equals(0)) {
            bankPosResponse.setAccepted(true);
        }


        return bankPosResponse;
    }
}
