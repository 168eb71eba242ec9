package com.milerel.webutils;

import static com.milerel.webutils.ServiceTestSupport.pollFor;
import static com.milerel.webutils.ServiceTestSupport.call;
import static com.milerel.webutils.ServiceTestSupport.image;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.milerel.webutils.services.hardware.CheckReaderService;
import com.milerel.webutils.services.hardware.checkreader.CheckReaderException;
import com.milerel.webutils.services.hardware.checkreader.panini.PaniniWrapper;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.ExcellaDevice;

/**
 * checkReaderService with every reader id against its stand-in: the Excella device (in-process on
 * a free port), the Hantle, SB6, Seac and SollaVan SDK stand-ins and the native Panini and TS240
 * stand-in libraries that the service extracts into dll/.
 */
class CheckReaderTest {

    private static HttpServer excella;

    @BeforeAll
    static void start() throws Exception {
        ServiceTestSupport.startService();
        excella = ExcellaDevice.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        checkReader("configure", -1, "");
        excella.stop(0);
    }

    private static JsonNode checkReader(String action, int id, String extra) throws Exception {
        return call("checkReaderService", action, ",\"readerId\":" + id + ",\"ipAddress\":\"127.0.0.1:"
                + excella.getAddress().getPort() + "\"" + extra);
    }

    /**
     * Reads one check; the Panini device reports ready on its own thread shortly after configure,
     * so a refused read is tried again.
     */
    private static JsonNode read(int id, String extra) throws Exception {
        for (int i = 0; i < 20 && "errorResponse".equals(checkReader("read", id, extra).path("responseType").asText()); i++) {
            Thread.sleep(250);
        }
        return pollFor("checkReaderResponse", 30);
    }

    /**
     * The stand-ins print the endorsement across the middle of the back, left of the "endorse
     * here" lines.
     */
    private static boolean endorsed(JsonNode check) throws Exception {
        BufferedImage back = image(check, "backImage");
        int dark = 0;
        for (int y = 200; y < 232; y++) {
            for (int x = 40; x < 300; x++) {
                int rgb = back.getRGB(x, y);
                dark += ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3 < 128 ? 1 : 0;
            }
        }
        return dark > 100;
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 4, 5, 6, 7, 8})
    void readsAnEndorsedCheck(int id) throws Exception {
        // Panini and TS240 take the print settings from configure, the others from each read.
        String print = ",\"imaging\":true,\"printing\":true,\"printData\":\"PAID 42\"";
        JsonNode configured = checkReader("configure", id, print);
        assertEquals("successResponse", configured.path("responseType").asText(), configured.toString());
        JsonNode check = read(id, print);
        assertFalse(check.path("result").asText().isBlank());
        assertTrue(check.path("imageType").asText().startsWith("jp"));
        assertTrue(image(check, "frontImage").getWidth() > 0);
        assertTrue(endorsed(check), "no endorsement on the back of reader " + id);
    }

    @Test
    void printingOffAndNoImagingAreSentToTheDevice() throws Exception {
        checkReader("configure", 1, "");
        assertFalse(endorsed(read(1, ",\"printing\":false,\"printData\":\"PAID 42\"")));
        checkReader("configure", 4, "");
        JsonNode check = read(4, ",\"imaging\":false");
        assertTrue(check.path("result").asText().startsWith("U"));
        assertTrue(check.path("frontImage").isNull());
    }

    @Test
    void getCheckReaderConfigGivesWhatWasConfigured() throws Exception {
        checkReader("configure", 6, ",\"printData\":\"DEPOSIT ONLY\",\"color\":\"GRAY8\"");
        JsonNode config = checkReader("getCheckReaderConfig", 6, "");
        assertEquals("checkReaderConfiguration", config.path("responseType").asText());
        assertEquals(6, config.path("readerId").asInt());
        assertEquals("DEPOSIT ONLY", config.path("printData").asText());
        assertEquals("GRAY8", config.path("color").asText());
        assertEquals("127.0.0.1:" + excella.getAddress().getPort(), config.path("ipAddress").asText());
    }

    @Test
    void readWithoutAReaderIsAnError() throws Exception {
        assertEquals("successResponse", checkReader("configure", -1, "").path("responseType").asText());
        assertEquals("errorResponse", checkReader("read", -1, "").path("responseType").asText());
        checkReader("configure", 0, "");
        assertEquals("errorResponse", checkReader("configure", 42, "").path("responseType").asText());
        assertEquals("errorResponse", checkReader("read", 42, "").path("responseType").asText());
    }

    /**
     * The Panini device's callbacks, called here as the device would: a code line whose images
     * never came, then the next check; and a scan whose wait is interrupted, with the device
     * reporting ready but closed, so that no late check is left behind.
     */
    @Test
    void paniniDropsAnUnfinishedCodeLineAndFailsAnInterruptedScanAsACheckReaderException() throws Exception {
        checkReader("configure", 7, "");
        PaniniWrapper.setMICR("STALE");
        assertNotEquals("STALE", read(7, "").path("result").asText());
        PaniniWrapper panini = (PaniniWrapper) CheckReaderService.getInstance().getReader();
        checkReader("configure", -1, "");
        PaniniWrapper.ready();
        Thread.currentThread().interrupt();
        assertThrows(CheckReaderException.class, () -> panini.scan(""));
        panini.dispose();
    }
}
