/*
 * Drives the scale, serial, cash drawer and check reader services over HTTP against simulated
 * devices. The service opens one end of a pty pair and a SerialDevice or a plain stream works the
 * other end. Most tests open these in try-with-resources, configure a service with pty.a(), act,
 * and then check both the pushed messages, filtered by peer, and the bytes the device received.
 * Device configuration stays in the shared running service, so tests reset the ids to -1 where a
 * later test would otherwise find a device on a closed pty. settingsBringDevicesBack checks that
 * configuration written to settings.json is read back.
 */
package com.milerel.webutils;

import static com.milerel.webutils.ServiceTestSupport.await;
import static com.milerel.webutils.ServiceTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.milerel.webutils.common.settings.SettingsPersistence;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import standin.SerialDevice;

/**
 * Scales, serialService, the serial cash drawer and the serial check reader against
 * standin.SerialDevice on socat pty pairs.
 */
class SerialDevicesTest {

    @BeforeAll
    static void start() throws Exception {
        ServiceTestSupport.startService();
    }

    /** The next pushed message of this type for this peer (others of the type are skipped). */
    private static JsonNode pollFor(String type, long peer) throws Exception {
        // Messages of the type for other peers are consumed and dropped while polling, and each
        // wait is limited to 10 seconds.
        return ServiceTestSupport.pollFor(type, 10, message -> message.path("peer").asLong() == peer);
    }

    /**
     * An id of -1 leaves each service with no device defined, which is what the "No ... defined"
     * failures below rely on.
     */
    private static void unconfigureDevices() throws Exception {
        call("scaleService", "configure", ",\"scaleId\":-1");
        call("cashDrawerService", "configure", ",\"drawerId\":-1");
        call("checkReaderService", "configure", ",\"readerId\":-1");
    }

    @ParameterizedTest
    @CsvSource({"0,", "1,taqaddom", "2,shekel", "3,id7", "4,skyt30", "5,st", "6,stgs"})
    void scaleSendsChangingWeights(int id, String mode) throws Exception {
        long peer = 700 + id;
        // try-with-resources skips closing a null resource, so the id 0 case needs no device.
        try (SocatPair pty = new SocatPair(); SerialDevice scale = mode == null ? null : SerialDevice.start(mode, pty.b())) {
            String fields = ",\"peer\":" + peer + ",\"scaleId\":" + id + ",\"port\":\"" + pty.a() + "\"";
            assertEquals("successResponse", call("scaleService", "configure", fields).path("responseType").asText(), "configure");
            assertEquals(id, call("scaleService", "getScaleConfig", "").path("scaleId").asInt());
            call("scaleService", "beginRead", fields);
            double first = pollFor("scaleResponse", peer).path("weight").asDouble();
            double next = first;
            // Up to 20 more readings are taken until one differs from the first.
            for (int i = 0; i < 20 && next == first; i++) {
                next = pollFor("scaleResponse", peer).path("weight").asDouble();
            }
            assertNotEquals(first, next, "the weight changes");
            if (mode != null) {
                assertEquals(0, next % 250, "grams of the stand-in's load: " + next);
            }
            call("scaleService", "stopRead", fields);
            if (id == 3) {
                await("SIR then S", () -> new String(scale.received(), StandardCharsets.US_ASCII).equals("SIR\r\nS\r\n"), 5);
            }
        }
    }

    @Test
    void scaleErrors() throws Exception {
        call("scaleService", "configure", ",\"scaleId\":-1");
        assertEquals("No scale defined", call("scaleService", "beginRead", "").path("failure").asText());
        // 42 is not an accepted scale id, so configure must answer with an error.
        assertEquals("errorResponse", call("scaleService", "configure", ",\"scaleId\":42").path("responseType").asText());
        // A start that fails while the port is missing can be made again once it is back.
        try (SocatPair pty = new SocatPair(); SerialDevice scale = SerialDevice.start("shekel", pty.b())) {
            String fields = ",\"peer\":720,\"scaleId\":2,\"port\":\"" + pty.a() + "\"";
            call("scaleService", "configure", fields);
            Path port = Path.of(pty.a());
            // Moving the pty link away leaves the configured port path missing when beginRead
            // tries to open it.
            Path away = Files.move(port, port.resolveSibling("away"));
            assertEquals("errorResponse", call("scaleService", "beginRead", fields).path("responseType").asText());
            Files.move(away, port);
            call("scaleService", "beginRead", fields);
            assertEquals(0, pollFor("scaleResponse", 720).path("weight").asDouble() % 250);
            call("scaleService", "stopRead", fields);
        }
    }

    @Test
    void id7WeighsLinesWithoutUnitOrInPounds() throws Exception {
        try (SocatPair pty = new SocatPair(); FileOutputStream scale = new FileOutputStream(pty.b())) {
            String fields = ",\"peer\":710,\"scaleId\":3,\"port\":\"" + pty.a() + "\"";
            call("scaleService", "configure", fields);
            call("scaleService", "beginRead", fields);
            scale.write("S      500\r\n".getBytes(StandardCharsets.US_ASCII));
            // A line with no unit must be read as grams: 500.
            assertEquals(500, pollFor("scaleResponse", 710).path("weight").asDouble());
            scale.write("S      1.250 lb\r\n".getBytes(StandardCharsets.US_ASCII));
            // 1.250 lb at 453.59237 g per pound is 566.99 g, checked to within 0.01.
            assertEquals(566.99, pollFor("scaleResponse", 710).path("weight").asDouble(), 0.01);
            call("scaleService", "stopRead", fields);
        }
    }

    @Test
    void serialServiceWritesAndReads() throws Exception {
        try (SocatPair pty = new SocatPair(); SerialDevice device = SerialDevice.start("echo", pty.b())) {
            String port = ",\"port\":\"" + pty.a() + "\"";
            assertEquals("successResponse", call("serialService", "configure", port).path("responseType").asText());
            assertEquals("successResponse", call("serialService", "write", port + ",\"payload\":\"PING 42\"").path("responseType").asText());
            // The test waits until the echo device has the payload before asking read, so the
            // echoed bytes are there to be read.
            await("the device got the payload", () -> new String(device.received(), StandardCharsets.US_ASCII).equals("PING 42"), 5);
            JsonNode read = call("serialService", "read", port);
            assertEquals("serialResponse", read.path("responseType").asText());
            assertEquals("PING 42", read.path("message").asText());
        }
    }

    @Test
    void cashDrawerPops() throws Exception {
        try (SocatPair pty = new SocatPair(); SerialDevice drawer = SerialDevice.start("drawer", pty.b())) {
            call("cashDrawerService", "configure", ",\"drawerId\":1,\"port\":\"" + pty.a() + "\"");
            assertEquals("successResponse", call("cashDrawerService", "pop", "").path("responseType").asText());
            await("the drawer got BEL", () -> drawer.pops() == 1, 5);
            // A pop must send exactly one BEL byte, 0x07, and nothing else.
            assertArrayEquals(new byte[]{0x07}, drawer.received());
            JsonNode config = call("cashDrawerService", "getDrawerConfig", "");
            assertEquals(1, config.path("drawerId").asInt());
            assertEquals(pty.a(), config.path("port").asText());
        }
        // The pty is closed by now; drawerId 0 must still pop successfully without a port, and -1
        // must report that no drawer is defined.
        call("cashDrawerService", "configure", ",\"drawerId\":0");
        assertEquals("successResponse", call("cashDrawerService", "pop", "").path("responseType").asText());
        call("cashDrawerService", "configure", ",\"drawerId\":-1");
        assertEquals("No cash drawer defined", call("cashDrawerService", "pop", "").path("failure").asText());
    }

    /** Collects this peer's checkReaderResponse results until they hold the MICR line. */
    private static void readCheck(SerialDevice reader, long peer) throws Exception {
        call("checkReaderService", "read", ",\"peer\":" + peer);
        String micr = reader.feed();
        StringBuilder results = new StringBuilder();
        while (!results.toString().contains(micr)) {
            // The line may arrive split over several messages, so results are appended until they
            // contain it; a missing result counts as empty text, and pollFor's 10 second limit
            // ends the loop if the line never comes.
            results.append(pollFor("checkReaderResponse", peer).path("result").asText(""));
        }
        // After trimming surrounding whitespace, nothing but the MICR line may have arrived.
        assertEquals(micr, results.toString().trim());
    }

    @Test
    void checkReaderReadsMicrLine() throws Exception {
        try (SocatPair pty = new SocatPair(); SerialDevice reader = SerialDevice.start("check", pty.b())) {
            call("checkReaderService", "configure", ",\"readerId\":3,\"port\":\"" + pty.a() + "\"");
            try {
                readCheck(reader, 801);
            } finally {
                // The reader is reset even on failure so later tests do not find it on a closed
                // pty.
                call("checkReaderService", "configure", ",\"readerId\":-1");
            }
        }
    }

    @Test
    void settingsBringDevicesBack() throws Exception {
        try (SocatPair scalePty = new SocatPair(); SerialDevice scale = SerialDevice.start("stgs", scalePty.b());
                SocatPair drawerPty = new SocatPair(); SerialDevice drawer = SerialDevice.start("drawer", drawerPty.b());
                SocatPair readerPty = new SocatPair(); SerialDevice reader = SerialDevice.start("check", readerPty.b())) {
            call("scaleService", "configure", ",\"scaleId\":6,\"port\":\"" + scalePty.a() + "\"");
            call("cashDrawerService", "configure", ",\"drawerId\":1,\"port\":\"" + drawerPty.a() + "\"");
            call("checkReaderService", "configure", ",\"readerId\":3,\"port\":\"" + readerPty.a() + "\"");
            try {
                // The test expects this stationService set to have written settings.json in the
                // working directory, holding the scale port just configured.
                call("stationService", "set", ",\"allowStream\":true");
                JsonNode saved = ServiceTestSupport.MAPPER.readTree(Files.readString(Path.of("settings.json")));
                assertEquals(scalePty.a(), saved.path("scaleService").path("port").asText());
                // Gone until the next start, which reads settings.json as Main does.
                unconfigureDevices();
                // Reading the file must configure all three devices again on the same ptys.
                SettingsPersistence.getInstance().readSettings();

                call("scaleService", "beginRead", ",\"peer\":802");
                assertEquals(0, pollFor("scaleResponse", 802).path("weight").asDouble() % 250);
                call("cashDrawerService", "pop", "");
                await("the drawer got BEL", () -> drawer.pops() == 1, 5);
                readCheck(reader, 803);
            } finally {
                unconfigureDevices();
                // Set again after the reset, so settings.json no longer holds the devices.
                call("stationService", "set", ",\"allowStream\":true");
            }
        }
    }
}
