/*
 * Checks the station web service end to end: one service is started for the whole class, and
 * requests go over HTTP on the same port. The tests check static pages, reading and writing
 * station settings through the plain and JSON-RPC endpoints, error replies, copying a classpath
 * folder, and pushed messages. Messages are pushed into the shared MessageExchange singleton and
 * read back by polling and over the event stream. Several tests read or write files in the working
 * directory (tmp.props, settings.json, extracted), so they depend on where the JVM runs.
 */
package com.milerel.webutils;

import static com.milerel.webutils.ServiceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.milerel.webutils.common.ClasspathExtractor;
import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.response.GenericSuccessResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StationTest {

    @BeforeAll
    static void start() throws Exception {
        startService();
    }

    @Test
    void welcomePageIsServedWithItsScripts() throws Exception {
        assertTrue(send("GET", "index.html", null).body().contains("stationForm"));
        // A script under a subfolder returning 200 shows that nested static paths are served, not
        // just the page.
        assertEquals(200, send("GET", "js/jquery.serializeObject.min.js", null).statusCode());
    }

    @Test
    void getAndSetTheStationOverBothEndpoints() throws Exception {
        // The extra fields are passed as a JSON fragment that begins with a comma. Here it asks
        // for peer 5, and the reply must carry it back as a number.
        JsonNode station = call("stationService", "get", ",\"peer\":\"5\"");
        assertEquals("stationResponse", station.get("responseType").asText());
        assertEquals(5, station.get("peer").asLong());

        // The v2 endpoint wraps the same service call in a JSON-RPC 2.0 envelope, with
        // targetService and targetAction inside params.
        JsonNode rpc = MAPPER.readTree(send("POST", "MilerelUtilsWs/v2", "{\"jsonrpc\":\"2.0\",\"id\":12,\"method\":\"call\","
                + "\"params\":{\"targetService\":\"stationService\",\"targetAction\":\"set\",\"preferredVersion\":\"9.9\"}}").body());
        assertEquals("12", rpc.get("id").asText());
        assertEquals("9.9", rpc.at("/result/prefferedVersion").asText());
        // Setting a preferred version is persisted to tmp.props in the working directory, not only
        // returned.
        assertTrue(Files.readString(new File("tmp.props").toPath()).contains("preferredVersion=9.9"));

        call("stationService", "set", ",\"allowStream\":true");
        // Setting allowStream is what must leave settings.json as a regular file.
        assertTrue(new File("settings.json").isFile());
    }

    @Test
    void settingsThatCannotBeWrittenAreAnError() throws Exception {
        File settings = new File("settings.json");
        // The file is removed first, because mkdir fails when a file of that name already exists.
        settings.delete();
        // A folder named settings.json makes writing the settings file impossible, which forces
        // the error path.
        assertTrue(settings.mkdir());
        try {
            assertEquals("errorResponse", call("stationService", "set", ",\"settings\":{\"version\":7}")
                    .get("responseType").asText());
        } finally {
            // This removes the empty folder so that later tests can write the real file again.
            settings.delete();
        }
    }

    @Test
    void aFolderIsExtractedFromTheGivenLoaderIntoTheRelativeTarget(@TempDir Path tmp) throws Exception {
        // Unpacked classes, as in a development run, in a folder with a space in its name.
        Path classes = Files.createDirectories(tmp.resolve("my classes/pack")).getParent();
        Files.writeString(classes.resolve("pack/a.txt"), "a");
        // Any folder left by an earlier run is cleared, so the check below sees only this copy.
        FileUtils.deleteQuietly(new File("extracted"));
        // With a null parent, resource lookups beyond the bootstrap loader come only from this
        // folder.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toUri().toURL()}, null)) {
            ClasspathExtractor.extractDirectory("pack", "extracted", loader);
        }
        // The contents of pack land directly in extracted, not in extracted/pack.
        assertEquals("a", Files.readString(Path.of("extracted", "a.txt")));
        FileUtils.deleteQuietly(new File("extracted"));
    }

    @Test
    void errorsAreAnswered() throws Exception {
        // An unknown action still gets an answer, as an errorResponse body.
        assertEquals("errorResponse", call("stationService", "nope", "")
                .get("responseType").asText());
        // A call with no params must echo a string id unchanged and carry code 400 inside the
        // error object.
        JsonNode rpc = MAPPER.readTree(send("POST", "MilerelUtilsWs/v2", "{\"jsonrpc\":\"2.0\",\"id\":\"abc\",\"method\":\"call\"}").body());
        assertEquals("abc", rpc.get("id").asText());
        assertEquals(400, rpc.at("/error/code").asInt());
    }

    @Test
    void pushedMessagesReachPollAndStream() throws Exception {
        GenericSuccessResponse message = new GenericSuccessResponse();
        message.setPeer(77L);
        message.setSuccess("pushed");
        // The singleton is shared with the running service, so this message goes to every reader
        // of the service.
        MessageExchange.getInstance().addMessage(message);
        JsonNode polled = pollFor("successResponse", 10);
        assertEquals(77, polled.get("peer").asLong());

        // A plain socket, so that closing it closes the connection and the service drops the stream.
        try (Socket socket = new Socket("localhost", 8182);
                BufferedReader stream = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            // A raw HTTP/1.1 request; the empty line ends the headers and opens the event stream.
            socket.getOutputStream().write("GET /MilerelUtilsWs/stream HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
            // The same object is sent again with new text, so the stream test can find its own
            // event.
            message.setSuccess("streamed");
            MessageExchange.getInstance().addMessage(message);
            String line;
            // The loop ends at the first line with "streamed", or with null if the stream ends
            // first, which the next assert then rejects.
            while ((line = stream.readLine()) != null && !line.contains("streamed")) {
                // skip the greeting and other events
            }
            assertNotNull(line);
            // Events arrive as server-sent event lines, prefixed with "data: ".
            assertTrue(line.startsWith("data: "));
        }
        // A closed stream is dropped at a write to it, so it does not swallow what comes later.
        MessageExchange.getInstance().addMessage(new GenericSuccessResponse());
        Thread.sleep(500);
        GenericSuccessResponse after = new GenericSuccessResponse();
        after.setSuccess("after");
        MessageExchange.getInstance().addMessage(after);
        Thread.sleep(500);
        // The filter picks out the "after" message from any others still waiting to be polled.
        pollFor("successResponse", 10, m -> "after".equals(m.path("success").asText()));
    }
}
