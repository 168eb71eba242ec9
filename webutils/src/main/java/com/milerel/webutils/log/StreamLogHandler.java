package com.milerel.webutils.log;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Writes every log record to the standard output stream as soon as it is published.
 */
public final class StreamLogHandler extends StreamHandler {

    public StreamLogHandler() {
        super(System.out, new SimpleFormatter());
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }
}
