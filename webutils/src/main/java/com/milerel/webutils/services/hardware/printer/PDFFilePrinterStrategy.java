/*
 * Decodes the request's Base64 PDF through PDFPrinterDevice.getDocument and saves it as
 * print/print_<epoch millis>.pdf.
 */
package com.milerel.webutils.services.hardware.printer;

import com.milerel.webutils.request.PrinterServiceRequest;

import java.io.File;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class PDFFilePrinterStrategy implements FilePrinterStrategy{

    @Override
    public void printToFile(PrinterServiceRequest request) throws Exception {
        File f = new File("print/print_" + new Date().toInstant().toEpochMilli() + ".pdf");
        f.getParentFile().getAbsoluteFile().mkdirs();
        f.createNewFile();
        // The file already exists here, so a null or unparsable PDF throws and leaves it empty.
        try (PDDocument document = new PDFPrinterDevice().getDocument(request.getPdf())) {
            document.save(f);
        }
    }

}
