// Stand-in for the Morena SDK (SK.gnome.twain): a TWAIN data source, simulated as an A4 flatbed
// with a duplex feeder. Capabilities are negotiated as on a real source and a scanned page is
// delivered as an ImageProducer, drawn from the negotiated resolution, frame and pixel type.
package SK.gnome.twain;

import SK.gnome.morena.StandInPage;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A TWAIN source. It opens on the first operation after {@code Morena.close()}: capabilities go
 * back to their defaults and the feeder is loaded with {@link StandInPage#feederSheets()} sheets.
 * Each image producer start ({@code Toolkit.createImage(source)}) transfers one image: the sheet
 * on the glass, or the next feeder side; with no image left it reports an image error.
 */
public final class TwainSource implements ImageProducer {

    private static final Logger LOG = Logger.getLogger(TwainSource.class.getName());

    private static final int TWRC_SUCCESS = 0;
    private static final int TWRC_FAILURE = 1;
    private static final int TWRC_XFERDONE = 6;
    private static final int TWCC_SUCCESS = 0;
    private static final int TWCC_OPERATIONERROR = 5;
    private static final int TWCC_BADVALUE = 10;
    private static final int TWCC_CAPUNSUPPORTED = 13;
    private static final int TWCC_NOMEDIA = 29;
    private static final int STATE_MANAGER_OPENED = 3;
    private static final int STATE_SOURCE_OPENED = 4;
    private static final int STATE_TRANSFER_READY = 6;
    private static final int STATE_TRANSFERRING = 7;

    private static final double[] RESOLUTIONS = {75, 100, 150, 200, 300, 600, 1200};
    /**
     * Pixel types (ICAP_PIXELTYPE): 1 grey, 2 RGB.
     */
    private static final int[] PIXEL_TYPES = {1, 2};
    /**
     * File formats: TIFF, BMP, JFIF.
     */
    private static final int[] FILE_FORMATS = {0, 2, 4};
    /**
     * Inches per unit for ICAP_UNITS 0 .. 4 (inches, centimetres, picas, points, twips); 5 is
     * pixels, converted with the resolution.
     */
    private static final double[] INCHES_PER_UNIT = {1, 1 / 2.54, 1 / 6.0, 1 / 72.0, 1 / 1440.0};
    private static final int UNIT_PIXELS = 5;

    private final String name;
    private boolean maskBadValue = true;
    private boolean maskUnsupported = true;
    private int state = STATE_MANAGER_OPENED;
    private int resultCode = TWRC_SUCCESS;
    private int conditionCode = TWCC_SUCCESS;

    // negotiated capabilities, reset when the source opens
    private int units;
    private boolean duplex;
    private double brightness;
    private double contrast;
    private double resolution;
    private Rectangle2D.Double frame;
    private boolean colour;
    private boolean feederEnabled;
    private boolean autoFeed;
    private int transferCount;

    // the job since the source opened
    private int sheetsInFeeder;
    private int sheetNumber;
    private boolean backPending;
    private int transferred;

    private final Map<ImageConsumer, BufferedImage> consumers = new HashMap<>();

    TwainSource(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * @param mask true to ignore values the source rejects, false to raise them as exceptions
     */
    public synchronized void maskBadValueException(boolean mask) throws TwainException {
        maskBadValue = mask;
    }

    /**
     * @param mask true to ignore unsupported capabilities, false to raise them as exceptions
     */
    public synchronized void maskUnsupportedCapabilityException(boolean mask) throws TwainException {
        maskUnsupported = mask;
    }

    public synchronized double[] getSupportedXResolution() throws TwainException {
        open();
        return succeed(RESOLUTIONS.clone());
    }

    public synchronized int[] getSupportedPixelType() throws TwainException {
        open();
        return succeed(PIXEL_TYPES.clone());
    }

    public synchronized int[] getSupportedImageFileFormat() throws TwainException {
        open();
        return succeed(FILE_FORMATS.clone());
    }

    /**
     * @param visible whether the source shows its user interface and progress indicators
     */
    public synchronized void setVisible(boolean visible) throws TwainException {
        open();
        succeed(visible);
    }

    /**
     * @param units ICAP_UNITS: 0 inches, 1 centimetres, 2 picas, 3 points, 4 twips, 5 pixels
     */
    public synchronized void setUnits(int units) throws TwainException {
        open();
        if (units < 0 || units > UNIT_PIXELS) {
            badValue("ICAP_UNITS " + units);
            return;
        }
        this.units = succeed(units);
    }

    /**
     * The simulated sheets are all A4, so the source cannot measure the image length itself.
     */
    public synchronized void setUndefinedImageSize(boolean undefined) throws TwainException {
        open();
        unsupported("ICAP_UNDEFINEDIMAGESIZE");
    }

    public synchronized void setImageFileFormat(int format) throws TwainException {
        open();
        if (Arrays.stream(FILE_FORMATS).noneMatch(f -> f == format)) {
            badValue("ICAP_IMAGEFILEFORMAT " + format);
            return;
        }
        succeed(format);
    }

    public synchronized void setDuplexEnabled(boolean enabled) throws TwainException {
        open();
        duplex = succeed(enabled);
    }

    /**
     * @param value -1000 .. 1000, 0 is neutral
     */
    public synchronized void setBrightness(double value) throws TwainException {
        open();
        if (Math.abs(value) > StandInPage.LEVEL_RANGE) {
            badValue("ICAP_BRIGHTNESS " + value);
            return;
        }
        brightness = succeed(value);
    }

    /**
     * @param value -1000 .. 1000, 0 is neutral
     */
    public synchronized void setContrast(double value) throws TwainException {
        open();
        if (Math.abs(value) > StandInPage.LEVEL_RANGE) {
            badValue("ICAP_CONTRAST " + value);
            return;
        }
        contrast = succeed(value);
    }

    /**
     * @param dpi one of {@link #getSupportedXResolution()}
     */
    public synchronized void setResolution(double dpi) throws TwainException {
        open();
        if (Arrays.stream(RESOLUTIONS).noneMatch(r -> r == dpi)) {
            badValue("ICAP_XRESOLUTION " + dpi);
            return;
        }
        resolution = succeed(dpi);
    }

    /**
     * Sets the scanned area, in the current units, clamped to the sheet.
     */
    public synchronized void setFrame(double left, double top, double right, double bottom) throws TwainException {
        open();
        double scale = units == UNIT_PIXELS ? 1 / resolution : INCHES_PER_UNIT[units];
        Rectangle2D.Double area = StandInPage.frame(left * scale, top * scale, right * scale, bottom * scale);
        if (area == null) {
            badValue("ICAP_FRAMES " + left + "," + top + "," + right + "," + bottom);
            return;
        }
        frame = succeed(area);
    }

    public synchronized void setGrayScaleMode() throws TwainException {
        open();
        colour = succeed(false);
    }

    public synchronized void setColorMode() throws TwainException {
        open();
        colour = succeed(true);
    }

    /**
     * @param enabled true to scan from the feeder, false from the glass
     */
    public synchronized void setFeederEnabled(boolean enabled) throws TwainException {
        open();
        feederEnabled = succeed(enabled);
    }

    /**
     * @param enabled true to feed the next sheet by itself after each sheet
     */
    public synchronized void setAutoFeed(boolean enabled) throws TwainException {
        open();
        autoFeed = succeed(enabled);
    }

    /**
     * @return whether sheets are in the feeder
     */
    public synchronized boolean getFeederLoaded() throws TwainException {
        open();
        return succeed(sheetsInFeeder > 0);
    }

    /**
     * @param count images to transfer in this job, -1 for all
     */
    public synchronized void setTransferCount(int count) throws TwainException {
        open();
        if (count == 0 || count < -1) {
            badValue("CAP_XFERCOUNT " + count);
            return;
        }
        transferCount = succeed(count);
    }

    /**
     * @param enabled whether the source scans ahead of the transfers
     */
    public synchronized void setAutoScan(boolean enabled) throws TwainException {
        open();
        succeed(enabled);
    }

    /**
     * @return whether the last transfer left further images pending
     */
    public synchronized boolean hasMoreImages() throws TwainException {
        return state == STATE_TRANSFER_READY;
    }

    public synchronized int getResultCode() {
        return resultCode;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized int getConditionCode() {
        return conditionCode;
    }

    @Override
    public void addConsumer(ImageConsumer consumer) {
        BufferedImage page;
        synchronized (this) {
            if (consumers.containsKey(consumer)) {
                return;
            }
            page = transfer();
            consumers.put(consumer, page);
        }
        deliver(consumer, page);
    }

    @Override
    public synchronized boolean isConsumer(ImageConsumer consumer) {
        return consumers.containsKey(consumer);
    }

    @Override
    public synchronized void removeConsumer(ImageConsumer consumer) {
        consumers.remove(consumer);
    }

    @Override
    public void startProduction(ImageConsumer consumer) {
        addConsumer(consumer);
    }

    @Override
    public void requestTopDownLeftRightResend(ImageConsumer consumer) {
        BufferedImage page;
        synchronized (this) {
            page = consumers.get(consumer);
        }
        if (page != null) {
            deliver(consumer, page);
        }
    }

    /**
     * Closes the source; its next use opens it again.
     */
    synchronized void close() {
        state = STATE_MANAGER_OPENED;
        backPending = false;
    }

    private void deliver(ImageConsumer consumer, BufferedImage page) {
        if (page == null) {
            consumer.imageComplete(ImageConsumer.IMAGEERROR);
        } else {
            page.getSource().startProduction(consumer);
        }
    }

    /**
     * Transfers the next image of the job.
     *
     * @return the image, or null if there is none
     */
    private synchronized BufferedImage transfer() {
        try {
            open();
        } catch (TwainException ex) {
            LOG.severe(ex.getMessage());
            return null;
        }
        if (transferCount > 0 && transferred >= transferCount) {
            return fail(TWCC_NOMEDIA, "all " + transferCount + " images were transferred");
        }
        String sheet;
        if (!feederEnabled) {
            sheet = "flatbed";
        } else if (backPending) {
            backPending = false;
            sheet = "feeder sheet " + sheetNumber + " (back)";
        } else if (sheetsInFeeder > 0 && (autoFeed || sheetNumber == 0)) {
            sheetsInFeeder--;
            sheetNumber++;
            backPending = duplex;
            sheet = "feeder sheet " + sheetNumber + (duplex ? " (front)" : "");
        } else {
            return fail(TWCC_NOMEDIA, "no sheet in the feeder");
        }
        state = STATE_TRANSFERRING;
        LOG.log(Level.INFO, "{0} transfers {1}", new Object[]{name, sheet});
        BufferedImage page = StandInPage.render(name, sheet, resolution, frame, colour, brightness, contrast);
        transferred++;
        boolean more = feederEnabled && (backPending || sheetsInFeeder > 0 && autoFeed)
                && (transferCount < 0 || transferred < transferCount);
        state = more ? STATE_TRANSFER_READY : STATE_SOURCE_OPENED;
        resultCode = TWRC_XFERDONE;
        conditionCode = TWCC_SUCCESS;
        return page;
    }

    private BufferedImage fail(int condition, String why) {
        LOG.log(Level.INFO, "{0}: no image, {1}", new Object[]{name, why});
        state = STATE_SOURCE_OPENED;
        resultCode = TWRC_FAILURE;
        conditionCode = condition;
        return null;
    }

    /**
     * Opens the source if it is closed: capabilities to their defaults and the feeder loaded.
     *
     * @throws TwainException if the source is no longer attached
     */
    private void open() throws TwainException {
        if (!TwainManager.isAttached(name)) {
            state = STATE_MANAGER_OPENED;
            resultCode = TWRC_FAILURE;
            conditionCode = TWCC_OPERATIONERROR;
            throw new TwainException("Can't open source (FAILURE, OPERATIONERROR)");
        }
        if (state >= STATE_SOURCE_OPENED) {
            return;
        }
        units = 0;
        duplex = false;
        brightness = 0;
        contrast = 0;
        resolution = 100;
        frame = null;
        colour = true;
        feederEnabled = false;
        autoFeed = true;
        transferCount = -1;
        sheetsInFeeder = StandInPage.feederSheets();
        sheetNumber = 0;
        backPending = false;
        transferred = 0;
        state = STATE_SOURCE_OPENED;
        LOG.log(Level.INFO, "{0} opened, {1} sheets in the feeder", new Object[]{name, sheetsInFeeder});
    }

    private <T> T succeed(T value) {
        resultCode = TWRC_SUCCESS;
        conditionCode = TWCC_SUCCESS;
        return value;
    }

    private void badValue(String what) throws TwainException {
        reject(TWCC_BADVALUE, maskBadValue, what + " rejected (FAILURE, BADVALUE)");
    }

    private void unsupported(String what) throws TwainException {
        reject(TWCC_CAPUNSUPPORTED, maskUnsupported, what + " not supported (FAILURE, CAPUNSUPPORTED)");
    }

    private void reject(int condition, boolean masked, String message) throws TwainException {
        resultCode = TWRC_FAILURE;
        conditionCode = condition;
        if (!masked) {
            throw new TwainException(message);
        }
        LOG.fine(message);
    }
}
