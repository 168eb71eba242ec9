package com.milerel.webutils.services.hardware.checkreader;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.CheckReaderServiceRequest;
import com.milerel.webutils.response.CheckReaderResponse;

import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import hantle.api.HantleScanner;

/**
 * Drives the Hantle reader through its vendor API (native mddeco and re13b). Each read feeds one
 * check and pushes its E13B code line and, with imaging, its JPEG sides.
 */
public final class HantleReader extends SettingsCheckReader {

    private static final String FORMAT = "jpeg";

    private final HantleScanner scanner = new HantleScanner();

    private final static Logger LOG = Logger.getLogger(HantleReader.class.getName());

    public HantleReader(CheckReaderServiceRequest request) throws CheckReaderException {
        super(request);
        int ret = scanner.open();
        if (ret < 0) {
            LOG.severe(HantleScanner.getErrorText(ret));
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_CONFIGURE);
        }
        LOG.info("hantle scanner opened");
    }

    @Override
    public synchronized void read(CheckReaderServiceRequest request) throws CheckReaderException {
        updateSettings(request);

        // A null endorsement turns printing off for this check.
        int ret = scanner.setEndorsement(printing ? printText : null);
        if (ret < 0) {
            LOG.severe(HantleScanner.getErrorText(ret));
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_COMMUNICATE_WITH_DEVICE);
        }
        ret = scanner.feed(imaging);
        if (ret < 0 || scanner.getCodeLine() == null) {
            LOG.severe(HantleScanner.getErrorText(ret));
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_READ);
        }
        String codeLine = scanner.getCodeLine();
        byte[] front = scanner.getImage(HantleScanner.SIDE_FRONT);
        byte[] back = scanner.getImage(HantleScanner.SIDE_BACK);

        CheckReaderResponse response;
        // Images are sent only when imaging is on and both sides exist; otherwise MICR only.
        if (imaging && front != null && back != null) {
            response = new CheckReaderResponse(codeLine, Base64.getEncoder().encodeToString(front),
                    Base64.getEncoder().encodeToString(back), FORMAT);
        } else {
            response = new CheckReaderResponse(codeLine, null, null, null);
        }
        LOG.log(Level.INFO, "read check {0}", codeLine);
        response.setPeer(request.getPeer());
        MessageExchange.getInstance().addMessage(response);
    }

    @Override
    public void dispose() {
        // A failed close is only logged.
        int ret = scanner.close();
        if (ret < 0) {
            LOG.severe(HantleScanner.getErrorText(ret));
        }
    }

    @Override
    public String getImageFormat() {
        return FORMAT;
    }
}
