/*
 * Drives bankPosService end to end through ServiceTestSupport.call, against a serial test terminal
 * on a pseudo-terminal pair and a TCP test terminal on a local port, all started once and closed
 * after the last test. Each test first configures the service for the terminal it uses, because
 * configure replaces the one saved bank POS configuration that all tests share. operation then
 * adds type and subOperation to the request fields. The stop tests run a purchase on another
 * thread and cancel it from the test thread while the terminal holds the card back. Two tests call
 * ArabiBankPos, AesProvider and RsaProvider directly instead of through the service.
 */
package com.milerel.webutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.response.BankPosConfiguration;
import com.milerel.webutils.services.hardware.bankpos.ArabiBankPos;
import com.milerel.webutils.services.hardware.bankpos.bop.security.AesProvider;
import com.milerel.webutils.services.hardware.bankpos.bop.security.RsaProvider;

import java.io.FileInputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ArabBankTerminal;
import standin.BopTerminal;

/**
 * bankPosService against standin.ArabBankTerminal on a socat pty pair and standin.BopTerminal on
 * localhost TCP.
 */
class BankPosTest {

    /**
     * End a is the path the service is configured to open; end b is the one the serial test
     * terminal uses.
     */
    private static SocatPair pty;
    private static ArabBankTerminal arab;
    private static BopTerminal bop;

    @BeforeAll
    static void start() throws Exception {
        ServiceTestSupport.startService();
        pty = new SocatPair();
        arab = ArabBankTerminal.start(pty.b(), 0);
        bop = BopTerminal.start(0, 0);
    }

    @AfterAll
    static void stop() throws Exception {
        arab.close();
        bop.close();
        pty.close();
    }

    /**
     * Each fields fragment starts with a comma so it can follow the fields the helper writes
     * itself; "" adds none.
     */
    private static JsonNode call(String action, String fields) throws Exception {
        return ServiceTestSupport.call("bankPosService", action, fields);
    }

    private static void useArab() throws Exception {
        // The assert makes every test built on this call fail at once if configure is refused.
        assertEquals("successResponse", call("configure", ",\"arabiBank\":true,\"port\":\"" + pty.a() + "\",\"baud\":9600")
                .path("responseType").asText());
    }

    /** Configures BOP with fresh keys (the next BOP operation sends INIT). */
    private static void useBop() throws Exception {
        // The port comes from the running TCP terminal, so the service reaches whatever port it
        // got.
        assertEquals("successResponse", call("configure", ",\"bop\":true,\"bopIpAddress\":\"127.0.0.1\",\"bopPort\":"
                + bop.getPort() + ",\"bopposPublicKey\":\"clear\"").path("responseType").asText());
    }

    private static JsonNode operation(String type, String sub, String fields) throws Exception {
        // Example: operation("ArabBank", "purchase", ",\"amount\":\"1.00\"") sends
        // ,"type":"ArabBank","subOperation":"purchase","amount":"1.00".
        return call("bankPosOperation", ",\"type\":\"" + type + "\",\"subOperation\":\"" + sub + "\"" + fields);
    }

    @Test
    void configureAndGetConfiguration() throws Exception {
        useArab();
        JsonNode config = call("getConfiguration", "");
        assertEquals("bankPosConfiguration", config.path("responseType").asText());
        // The saved port must be end a, the one configure sent, and only the serial flag may be
        // set.
        assertEquals(pty.a(), config.path("port").asText());
        assertTrue(config.path("arabiBank").asBoolean());
        assertFalse(config.path("bop").asBoolean());
    }

    /** Settings that hold no bank POS configuration (null in the settings file). */
    @Test
    void getConfigurationAndConfigureWithNoneSaved() throws Exception {
        // Changes the shared in-memory settings, so getConfiguration must still answer and a later
        // configure must still succeed.
        SettingsPersistence.getInstance().getSettings().setBankPosConfiguration(null);
        assertEquals("bankPosConfiguration", call("getConfiguration", "").path("responseType").asText());
        useArab();
    }

    @Test
    void arabPurchaseApprovedAndDeclined() throws Exception {
        useArab();
        JsonNode approved = operation("ArabBank", "purchase", ",\"amount\":\"12.50\",\"currencyCode\":\"USD\"");
        assertEquals("BankPosResponse", approved.path("responseType").asText(), approved.toString());
        assertTrue(approved.path("accepted").asBoolean());
        assertEquals("APPROVED", approved.path("result").asText());
        // The serial terminal's transaction id is checked only by its length of six characters.
        assertEquals(6, approved.path("transID").asText().length());
        // Three decimals for JOD, since validationErrors shows two are refused for it; the
        // terminal declines this amount as over its limit.
        JsonNode declined = operation("ArabBank", "purchase", ",\"amount\":\"1000.001\",\"currencyCode\":\"JOD\"");
        assertFalse(declined.path("accepted").asBoolean(), declined.toString());
        assertEquals("DECLINED - OVER LIMIT", declined.path("result").asText());
    }

    @Test
    void arabRefund() throws Exception {
        useArab();
        // The purchase's transID is sent back as originalTranId; the result echoes it, and the
        // same refund sent again must be refused.
        String id = operation("ArabBank", "purchase", ",\"amount\":\"5.00\",\"currencyCode\":\"ILS\"").path("transID").asText();
        String refund = ",\"amount\":\"5.00\",\"currencyCode\":\"ILS\",\"originalTranId\":\"" + id + "\"";
        JsonNode refunded = operation("ArabBank", "refund", refund);
        assertTrue(refunded.path("accepted").asBoolean(), refunded.toString());
        assertEquals("APPROVED - REVERSED " + id, refunded.path("result").asText());
        assertFalse(operation("ArabBank", "refund", refund).path("accepted").asBoolean(), "a second refund");
    }

    @Test
    void arabCloseBatch() throws Exception {
        useArab();
        operation("ArabBank", "purchase", ",\"amount\":\"1.25\",\"currencyCode\":\"EUR\"");
        // After one purchase the batch closes; an immediate second close has nothing left, so its
        // result reports 0 transactions.
        JsonNode closed = operation("ArabBank", "close_batch", "");
        assertTrue(closed.path("accepted").asBoolean(), closed.toString());
        assertTrue(closed.path("result").asText().startsWith("BATCH CLOSED"), closed.toString());
        assertTrue(operation("ArabBank", "close_batch", "").path("result").asText().contains(" 0 TRANSACTIONS"));
    }

    @Test
    void arabPrintLastTransaction() throws Exception {
        useArab();
        String id = operation("ArabBank", "purchase", ",\"amount\":\"2.00\",\"currencyCode\":\"USD\"").path("transID").asText();
        JsonNode printed = operation("ArabBank", "print_last_transaction", "");
        assertTrue(printed.path("accepted").asBoolean(), printed.toString());
        // The last printed transaction must be the purchase just made.
        assertEquals(id, printed.path("transID").asText());
    }

    @Test
    void arabStopTransaction() throws Exception {
        useArab();
        // setCardDelay is handed over as a LongConsumer so the shared helper can delay and later
        // reset this terminal's card.
        stopWhileWaiting("ArabBank", arab::setCardDelay);
    }

    /** A stop while the handshake waits for a terminal that does not answer: the purchase is not sent. */
    @Test
    void arabStopDuringHandshake() throws Exception {
        // A separate pair whose terminal end is only read by the test, so the handshake is never
        // answered; both close when the block ends.
        try (SocatPair silent = new SocatPair(); FileInputStream terminal = new FileInputStream(silent.b())) {
            assertEquals("successResponse", call("configure", ",\"arabiBank\":true,\"port\":\"" + silent.a()
                    + "\",\"baud\":9600,\"arabiTimeOut\":10001").path("responseType").asText());
            CompletableFuture<JsonNode> purchase = CompletableFuture.supplyAsync(() -> {
                try {
                    return operation("ArabBank", "purchase", ",\"amount\":\"3.00\",\"currencyCode\":\"USD\"");
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            // waits until the 14-byte handshake frame reaches the terminal, which leaves it unanswered
            for (int i = 0; i < 250 && terminal.available() < 14; i++) {
                // Polls every 20 ms for at most 250 rounds, about five seconds, and sends the stop
                // either way.
                Thread.sleep(20);
            }
            // The stop answers at once, and the pending purchase must then finish within five
            // seconds with the same result.
            assertEquals("Transaction Stopped", operation("ArabBank", "stop_transaction", "").path("result").asText());
            JsonNode stopped = purchase.get(5, TimeUnit.SECONDS);
            assertEquals("Transaction Stopped", stopped.path("result").asText(), stopped.toString());
            // Exactly the 14 handshake bytes remain unread, so no purchase frame followed the
            // stop.
            assertEquals(14, terminal.available(), "only the handshake reached the terminal");
        }
    }

    @Test
    void arabCloseBeforeAnyRequest() throws Exception {
        // Closing an ArabiBankPos built from an empty configuration, with no request ever sent,
        // must not throw.
        new ArabiBankPos(new BankPosConfiguration()).close();
    }

    /** Each AesProvider seals the key it encrypts with, though another one was made meanwhile. */
    @Test
    void bopSessionKeyStaysWithItsProvider() throws Exception {
        AesProvider provider = new AesProvider();
        String key = provider.encryptAesUsingRsa(RsaProvider.getPublicKey());
        // Created only so that another provider exists between sealing the key and encrypting; the
        // assert below passes only if provider still uses its own key.
        new AesProvider();
        String sealed = provider.encryptJsonUsingAes("{\"type\":\"SALE\"}");
        // Round trip: the sealed key is opened with the RSA private key and used to decrypt the
        // payload, which must match the JSON that went in.
        assertEquals("{\"type\":\"SALE\"}", AesProvider.decrypt(sealed, RsaProvider.decrypt(key, RsaProvider.getPrivateKey())));
    }

    @Test
    void bopInit() throws Exception {
        useBop();
        // After init, the saved configuration holds the terminal's public key exactly and a
        // non-empty POS private key.
        assertEquals("successResponse", call("init", ",\"type\":\"BOP\"").path("responseType").asText());
        JsonNode config = call("getConfiguration", "");
        assertEquals(bop.getPublicKey(), config.path("bopterminalPublicKey").asText(), config.toString());
        assertFalse(config.path("bopposPrivateKey").asText().isEmpty());
    }

    @Test
    void bopPurchaseApprovedAndDeclined() throws Exception {
        useBop();
        JsonNode approved = operation("BOP", "purchase", ",\"amount\":\"12.50\",\"currencyCode\":\"USD\"");
        assertTrue(approved.path("accepted").asBoolean(), approved.toString());
        assertEquals("Approved", approved.path("result").asText());
        assertTrue(approved.path("transID").asInt() > 0);
        // This amount is expected to be declined by the TCP terminal, so accepted must be false.
        JsonNode declined = operation("BOP", "purchase", ",\"amount\":\"1500.00\",\"currencyCode\":\"USD\"");
        assertFalse(declined.path("accepted").asBoolean(), declined.toString());
    }

    @Test
    void bopRefund() throws Exception {
        useBop();
        // The purchase's transID is passed as originalTranId and must be echoed in the void
        // result.
        String seq = operation("BOP", "purchase", ",\"amount\":\"7.500\",\"currencyCode\":\"JOD\"").path("transID").asText();
        JsonNode refunded = operation("BOP", "refund", ",\"amount\":\"7.500\",\"currencyCode\":\"JOD\",\"originalTranId\":\"" + seq + "\"");
        assertTrue(refunded.path("accepted").asBoolean(), refunded.toString());
        assertEquals("Approved: voided " + seq, refunded.path("result").asText());
    }

    @Test
    void bopCloseBatchAndPrintLastAreNotImplemented() throws Exception {
        useBop();
        for (String sub : new String[]{"close_batch", "print_last_transaction"}) {
            // Both sub-operations give this same failure text for the BOP type instead of a bank
            // POS response.
            assertEquals("BOP :This Service Is Not Implemented", operation("BOP", sub, "").path("failure").asText());
        }
    }

    @Test
    void bopStopTransaction() throws Exception {
        useBop();
        stopWhileWaiting("BOP", bop::setCardDelay);
    }

    /** A purchase waits for the card; stop_transaction ends it. */
    private static void stopWhileWaiting(String type, java.util.function.LongConsumer cardDelay) throws Exception {
        // The delay keeps the purchase waiting for a card; the finally block sets it back to 0
        // even when an assert fails, so later tests on the same terminal are not held up.
        cardDelay.accept(20000);
        try {
            CompletableFuture<JsonNode> purchase = CompletableFuture.supplyAsync(() -> {
                try {
                    return operation(type, "purchase", ",\"amount\":\"3.00\",\"currencyCode\":\"USD\"");
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            // Gives the purchase two seconds to reach the card wait before the stop is sent.
            Thread.sleep(2000);
            assertEquals("Transaction Stopped", operation(type, "stop_transaction", "").path("result").asText());
            JsonNode stopped = purchase.get(5, TimeUnit.SECONDS);
            assertEquals("Transaction Stopped", stopped.path("result").asText(), stopped.toString());
            assertFalse(stopped.path("accepted").asBoolean());
        } finally {
            cardDelay.accept(0);
        }
    }

    @Test
    void validationErrors() throws Exception {
        useArab();
        // A missing amount, a missing currency, a refund without originalTranId and an unknown
        // sub-operation each fail; JSON with two decimals for JOD gives the decimals error
        // instead.
        assertEquals("ArabBank :Invalid BankPos request", operation("ArabBank", "purchase", ",\"currencyCode\":\"USD\"").path("failure").asText());
        assertEquals("ArabBank :Invalid BankPos request", operation("ArabBank", "purchase", ",\"amount\":\"1.00\"").path("failure").asText());
        assertEquals("ArabBank :Incorrect number of decimals",
                operation("ArabBank", "purchase", ",\"amount\":\"1.00\",\"currencyCode\":\"JOD\"").path("failure").asText());
        assertEquals("ArabBank :Invalid BankPos request",
                operation("ArabBank", "refund", ",\"amount\":\"1.00\",\"currencyCode\":\"USD\"").path("failure").asText());
        assertEquals("ArabBank :Invalid BankPos sub operation", operation("ArabBank", "sale", "").path("failure").asText());
    }
}
