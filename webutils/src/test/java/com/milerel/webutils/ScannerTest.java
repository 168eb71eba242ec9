/*
 * Exercises the scanner service end to end over HTTP through ServiceTestSupport. Each test sends
 * configure, scan or listing actions for one of three named scanners and checks the direct answer.
 * For scans it then polls the pushed scannerResponse messages and decodes their Base64 image.
 * Scanner configuration, the enabled flags and the cached scanner list live in the one running
 * service that start launches, so tests put back what they change: TWAIN is re-enabled, system
 * properties are cleared and the list is expired again.
 */
package com.milerel.webutils;

import static com.milerel.webutils.ServiceTestSupport.pollFor;
import static com.milerel.webutils.ServiceTestSupport.call;
import static com.milerel.webutils.ServiceTestSupport.image;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.milerel.webutils.services.hardware.ScannerService;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * scannerService on the test scanner and the Morena stand-ins (a TWAIN source, whose frame is in
 * inches, and a WIA scanner, whose frame is in pixels). The test scanner always scans its bundled
 * letter page at 100 dpi; the stand-ins draw A4 sheets, 3 in the feeder.
 */
class ScannerTest {

    /**
     * The names as the service lists them; they are also sent as the scanner field, and being
     * constants they can be used inside the CsvSource and ValueSource annotations.
     */
    private static final String TEST = "(Virtual) Test Scanner";
    private static final String TWAIN = "Stand-in TWAIN Source";
    private static final String WIA = "Stand-in WIA Scanner";

    @BeforeAll
    static void start() throws Exception {
        ServiceTestSupport.startService();
    }

    /**
     * The name is pasted into the JSON as a quoted string without escaping, and extra must be
     * empty or begin with a comma so that it continues the field list.
     */
    private static JsonNode scanner(String action, String name, String extra) throws Exception {
        return call("scannerService", action, ",\"scanner\":\"" + name + "\"" + extra);
    }

    /**
     * Configures the scanner and scans with the same settings: 200 dpi, a frame of 2 by 3 inches
     * (400 by 600 pixels on WIA).
     */
    private static void scan(String name, int color, int feeder, int row) throws Exception {
        // WIA frames are in pixels, so at 200 dpi one inch is 200 units and clipx2 becomes 2 * 200
        // = 400.0, clipy2 600.0; for the other scanners inch is 1, giving 2.0 and 3.0.
        double inch = WIA.equals(name) ? 200 : 1;
        String settings = ",\"resolution\":200,\"color\":" + color + ",\"feeder\":" + feeder + ",\"row\":" + row
                + ",\"clipx1\":0,\"clipy1\":0,\"clipx2\":" + 2 * inch + ",\"clipy2\":" + 3 * inch
                + ",\"angle\":0,\"scanDuplex\":10,\"imageQuality\":90,\"enabled\":true";
        // Both actions must answer successResponse; scan gets the same settings as configure, so
        // the scan matches the configured settings whichever of the two the service reads.
        assertEquals("successResponse", scanner("configure", name, settings).path("responseType").asText());
        assertEquals("successResponse", scanner("scan", name, settings).path("responseType").asText());
    }

    /**
     * @return whether any pixel is clearly coloured rather than grey
     */
    private static boolean coloured(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // Only red (bits 16 to 23) and blue (bits 0 to 7) are compared, green is not
                // examined; red 200 and blue 180 differ by 20 and count as colour, while
                // differences up to 12 still count as grey.
                if (Math.abs((rgb >> 16 & 0xFF) - (rgb & 0xFF)) > 12) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void allScannersAreListedAndOnlyEnabledOnesAsEnabled() throws Exception {
        // getAllScannersList must return every scanner whatever its enabled flag, unlike
        // getScannersList below, which leaves out disabled ones.
        JsonNode all = scanner("getAllScannersList", "", "").path("scanners");
        assertEquals(3, all.size(), all.toString());
        assertTrue(all.toString().contains(TEST) && all.toString().contains(TWAIN) && all.toString().contains(WIA));
        scanner("configure", TWAIN, ",\"enabled\":false");
        assertFalse(scanner("getScannersList", "", "").path("scanners").toString().contains(TWAIN));
        // Re-enabling matters because the enabled flag stays in the shared service and later tests
        // scan with TWAIN.
        scanner("configure", TWAIN, ",\"enabled\":true");
        assertTrue(scanner("getScannersList", "", "").path("scanners").toString().contains(TWAIN));
    }

    /**
     * Each row gives the name, then the expected resolution and colour mode lists as JSON text;
     * the single quotes keep the commas inside one column, and the colour codes differ per
     * scanner.
     */
    @ParameterizedTest
    @CsvSource({TEST + ",'[100,200,300,600]','[0,10,20]'", TWAIN + ",'[75,100,150,200,300,600]','[1,2]'",
        WIA + ",'[75,100,150,200,300,600]','[-8,8]'"})
    void propertiesGiveResolutionsColourModesAndUnits(String name, String resolutions, String colours) throws Exception {
        JsonNode props = scanner("getScannerProperties", name, "");
        assertEquals("scannerPropertiesResponse", props.path("responseType").asText(), props.toString());
        assertEquals(resolutions, props.path("resolutionsList").toString());
        assertEquals(colours, props.path("colorModesList").toString());
        // All three scanners must report the same feederFU and flatBedFU values.
        assertEquals(1, props.path("feederFU").asInt());
        assertEquals(0, props.path("flatBedFU").asInt());
    }

    @ParameterizedTest
    @ValueSource(strings = {TEST, TWAIN, WIA})
    void configureIsGivenBack(String name) throws Exception {
        scanner("configure", name, ",\"resolution\":300,\"color\":\"gray\",\"clipx1\":0.5,\"clipx2\":4.5,\"clipy1\":1.0,"
                + "\"clipy2\":6.0,\"angle\":180,\"contrast\":20,\"scanDuplex\":true,\"feeder\":1,\"fileFormat\":2,\"imageQuality\":80");
        JsonNode config = scanner("getScannerConfig", name, "");
        // The expected values are what the service stores: the string "gray" comes back as 10 and
        // scanDuplex true as 20, the clip values come back as sent on every scanner, WIA included,
        // and enabled, which was not sent, reads true.
        assertEquals("{300,10,0.5,4.5,1.0,6.0,180,20,20,1,2,80,true}", String.format("{%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s}",
                config.path("resolution"), config.path("color"), config.path("clipx1"), config.path("clipx2"),
                config.path("clipy1"), config.path("clipy2"), config.path("angle"), config.path("contrast"),
                config.path("scanDuplex"), config.path("feeder"), config.path("fileFormat"),
                config.path("imageQuality"), config.path("enabled")));
    }

    @ParameterizedTest
    @CsvSource({TEST + ",850,1100", TWAIN + ",400,600", WIA + ",400,600"})
    void flatbedScanPushesOnePageOfTheAskedSize(String name, int width, int height) throws Exception {
        scan(name, 20, 0, 7);
        JsonNode page = pollFor("scannerResponse", 30);
        // The row sent with the scan must come back unchanged, and a flatbed scan gives a single
        // page already marked as last.
        assertEquals(7, page.path("row").asInt());
        assertTrue(page.path("isLast").asBoolean());
        BufferedImage image = image(page, "base64Str");
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    @ParameterizedTest
    @ValueSource(strings = {TWAIN, WIA})
    void standInsScanGreyOrColourAsSet(String name) throws Exception {
        // Colour 10 must give a grey page and 20 a coloured one; each scan's page is polled before
        // the next scan starts.
        scan(name, 10, 0, 0);
        assertFalse(coloured(image(pollFor("scannerResponse", 30), "base64Str")));
        scan(name, 20, 0, 0);
        assertTrue(coloured(image(pollFor("scannerResponse", 30), "base64Str")));
    }

    @ParameterizedTest
    @CsvSource({TEST + ",5,850,1100", TWAIN + ",3,400,600", WIA + ",3,400,600"})
    void feederScanPushesEachPageWithRowsCountingUp(String name, int pages, int width, int height) throws Exception {
        // Feeder 1 with row 0, so rows must run 0, 1, 2 and so on, one per page.
        scan(name, 10, 1, 0);
        List<JsonNode> got = new ArrayList<>();
        for (int i = 0; i < pages; i++) {
            got.add(pollFor("scannerResponse", 30));
        }
        // A message pushed while no poll waits goes back to the end of the queue, so pages may
        // come out of order.
        got.sort(Comparator.comparingInt(page -> page.path("row").asInt()));
        for (int i = 0; i < pages; i++) {
            assertEquals(i, got.get(i).path("row").asInt());
            // Only the page with the highest row, pages - 1, may carry isLast.
            assertEquals(i == pages - 1, got.get(i).path("isLast").asBoolean(), "isLast of page " + i);
        }
        // The size is checked on the last page only.
        BufferedImage image = image(got.get(pages - 1), "base64Str");
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    @ParameterizedTest
    @ValueSource(strings = {TWAIN, WIA})
    void emptyFeederIsAnError(String name) throws Exception {
        System.setProperty("morena.standin.feeder.sheets", "0");
        try {
            scan(name, 20, 1, 0);
            // scan has already asserted that the request itself succeeded, so the empty feeder can
            // only show up afterwards as a pushed errorResponse with this failure text.
            assertEquals("Feeder was selected but is empty", pollFor("errorResponse", 30).path("failure").asText());
        } finally {
            System.clearProperty("morena.standin.feeder.sheets");
        }
    }

    @Test
    void unknownScannerIsAnError() throws Exception {
        for (String action : new String[]{"configure", "getScannerConfig", "getScannerProperties", "scan"}) {
            // Every action gets the same extra fields, and the action name is the assertion
            // message, so a failure shows which action did not answer with an error.
            assertEquals("errorResponse", scanner(action, "No Such Scanner", ",\"feeder\":0,\"row\":0").path("responseType").asText(), action);
        }
    }

    @Test
    void wiaAngleTurnsThePageHalfRound() throws Exception {
        BufferedImage[] pages = new BufferedImage[2];
        // Scans without configuring first; angle / 180 maps 180 to index 1 and 0 to index 0, so
        // pages[1] holds the turned page and pages[0] the plain one, each a 200 by 300 pixel frame
        // at 100 dpi.
        for (int angle : new int[]{180, 0}) {
            assertEquals("successResponse", scanner("scan", WIA, ",\"resolution\":100,\"color\":10,\"feeder\":0,\"row\":0,"
                    + "\"clipx1\":0,\"clipy1\":0,\"clipx2\":200,\"clipy2\":300,\"angle\":" + angle).path("responseType").asText());
            pages[angle / 180] = image(pollFor("scannerResponse", 30), "base64Str");
        }
        int width = pages[0].getWidth();
        int height = pages[0].getHeight();
        int dark = 0;
        int misplaced = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The page is grey (colour 10), so the blue byte serves as the grey level.
                int grey = pages[0].getRGB(x, y) & 0xFF;
                dark += grey < 128 ? 1 : 0;
                // A half turn moves (x, y) to (width - 1 - x, height - 1 - y); with width 200, x =
                // 0 is compared with x = 199, and grey levels more than 100 apart count as
                // misplaced.
                misplaced += Math.abs(grey - (pages[1].getRGB(width - 1 - x, height - 1 - y) & 0xFF)) > 100 ? 1 : 0;
            }
        }
        // Up to a tenth of the dark pixel count may be misplaced: with 5000 dark pixels, 499
        // misplaced still passes.
        assertTrue(misplaced < dark / 10, misplaced + " of " + dark + " dark pixels misplaced");
    }

    @Test
    void refreshOnAHostWithoutTwainStillAnswers() throws Exception {
        System.setProperty("morena.standin.twain.available", "false");
        try {
            expireScannerList();
            JsonNode all = assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> scanner("getAllScannersList", "", "")).path("scanners");
            assertEquals(2, all.size(), all.toString());
            assertFalse(all.toString().contains(TWAIN));
        } finally {
            System.clearProperty("morena.standin.twain.available");
            // Expiring again after the property is cleared makes the next listing include TWAIN
            // once more.
            expireScannerList();
        }
    }

    /**
     * Does what the list's expiry, ten minutes after a listing, does: the next request lists the
     * scanners again.
     */
    private static void expireScannerList() throws ReflectiveOperationException {
        // setAccessible lifts the access check so the field can be written whatever its modifier,
        // and set with a null target works because the field is static.
        Field expired = ScannerService.class.getDeclaredField("listExpired");
        expired.setAccessible(true);
        expired.set(null, true);
    }
}
