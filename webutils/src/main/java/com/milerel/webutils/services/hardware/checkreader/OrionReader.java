/*
 * Drives a check scanner through a native JNI interface. The constructor resets and initializes
 * the interface, then registers this object's public callback methods by name if init reports a
 * positive result, and then stops the interface. read merges the request's settings into the
 * stored flags, loads a configuration, optionally sets the inkjet text, chooses a hold mode and
 * starts reading. The native layer then calls back, and callbackDocDone builds the MICR line,
 * converts the front and back images to JPEG when imaging is on, and posts a CheckReaderResponse
 * tagged with the stored peer to the shared MessageExchange.
 */
package com.milerel.webutils.services.hardware.checkreader;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.CheckReaderServiceRequest;
import com.milerel.webutils.response.CheckReaderResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import seac.com.jni.JAVASeacInterface;
import seac.com.jni.SeacRDSImage;
import seac.com.jni.SeacRDSScan;

public final class OrionReader implements CheckReader {

    private JAVASeacInterface jsi;
    private String printText;
    private boolean imaging;
    /**
     * Set by each read and attached to responses posted from callbackDocDone; it is null until the
     * first read.
     */
    private Long peer;
    private boolean printing;

    private final static Logger LOG = Logger.getLogger(OrionReader.class.getName());

    public OrionReader(CheckReaderServiceRequest request) {
        this.printing = request.getPrinting();
        this.imaging = request.getImaging();
        this.printText = request.getPrintData();
        jsi = new JAVASeacInterface();
        LOG.info("initializaing native interface");
        jsi.SeacInterfaceReset(1);
        LOG.info("clearing queue ");
        int res=jsi.SeacInterfaceInit();
        LOG.info("interface initialized");
        // The callbacks are registered only when init returns a positive value; otherwise none of
        // the callback methods below are registered.
        if (res > 0) {
            prepareCallBacks();
        }
        jsi.SeacInterfaceStop();
    }

    private void prepareCallBacks() {
        StringBuffer buffer = new StringBuffer("");
        jsi.SeacInterfaceInquiry(buffer);
        LOG.info(buffer.toString());

        // Callbacks are bound by name string, so each string must match a public method of this
        // class exactly; renaming a method is not caught by the compiler.
        jsi.SeacInterfaceRdOnAllDone("callbackAllDone", this);
        jsi.SeacInterfaceRdOnDocumentDone("callbackDocDone", this);
        jsi.SeacInterfaceRdOnDocStarted("callbackDocStart", this);
        // Image slots 0 and 2 are the ones callbackDocDone reads from rdsScan.rdsi as the front
        // and back images.
        jsi.SeacInterfaceRdOnImageScanned(0, "callbackImage", this);
        jsi.SeacInterfaceRdOnImageScanned(2, "callbackImage", this);
        jsi.SeacInterfaceRdOnCodeLine("callbackLine", this);
        jsi.SeacInterfaceRdOnError("callbackError", this);
    }

    public void callbackAllDone(int dummy) {
        LOG.info("Finished reading checks");
    }

    public void callbackDocStart(int docnumber) {
        LOG.log(Level.INFO, "scanning check : {0}", docnumber);
    }

    public void callbackImage(int index, SeacRDSImage rdsi) {
        LOG.log(Level.INFO, "Got image of size : {0}X{1}", new Object[]{rdsi.height, rdsi.width});

    }

    public void callbackLine(String line) {
        LOG.info("read micr");
    }

    public int callbackDocDone(SeacRDSScan rdsScan) throws CheckReaderException {

        StringBuilder codeLine = new StringBuilder();
        // Zero bytes are skipped rather than treated as a terminator, so non-zero bytes after a
        // gap still join the line, one char per byte.
        for (int i = 0; i < rdsScan.CodeLine.length; i++) {
            if (rdsScan.CodeLine[i] != 0) {
                char c = (char) rdsScan.CodeLine[i];
                codeLine.append(c);
            }
        }
        CheckReaderResponse response;

        // Images are sent only when imaging is on and both slot 0 and slot 2 are present; if
        // either is missing, the response carries the MICR line only, with null images and a null
        // format.
        if (imaging && rdsScan.rdsi[0] != null && rdsScan.rdsi[2] != null) {
            SeacRDSImage front = rdsScan.rdsi[0];
            SeacRDSImage back = rdsScan.rdsi[2];
            byte[] frontImage = loadImage(front.startaddr, rdsScan.rdsi[0].filefmt);
            byte[] backImage = loadImage(back.startaddr, rdsScan.rdsi[2].filefmt);
            // Each image is re-encoded as JPEG by loadImage and then Base64-encoded, and the
            // format string matches getImageFormat.
            response = new CheckReaderResponse(codeLine.toString(), new String(Base64.getEncoder().encode(frontImage)), new String(Base64.getEncoder().encode(backImage)), "jpg");
            LOG.log(Level.INFO, "{0} , {1}", new Object[]{frontImage.length, backImage.length});
        } else {
            LOG.info("no images found, sending only micr");
            response = new CheckReaderResponse(codeLine.toString(), null, null, null);
        }
        // The peer is whatever the latest read stored, so a document that finishes after a later
        // read is tagged with that later peer.
        response.setPeer(peer);
        MessageExchange.getInstance().addMessage(response);
        return 1;

    }

    public void callbackError(int status) {
        LOG.severe(jsi.SeacInterfaceGetErrorText(status));

    }

    /**
     * Lets ImageIO detect a reader from the bytes and falls back to a JPEG reader if none matches;
     * format is only used in the log. Decodes image 0, writes it back out as JPEG, and turns an
     * IOException or NullPointerException into IMAGE_IO_ERROR.
     */
    public byte[] loadImage(byte[] buf, String format) throws CheckReaderException {

        try (ByteArrayInputStream in = new ByteArrayInputStream(buf)) {
            try (ImageInputStream iis = ImageIO.createImageInputStream(in)) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
                if (!readers.hasNext()) {
                    LOG.log(Level.INFO, "No image reader available that can handle this image format {0}, defaulting to JPEG", format == null ? "UNKNOWN" : format);
                    readers = ImageIO.getImageReadersByFormatName("jpg");
                }
                ImageReader reader = readers.next();
                reader.setInput(iis, false);
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
                    ImageReadParam param = reader.getDefaultReadParam();
                    ImageIO.write(reader.read(0, param), "jpg", bos);
                    reader.dispose();
                    return bos.toByteArray();
                }
            }

        } catch (IOException | NullPointerException e) {
            LOG.severe(e.getMessage());
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.IMAGE_IO_ERROR);
        }
    }

    @Override
    public void read(CheckReaderServiceRequest request) throws CheckReaderException {
        // A null request value keeps the previous setting, so flags carry over from the
        // constructor or from earlier reads.
        this.imaging = request.getImaging()!= null ? request.getImaging():this.imaging;
        this.printing = request.getPrinting() != null ? request.getPrinting():this.printing;
        this.peer = request.getPeer();
        // The descriptor path is relative, so it resolves against the process working directory.
        jsi.SeacInterfaceConfig("Orion", "./conf/docdes2.des");
        if(printing){
            // Like the flags, the print text falls back to the stored text when the request has
            // none.
            this.printText = request.getPrintData() != null ? request.getPrintData() : this.printText;
            jsi.SeacInterfaceInkjetString(this.printText);
             LOG.info("set print text");
        }
        // Imaging selects hold mode 1 and no imaging selects mode 0; the log messages call these
        // single read and multi read.
        if (this.imaging) {
            jsi.SeacInterfaceRdsHoldMode(1);
            LOG.info("set single read mode");
        } else {
            jsi.SeacInterfaceRdsHoldMode(0);
             LOG.info("set multi read mode");
        }
        // Returns as soon as reading starts; results arrive later through the callbacks, not from
        // this method.
        jsi.SeacInterfaceRdStart();
        LOG.info("begun reading");
            
    }

    @Override
    public void dispose() {
        jsi.SeacInterfaceStop();
    }

    @Override
    public String getImageFormat() {
        return "jpg";
    }
}
