/*
 * Drives a check reader over HTTP. The constructor turns the configured address into baseUrl and
 * refuses a blank or malformed one. Each read refreshes the settings, builds the URL-encoded
 * parameters and hands them to send, which subclasses override to change the method and path. It
 * then requires HTTP 200, parses the key=value body and posts a CheckReaderResponse to
 * MessageExchange. IO errors become FAILED_TO_COMMUNICATE_WITH_DEVICE; a non-200 status or a
 * missing micr line becomes FAILED_TO_READ.
 */
package com.milerel.webutils.services.hardware.checkreader;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.CheckReaderServiceRequest;
import com.milerel.webutils.response.CheckReaderResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Network reader reached over HTTP at the request's ipAddress ("host:port", or a full http URL).
 * A read is GET /read?imaging=1&amp;color=COL24[&amp;endorse=TEXT]; the device feeds one check and
 * answers text/plain, one key=value per line: micr, and with imaging also format, front and back
 * (base64 images).
 */
public class ExcellaReader extends SettingsCheckReader {

    private static final int CONNECT_TIMEOUT = 5000;
    /** Long enough for the operator to feed the check. */
    private static final int READ_TIMEOUT = 60000;
    private static final String DEFAULT_FORMAT = "jpeg";

    /**
     * Scheme plus host and port with no trailing slash; open appends paths such as "/read?..." to
     * it.
     */
    protected final String baseUrl;

    private final static Logger LOG = Logger.getLogger(ExcellaReader.class.getName());

    public ExcellaReader(CheckReaderServiceRequest request) throws CheckReaderException {
        super(request);
        String address = request.getIpAddress();
        if (address == null || address.isBlank()) {
            LOG.severe("no address given for the check reader");
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_CONFIGURE);
        }
        address = address.trim().replaceAll("/+$", "");
        this.baseUrl = address.startsWith("http://") || address.startsWith("https://") ? address : "http://" + address;
        try {
            // Builds a URL only to check the address when the reader is configured; the object is
            // discarded.
            new URL(baseUrl);
        } catch (MalformedURLException ex) {
            LOG.severe(ex.getMessage());
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_CONFIGURE);
        }
        LOG.log(Level.INFO, "check reader at {0}", baseUrl);
    }

    @Override
    public synchronized void read(CheckReaderServiceRequest request) throws CheckReaderException {
        updateSettings(request);

        // For example, imaging on, color COL24 and printing with "PAID" give
        // "imaging=1&color=COL24&endorse=PAID".
        StringBuilder form = new StringBuilder("imaging=").append(imaging ? 1 : 0);
        if (color != null) {
            form.append("&color=").append(URLEncoder.encode(color, StandardCharsets.UTF_8));
        }
        if (printing && printText != null && !printText.isEmpty()) {
            form.append("&endorse=").append(URLEncoder.encode(printText, StandardCharsets.UTF_8));
        }

        Map<String, String> answer;
        HttpURLConnection connection = null;
        try {
            connection = send(form.toString());
            // This call sends the request and waits for the answer, so a timeout or refused
            // connection shows up here as an IOException.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                LOG.log(Level.SEVERE, "check reader answered HTTP {0}", status);
                // This exception is not an IOException, so the catch below lets it through, but
                // the finally block still disconnects.
                throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_READ);
            }
            answer = parse(connection);
        } catch (IOException ex) {
            LOG.severe(ex.getMessage());
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_COMMUNICATE_WITH_DEVICE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The code line is required; the image format is optional and falls back to jpeg.
        String micr = answer.get("micr");
        if (micr == null) {
            LOG.severe("check reader answer has no code line");
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_READ);
        }
        CheckReaderResponse response;
        // Images are sent only when both sides came back; otherwise the response carries MICR only.
        if (answer.containsKey("front") && answer.containsKey("back")) {
            response = new CheckReaderResponse(micr, answer.get("front"), answer.get("back"),
                    answer.getOrDefault("format", DEFAULT_FORMAT));
        } else {
            response = new CheckReaderResponse(micr, null, null, null);
        }
        LOG.log(Level.INFO, "read check {0}", micr);
        response.setPeer(request.getPeer());
        MessageExchange.getInstance().addMessage(response);
    }

    /**
     * Sends the read request with its form parameters and returns the open connection.
     */
    protected HttpURLConnection send(String form) throws IOException {
        HttpURLConnection connection = open("/read?" + form);
        connection.setRequestMethod("GET");
        return connection;
    }

    /**
     * Shared by send and by subclass overrides, so every request gets the same connect and read
     * timeouts.
     */
    protected HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    private static Map<String, String> parse(HttpURLConnection connection) throws IOException {
        Map<String, String> answer = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Splitting at the first '=' keeps Base64 padding in values: "front=QUJD==" gives
                // key front, value "QUJD==". Lines with no '=' or an empty key are skipped, and a
                // repeated key keeps its last value.
                int eq = line.indexOf('=');
                if (eq > 0) {
                    answer.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
        return answer;
    }

    /**
     * Nothing stays open between reads; each read makes its own connection.
     */
    @Override
    public void dispose() {
        LOG.log(Level.INFO, "released check reader at {0}", baseUrl);
    }

    @Override
    public String getImageFormat() {
        // Always jpeg, even when a read answers with another format; that format goes only into
        // that read's response.
        return DEFAULT_FORMAT;
    }
}
