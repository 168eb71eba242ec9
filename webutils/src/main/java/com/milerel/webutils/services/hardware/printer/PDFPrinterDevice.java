package com.milerel.webutils.services.hardware.printer;

import com.milerel.webutils.request.PrinterServiceRequest;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Base64;
import java.util.logging.Logger;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * This class prints PDFs based on a base64 Encoded String of the PDF File
 */
public final class PDFPrinterDevice extends PrinterDeviceBaseImpl{
    
    private static final Logger LOG = Logger.getLogger(PDFPrinterDevice.class.getName());

    /**
     * This method prints a PDF File encoded in a Base64 String representation.
     * 
     * @param request
     * @throws PrinterException
     * @throws IOException 
     */
    public void printPdf(PrinterServiceRequest request) throws PrinterException, IOException {
        // Throws IOException for a null or unparsable string before any printer job is created.
        try (PDDocument document = getDocument(request.getPdf())) {

            PrinterJob job = PrinterJob.getPrinterJob();
            // PDFPageable supplies each page's own format, so no PageFormat is set on the job.
            job.setPageable(new PDFPageable(document));

            job.setPrintService(this.getPrintService());

            job.print();
        }

    }

    @Override
    public void print(PrinterServiceRequest request) throws Exception {
        printPdf(request);
    }

    /**
     * This method is responsible for taking the Base64 Encoded String and 
     * returning the PDDocument associated with it.
     * 
     * @param pdfString
     * @return
     * @throws IOException 
     */
    public PDDocument getDocument(String pdfString) throws IOException {
        try {
            if (pdfString == null) {
                LOG.severe("PDF is null");
                // Caught by the catch below and rethrown, so a null input logs both messages.
                throw new IOException();
            }

            // The MIME decoder ignores line breaks and any other characters outside the Base64
            // alphabet, so wrapped text is accepted.
            return PDDocument.load(Base64.getMimeDecoder().decode(pdfString));
        } catch (IOException ex) {
            LOG.severe("PDF Document was unparsable");
            throw ex;
        }
    }

}
