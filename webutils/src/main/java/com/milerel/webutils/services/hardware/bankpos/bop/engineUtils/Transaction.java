/*
 * Sends one encrypted SALE, VOID or BATCH request to the terminal and waits for its encrypted
 * reply. generateTransactionRequest builds the payload that fits the type, then
 * Utils.generateTransaction encrypts and frames it. sendTransactionRequest sets the socket timeout
 * from settings and writes the frame. It then polls every 500 ms until a line arrives, the timeout
 * budget runs out, or the BOPPos instance's stop flag is raised from another thread. The method is
 * synchronized on the class, so only one transaction runs through it at a time, and it closes the
 * socket on every path.
 */
package com.milerel.webutils.services.hardware.bankpos.bop.engineUtils;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.services.hardware.BankPosService;
import com.milerel.webutils.services.hardware.bankpos.BOPPos;
import com.milerel.webutils.services.hardware.bankpos.BankPosException;
import com.milerel.webutils.services.hardware.bankpos.IBankPos;
import com.milerel.webutils.services.hardware.bankpos.bop.enums.Languages;
import com.milerel.webutils.services.hardware.bankpos.bop.enums.TransactionType;
import com.milerel.webutils.services.hardware.bankpos.bop.payload.EncryptedTransaction;
import com.milerel.webutils.services.hardware.bankpos.bop.payload.request.TransactionPurchaseRequest;
import com.milerel.webutils.services.hardware.bankpos.bop.payload.request.TransactionRefundRequest;
import com.milerel.webutils.services.hardware.bankpos.bop.payload.request.TransactionRequest;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Transaction {
    private final static Logger LOG = Logger.getLogger(Transaction.class.getName());

    /**
     * Only SALE, VOID and BATCH are built; INIT, RETURN and QUERY reach the final throw as
     * INVALID_SUB_OPERATION.
     */
    private static byte[] generateTransactionRequest(TransactionType type, String trackingNumber, String amount,
                                                     Integer currency, Integer origSeq, String rsaPublicKey, Integer enableReceipt) throws JsonProcessingException, BankPosException {
        if(type.equals(TransactionType.SALE)) {
            Integer defaultCopiesCount = SettingsPersistence.getInstance().getSettings().getBankPosConfiguration().getBopReceiptCopies();
            // A null enableReceipt takes the configured copy count, or 2 when none is configured.
            // For example, null with a configured 1 gives 1, and null with nothing configured
            // gives 2.
            enableReceipt = (enableReceipt == null) ? ((defaultCopiesCount == null) ? 2 : defaultCopiesCount): enableReceipt;

            // A value of 0 is sent as print 3; any other value passes unchanged, so 2 stays 2.
            TransactionPurchaseRequest request = TransactionPurchaseRequest.builder().lang(Languages.ENGLISH.getCode()).type(type.toString())
                    .rcpt(trackingNumber).amt(amount).cur(currency).print((enableReceipt == 0) ? 3 : enableReceipt).build();
            return Utils.generateTransaction(request, rsaPublicKey);
        }

        else if(type.equals(TransactionType.VOID)) {
            // VOID refers back to the original transaction through origSeq and carries no tracking
            // number.
            TransactionRefundRequest refundRequest = TransactionRefundRequest.builder().lang(Languages.ENGLISH.getCode())
                    .type(type.toString()).amt(amount).cur(currency).origSeq(origSeq).build();
            return Utils.generateTransaction(refundRequest, rsaPublicKey);
        }

        else if(type.equals(TransactionType.BATCH)) {
            // BATCH sends only language and type.
            TransactionRequest request = TransactionRequest.builder().lang(Languages.ENGLISH.getCode()).type(type.toString()).build();
            return Utils.generateTransaction(request, rsaPublicKey);
        }
        throw new BankPosException("BOP", BankPosException.BankPosExceptionCodes.INVALID_SUB_OPERATION);
    }

    public synchronized static EncryptedTransaction sendTransactionRequest(Socket socket, TransactionType type, String trackingNumber, String amount,
                                                              Integer currency, Integer origSeq, String rsaPublicKey, Integer enableReceipt) throws BankPosException {
        try {
            // Find the Number of Milliseconds to timeout connection
            Integer timeOut = SettingsPersistence.getInstance().getSettings().getBankPosConfiguration().getBopTimeOut();
            // Set the Timeout of the Socket;
            socket.setSoTimeout(timeOut);

            // The timeout set above also bounds any blocking readLine below.
            OutputStream os = socket.getOutputStream();
            os.write(generateTransactionRequest(type, trackingNumber, amount, currency, origSeq, rsaPublicKey, enableReceipt));
            os.flush();

            InputStream in = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line = null;
            // count counts 500 ms sleeps; the budget is timeOut / 500 by integer division. 30000
            // ms gives 60 polls, 1200 gives 2, and anything under 500 gives 0, so the loop exits
            // at once and times out.
            int count = 0;
            IBankPos bankPos = BankPosService.getInstance().getBankPos(BOPPos.class);

            // Read transaction Response
            while (true) {
                // The loop leaves when a stop is requested or the poll budget is used up.
                if (!(!bankPos.isStopReading() && count < (timeOut / 500))) break;
                // ready() avoids blocking so the stop flag is rechecked between sleeps, though
                // readLine can still wait for the rest of a partial line.
                if(reader.ready()) {
                    line = reader.readLine();
                    break;
                }

                Thread.sleep(500);
                count++;
            }
            // The flag is cleared before throwing so the next transaction does not start already
            // stopped. A stop also wins over a line that was just read.
            boolean wasStopped = bankPos.isStopReading();
            bankPos.setStopReading(false);
            if(wasStopped) throw new BankPosException("BOP", BankPosException.BankPosExceptionCodes.STOPPED);

            // A timeout is reported only when the whole budget passed with nothing read.
            if(count >= (timeOut / 500) && line == null)
                throw new BankPosException("BOP", BankPosException.BankPosExceptionCodes.CONNECTION_TIMEOUT);
            // With no stop and budget left, a null line means ready() was true but readLine hit
            // the end of the stream.
            if(line == null) throw new BankPosException("BOP", BankPosException.BankPosExceptionCodes.INVALID_CONFIG);

            // Skips the 11-character frame header, the same width Utils writes for lengths up to
            // 9999, leaving the JSON. A line shorter than 11 characters makes substring throw an
            // unchecked exception that none of these catches handle.
            return new ObjectMapper().readValue(line.substring(11), EncryptedTransaction.class);
        } catch (BankPosException e) {
            // BankPosExceptions are logged and rethrown unchanged; JSON, IO and interrupt failures
            // below are all turned into OPERATION_FAIL.
            LOG.log(Level.WARNING, "Exception Occurred while sending a transaction to the Payment Terminal ", e);
            throw e;
        } catch (JsonProcessingException e) {
            LOG.log(Level.WARNING, "Exception Occurred while sending a transaction to the Payment Terminal Json Parsing Exception", e);
            throw new BankPosException("BOP", BankPosException.BankPosExceptionCodes.OPERATION_FAIL);
        } catch (InterruptedException | IOException e) {
            LOG.log(Level.SEVERE, "Exception Occurred while sending a transaction to the Payment Terminal System Level Exception IO or Thread sleep Exception", e);
            throw new BankPosException("BOP", BankPosException.BankPosExceptionCodes.OPERATION_FAIL);
        } finally {
            // Close the Socket in any Case
            try {
                // Every call consumes its socket, so callers need a new connection each time. A
                // failed close throws from finally, which replaces any result or exception from
                // the try block.
                socket.close();
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Exception Occurred while sending a transaction to the Payment Terminal System Level Exception IO Exception", e);
                throw new BankPosException("BOP", BankPosException.BankPosExceptionCodes.OPERATION_FAIL);
            }
        }
    }
}
