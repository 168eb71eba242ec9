/*
 * Serializes the whole request with Jackson into a new file print/print_<epoch millis>.json,
 * creating the folder first.
 */
package com.milerel.webutils.services.hardware.printer;

import com.milerel.webutils.request.PrinterServiceRequest;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Date;

public final class JsonFilePrinterStrategy implements FilePrinterStrategy{

    @Override
    public void printToFile(PrinterServiceRequest request) throws Exception {
        File f = new File("print/print_"+new Date().toInstant().toEpochMilli()+".json");
        f.getParentFile().mkdirs();
        f.createNewFile();
        ObjectMapper om = new ObjectMapper();
        // writeValue opens, writes and closes the file by itself.
        om.writeValue(f, request);
    }
}
