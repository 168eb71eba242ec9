/*
 * Reads one check per call on a device connected once in the constructor. read merges the request
 * into the inherited settings and runs docHandle with the endorsement text and an image mode. It
 * then fetches the code line and, with imaging on, both side images, and queues a
 * CheckReaderResponse for the requesting peer on MessageExchange. The one handle is used by every
 * read and by dispose, which disconnects it. read is synchronized, so two requests never
 * interleave calls on the handle. Any negative return code from docHandle, readCodeline or
 * readImage becomes a CheckReaderException.
 */
package com.milerel.webutils.services.hardware.checkreader;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.CheckReaderServiceRequest;
import com.milerel.webutils.response.CheckReaderResponse;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import sb6lib.SB6Lib;

/**
 * Drives the LS150 reader through its vendor API (native sb6lib and sb6libJNI). Each read handles
 * one check and pushes its E13B code line and, with imaging, its JPEG sides; color COL24 asks for
 * colour images, any other value for grey ones.
 */
public final class LS150Reader extends SettingsCheckReader {

    private static final String FORMAT = "jpeg";
    private static final String COLOR_24 = "COL24";

    private final SB6Lib lib = new SB6Lib();
    /**
     * Handle returned by connect. The constructor throws for zero or below, so every constructed
     * reader holds a positive handle.
     */
    private final int handle;

    private final static Logger LOG = Logger.getLogger(LS150Reader.class.getName());

    public LS150Reader(CheckReaderServiceRequest request) throws CheckReaderException {
        super(request);
        this.handle = lib.connect();
        if (handle <= 0) {
            LOG.severe(SB6Lib.errorText(handle));
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_CONFIGURE);
        }
        LOG.log(Level.INFO, "connected to LS150, handle {0}", handle);
    }

    @Override
    public synchronized void read(CheckReaderServiceRequest request) throws CheckReaderException {
        updateSettings(request);

        // Imaging off wins over color: with imaging false the mode is IMAGE_NONE whatever color
        // holds. Otherwise "col24" in any letter case gives IMAGE_COLOR, and anything else, null
        // included, gives IMAGE_GREY.
        int imageMode = !imaging ? SB6Lib.IMAGE_NONE
                : COLOR_24.equalsIgnoreCase(color) ? SB6Lib.IMAGE_COLOR : SB6Lib.IMAGE_GREY;
        // With printing off, null goes to the device in place of the print text.
        int ret = lib.docHandle(handle, printing ? printText : null, imageMode);
        if (ret < 0) {
            LOG.severe(SB6Lib.errorText(ret));
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_COMMUNICATE_WITH_DEVICE);
        }
        StringBuilder codeLine = new StringBuilder();
        ret = lib.readCodeline(handle, codeLine);
        if (ret < 0) {
            LOG.severe(SB6Lib.errorText(ret));
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_READ);
        }

        CheckReaderResponse response;
        if (imaging) {
            ByteArrayOutputStream front = new ByteArrayOutputStream();
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            // The back is read only if the front succeeded, and either failure aborts the whole
            // read, so an imaging read never answers with one side missing.
            if (lib.readImage(handle, SB6Lib.SIDE_FRONT, front) < 0 || lib.readImage(handle, SB6Lib.SIDE_BACK, back) < 0) {
                LOG.severe("LS150 gave no images");
                throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.IMAGE_IO_ERROR);
            }
            response = new CheckReaderResponse(codeLine.toString(), Base64.getEncoder().encodeToString(front.toByteArray()),
                    Base64.getEncoder().encodeToString(back.toByteArray()), FORMAT);
        } else {
            response = new CheckReaderResponse(codeLine.toString(), null, null, null);
        }
        LOG.log(Level.INFO, "read check {0}", codeLine);
        response.setPeer(request.getPeer());
        MessageExchange.getInstance().addMessage(response);
    }

    @Override
    public void dispose() {
        // A failed disconnect is only logged.
        int ret = lib.disconnect(handle);
        if (ret < 0) {
            LOG.severe(SB6Lib.errorText(ret));
        }
    }

    @Override
    public String getImageFormat() {
        return FORMAT;
    }
}
