/*
 * Runs one scan on a WIA device. scanWia copies the device's resolution, functional unit, color
 * mode, duplex, clip frame and contrast onto its scanner, then starts a ScanSession and blocks on
 * the session's sync lock until the session sets done. The session gets each transferred file as a
 * callback. It rotates the image, encodes it as JPEG and base64, and queues a ScannerResponse
 * through MessageExchange; in a feeder run it holds each page back by one step so the last page
 * can be flagged. After the wait, a run that produced no image becomes a ScanException with either
 * a feeder-empty or a failed code. The static helpers limit the supported resolutions to 600 DPI
 * or less and pick the largest of them that is not above a request.
 */
package com.milerel.webutils.services.hardware.scanning;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.ScannerServiceRequest;
import com.milerel.webutils.response.ScannerPropertiesResponse;
import com.milerel.webutils.response.ScannerResponse;

import eu.gnome.morena.TransferDoneListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class WIAScanning {

    private static final Logger LOG = Logger.getLogger(WIAScanning.class.getName());

    private WIAScanning() {
        // Always throws, so the class is used only through its static members.
        throw new IllegalArgumentException("This is a utility class");
    }

    public static void scanWia(final ScannerServiceRequest request, final WiaDeviceImpl device) throws ScanException {
        //Here we applied the fitting resolution based on the supported resolution list
        final int res = device.getValidResolution(device.getResolution());
        device.getScanner().setResolution(res);
        LOG.log(Level.INFO, "setResolution = {0}", device.getScanner().getResolution());

        //Fall back to unit 0 when the scanner has no feeder or the feeder is not requested
        int feederUnit = device.getScanner().getFeederFunctionalUnit();
        // A request feeder value of 0 selects unit 0 even when the scanner has a feeder. Unit 0 is
        // also the value ScanSession treats as a flatbed run that ends after a single transfer.
        if (feederUnit < 0 || request.getFeeder() == 0) {
            feederUnit = 0;
        }
        device.getScanner().setFunctionalUnit(feederUnit);
        LOG.log(Level.INFO, "setFunctionalUnit = {0}", device.getScanner().getFunctionalUnit());

        //Here we fix the color
        if (device.getColor() != ScannerDevice.CONS_OPTION_DEFAULT) {
            switch (device.getColor()) {
                case ScannerDevice.CONS_OPTION_NO:
                    device.getScanner().setMode(-8);
                    LOG.info("set grayscale");
                    break;
                case ScannerDevice.CONS_OPTION_YES:
                    device.getScanner().setMode(8);
                    LOG.info("set color");
                    break;
                default:
                    LOG.log(Level.WARNING, "Color value is invalid = {0}", device.getColor());
            }
        } else {
            LOG.info("Auto scanning set to default");
        }

        //Here if the device supports double-sided scanning, we configure the scanner
        if (device.getScanner().isDuplexSupported() && device.getScanDuplex() != ScannerDevice.CONS_OPTION_DEFAULT) {
            switch (device.getScanDuplex()) {
                case ScannerDevice.CONS_OPTION_NO:
                    device.getScanner().setDuplexEnabled(false);
                    LOG.info("Duplex scanning is supported and disabled");
                    break;
                case ScannerDevice.CONS_OPTION_YES:
                    device.getScanner().setDuplexEnabled(true);
                    LOG.info("Duplex scanning supported and enabled");
                    break;
                default:
                    LOG.log(Level.WARNING, "duplex scanning value is invalid = {0}", device.getScanDuplex());
            }
        }

        // A frame is set only when at least one clip coordinate is positive, so all zeros keep the
        // full scan area. The coordinates are truncated to int, so 10.9 becomes 10.
        if (device.getClipx1() > 0 || device.getClipy1() > 0 || device.getClipx2() > 0 || device.getClipy2() > 0) {
            device.getScanner().setFrame((int) device.getClipx1(), (int) device.getClipy1(), (int) device.getClipx2(), (int) device.getClipy2());
            LOG.info("Done setFrame");
        }
        device.getScanner().setFunctionalUnit(feederUnit);
        LOG.log(Level.INFO, "setFunctionalUnit = {0}", device.getScanner().getFunctionalUnit());
        //Here we make sure we apply a contrast value exactly as acceptable by WIA
        device.getScanner().setContrast(device.convertContrast(device.getContrast()));
        LOG.log(Level.INFO, "setContrast = {0}", device.getScanner().getContrast());
        // The session stamps row and peer on every response it builds.
        final int row = request.getRow();
        final Long peer = request.getPeer();

        //We create a scan session and this object will be used as a trigger for
        //scanning, when the transfer is done, WIA invokes a method which receives
        //the output image
        final ScanSession scanSession = new ScanSession(device, feederUnit, row, peer);
        //Then we start the scanning process here
        if (scanSession.startScan()) {
            // Because done is checked under the lock and in a loop, a notifyAll sent before wait
            // is entered, or a spurious wakeup, neither strands the thread nor releases it early.
            synchronized (scanSession.sync) {
                try {
                    //We put a waiting state here until the transfer is complete
                    while (!scanSession.done) {
                        scanSession.sync.wait();
                    }
                } catch (InterruptedException ex) {
                    LOG.severe(ex.getMessage());
                }
            }
        }
        //This ensures that there was a successful scanning by WIA
        if (!scanSession.scanned) {
            LOG.severe("Scanning using WIA did not begin");
            //We care about the feeder being empty, this is why we throw a special
            //exception to inform the caller about that
            if (scanSession.isEmptyFeeder() && device.getFeeder() == 1) {
                throw new ScanException(ScanException.ScanExceptionCode.FEEDER_EMPTY);
            } else {
                throw new ScanException(ScanException.ScanExceptionCode.WIA_SCAN_FAILED);
            }
        }

    }

    /**
     * Keeps only resolutions of 600 DPI or less, in the scanner's order; for example,
     * [75,150,300,600,1200] gives [75,150,300,600].
     */
    public static List<Integer> getSupportedResolutions(final WiaDeviceImpl device) {
        return device.getScanner().
                getSupportedResolutions().
                stream().
                filter(c -> c <= 600).collect(Collectors.toList());
    }

    /**
     * Stores the filtered list on the device, walks it from the end and takes the first entry not
     * above the truncated request, or else the first entry. With [75,150,300,600], a request of
     * 250.7 becomes 250 and yields 150, and a request of 50 yields 75. An empty list returns the
     * truncated request.
     */
    public static int getValidResolution(final WiaDeviceImpl device, final double requestedResolution) {
        device.setSupportedResolutions(getSupportedResolutions(device));
        int res = (int) requestedResolution;
        LOG.log(Level.INFO, "requested resolution = {0} DPI", res);
        for (int i = device.getSupportedResolutions().size() - 1; i >= 0; i--) {
            if (res >= device.getSupportedResolutions().get(i) || i == 0) {
                res = device.getSupportedResolutions().get(i);
                break;
            }
        }
        return res;
    }

    /**
     * Receives the transfer callbacks for one scan run and holds the state scanWia waits on: done
     * with sync signals the end, scanned marks that an image arrived, and code and message record
     * how the run ended. The fields are volatile because the callbacks and the waiting thread read
     * and write them.
     */
    public final static class ScanSession implements TransferDoneListener {

        private volatile WiaDeviceImpl device;
        private volatile int row;
        private volatile Long peer;
        private volatile boolean scanned = false;
        private volatile int code;
        private volatile boolean done;
        private volatile String message;
        private volatile int feederUnit;
        /**
         * Holds the latest feeder page until the next page or transferFailed decides its isLast
         * flag.
         */
        private volatile ScannerResponse pending;
        private final Object sync;

        public ScanSession(final WiaDeviceImpl device, final int feederUnit, final int row, final Long peer) throws ScanException {
            this.device = device;
            this.feederUnit = feederUnit;
            this.row = row;
            this.peer = peer;
            this.sync = new Object();
            this.done = false;

        }

        /**
         * Registers this session as the listener, so the scanner's results arrive in transferDone
         * and transferFailed; any exception is logged and reported as false.
         */
        public boolean startScan() {
            try {
                device.getScanner().startTransfer(this, feederUnit);
                return true;
            } catch (Exception ex) {
                LOG.severe(ex.getMessage());
                return false;
            }
        }

        public boolean isEmptyFeeder() {
            // Code 0 is the value set when a feeder run ends normally. It is also the initial
            // value of code, so it counts only once the transfer has ended.
            return done && code == 0;
        }

        public int getErrorCode() {
            return code;
        }

        public String getErrorMessage() {
            return message;
        }

        @Override
        public void transferDone(final File file) {
            // A null file is ignored: scanned stays false and done is not set even on the flatbed,
            // so the waiting thread keeps waiting until transferFailed.
            if (file == null) {
                LOG.info("Scanned Empty Image");
                return;
            }
            scanned = true;
            final ScannerResponse response = new ScannerResponse();

            try {
                // ImageIO.read returns null when no registered reader matches. That case becomes
                // an IOException for the outer catch, and the response is then still sent or held
                // without image data.
                BufferedImage image = ImageIO.read(file);
                if (image == null) {
                    throw new IOException("No image reader for " + file);
                }
                try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    // Rotation happens before JPEG encoding, so the base64 string carries the
                    // rotated image.
                    image = device.applyAngle(image, device.getAngle());
                    ImageIO.write(image, "jpg", out);
                    out.flush();
                    byte[] bytes = out.toByteArray();
                    final String base64bytes = Base64.getEncoder().encodeToString(bytes);
                    response.setBase64Str(base64bytes);
                    response.setRow(row);
                    response.setMaxSize(device.getMaxSize());
                    response.setPeer(peer);
                    // row counts pages: starting at 0, the responses carry 0, 1, 2 and so on,
                    // while a row of -1 or lower is sent unchanged on every page.
                    if (row > -1) {
                        row++;
                    }
                } catch (IOException ex) {
                    LOG.severe(ex.getMessage());
                }
            } catch (IOException ex) {
                LOG.severe(ex.getMessage());
            } finally {

                // Only a flatbed run ends after one transfer; feeder runs end through
                // transferFailed. done is set before the notify so the woken thread sees it.
                if (feederUnit == 0) {
                    done = true;
                    synchronized (sync) {
                        sync.notifyAll();
                    }
                    LOG.info("Finished Flatbed Scanning");
                    response.setIsLast(false);
                }
            }

            // A feeder page is held back until the next page or the end of the feeder shows
            // whether it is the last; transferFailed sends the held page marked last.
            if (done) {
                // A flatbed result is sent at once, marked as the last.
                response.setIsLast(true);
                MessageExchange.getInstance().addMessage(response);
            } else {
                response.setIsLast(false);
                // The earlier page is now known not to be the last and goes out; the first feeder
                // page has no predecessor, so nothing is sent yet.
                if (pending != null) {
                    MessageExchange.getInstance().addMessage(pending);
                }
                pending = response;
            }

        }

        @Override
        public void transferFailed(int code, String message) {
            // Any held feeder page is sent as the last one before the result is recorded; a run
            // with no pages sends nothing here.
            if (pending != null) {
                pending.setIsLast(true);
                MessageExchange.getInstance().addMessage(pending);
                pending = null;
            }
            // code and message are written before done, so the woken thread reads them when it
            // checks isEmptyFeeder.
            this.code = code;
            this.message = message;
            done = true;
            synchronized (sync) {
                sync.notifyAll();
            }
            // Code 0 is the normal end of a feeder run and is logged only as info.
            if (this.code != 0) {
                LOG.log(Level.SEVERE, "Transfer finished with code : {0} : {1}", new Object[]{code, message});
            } else {
                LOG.info("Finished ADF Scanning");
            }

        }
    }


    /**
     * Bundles the filtered resolution list with the scanner's modes and its feeder and flatbed
     * unit numbers.
     */
    protected static ScannerPropertiesResponse getScannerProperties(final WiaDeviceImpl device) {
        return new ScannerPropertiesResponse(getSupportedResolutions(device),
                device.getScanner().getSupportedModes(),
                device.getScanner().getFeederFunctionalUnit(),
                device.getScanner().getFlatbedFunctionalUnit());

    }
}
