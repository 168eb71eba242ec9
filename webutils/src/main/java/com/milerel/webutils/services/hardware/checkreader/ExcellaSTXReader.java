package com.milerel.webutils.services.hardware.checkreader;

import com.milerel.webutils.request.CheckReaderServiceRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The STX model of the Excella network reader. It differs only in the read request: POST
 * /stx/read with the same parameters as a form body; the answer is read as ExcellaReader does.
 */
public final class ExcellaSTXReader extends ExcellaReader {

    public ExcellaSTXReader(CheckReaderServiceRequest request) throws CheckReaderException {
        super(request);
    }

    @Override
    protected HttpURLConnection send(String form) throws IOException {
        HttpURLConnection connection = open("/stx/read");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }
}
