/*
 * Writes the request's HTML to a new file print/print_<epoch millis>.html, relative to the working
 * directory, creating the folder first.
 */
package com.milerel.webutils.services.hardware.printer;

import com.milerel.webutils.request.PrinterServiceRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public final class HTMLFilePrinterStrategy implements FilePrinterStrategy{

    @Override
    public void printToFile(PrinterServiceRequest request) throws Exception {
        File f = new File("print/print_" + new Date().toInstant().toEpochMilli() + ".html");
        f.getParentFile().getAbsoluteFile().mkdirs();
        f.createNewFile();
        try (FileOutputStream fos = new FileOutputStream(f)) {
            // getBytes uses the platform's default charset to encode the HTML.
            fos.write(request.getHtml().getBytes());
        }
    }

}
