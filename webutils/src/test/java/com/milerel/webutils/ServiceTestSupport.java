/*
 * Shared helpers for the service tests. startService runs Main.main on a daemon thread and waits
 * until port 8182 accepts connections. service and call POST a request and parse the answer.
 * pollFor repeatedly GETs the same path to pick up pushed messages, await polls a condition, and
 * image decodes a Base64 image field. All requests go through one HttpClient.
 */
package com.milerel.webutils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.milerel.webutils.run.Main;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the service once for all tests, as java -jar does, and talks to it over HTTP on 8182.
 */
public final class ServiceTestSupport {

    public static final String BASE = "http://localhost:8182/";
    public static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Read and written only inside the synchronized startService, so a later call from any test
     * class returns at once.
     */
    private static boolean started;

    private ServiceTestSupport() {
    }

    public static synchronized void startService() throws InterruptedException {
        if (started) {
            return;
        }
        // A daemon thread does not keep the JVM alive, so the test run can end while Main is still
        // serving.
        Thread main = new Thread(() -> Main.main(new String[0]), "service");
        main.setDaemon(true);
        main.start();
        // Up to 600 tries 100 ms apart, about 60 seconds; an accepted connection shows the server
        // is listening, and the socket is closed straight away.
        for (int i = 0; i < 600; i++) {
            try (Socket socket = new Socket("localhost", 8182)) {
                started = true;
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("service did not start");
    }

    public static HttpResponse<String> send(String method, String path, String body) throws Exception {
        // Each request fails if no answer comes within 70 seconds.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).timeout(Duration.ofSeconds(70))
                .header("Content-Type", "application/json");
        // A null body sends a request with no body, as the GET polls do.
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * POST /MilerelUtilsWs with a service request; the service's answer as JSON.
     */
    public static JsonNode service(String json) throws Exception {
        return MAPPER.readTree(send("POST", "MilerelUtilsWs", json).body());
    }

    /**
     * A service request: {"targetService":service,"targetAction":action followed by fields}.
     */
    public static JsonNode call(String service, String action, String fields) throws Exception {
        // fields is appended as it stands before the closing brace, so it must be empty or begin
        // with a comma, and its values are not escaped.
        return service("{\"targetService\":\"" + service + "\",\"targetAction\":\"" + action + "\"" + fields + "}");
    }

    public static JsonNode pollFor(String responseType, int seconds) throws Exception {
        return pollFor(responseType, seconds, message -> true);
    }

    /**
     * Polls GET /MilerelUtilsWs until a message of the given responseType that accept takes
     * arrives; others are skipped.
     */
    public static JsonNode pollFor(String responseType, int seconds, Predicate<JsonNode> accept) throws Exception {
        // seconds * 1000L is computed as a long, so large second counts cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            String body = send("GET", "MilerelUtilsWs", null).body();
            // A blank body means nothing was pending, and the loop asks again at once without
            // sleeping.
            if (!body.isBlank()) {
                JsonNode message = MAPPER.readTree(body);
                // Messages of another type, or rejected by accept, are parsed and dropped; they
                // cannot be fetched again.
                if (responseType.equals(message.path("responseType").asText()) && accept.test(message)) {
                    return message;
                }
            }
        }
        throw new AssertionError("no " + responseType + " within " + seconds + " s");
    }

    public static void await(String what, BooleanSupplier done, int seconds) throws InterruptedException {
        // Checks every 100 ms, at most seconds * 10 times (50 for 5 seconds), then checks once
        // more for the assertion.
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), what);
    }

    /**
     * The image in a message's field, sent Base64-encoded.
     */
    public static BufferedImage image(JsonNode message, String field) throws IOException {
        // ImageIO.read returns null when no installed reader knows the decoded bytes' format.
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(message.path(field).asText())));
    }
}
