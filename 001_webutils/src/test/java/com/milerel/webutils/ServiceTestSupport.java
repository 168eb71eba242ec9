package com.milerel.webutils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.milerel.webutils.run.Main;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Starts the service once for all tests, as java -jar does, and talks to it over HTTP on 8182.
 */
public final class ServiceTestSupport {

    public static final String BASE = "http://localhost:8182/";
    public static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static boolean started;

    private ServiceTestSupport() {
    }

    public static synchronized void startService() throws InterruptedException {
        if (started) {
            return;
        }
        Thread main = new Thread(() -> Main.main(new String[0]), "service");
        main.setDaemon(true);
        main.start();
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
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).timeout(Duration.ofSeconds(70))
                .header("Content-Type", "application/json");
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
     * Polls GET /MilerelUtilsWs until a message of the given responseType arrives; others are
     * skipped.
     */
    public static JsonNode pollFor(String responseType, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            String body = send("GET", "MilerelUtilsWs", null).body();
            if (!body.isBlank()) {
                JsonNode message = MAPPER.readTree(body);
                if (responseType.equals(message.path("responseType").asText())) {
                    return message;
                }
            }
        }
        throw new AssertionError("no " + responseType + " within " + seconds + " s");
    }
}
