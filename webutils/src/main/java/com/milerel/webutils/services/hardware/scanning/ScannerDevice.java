package com.milerel.webutils.services.hardware.scanning;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.request.ScannerServiceRequest;
import com.milerel.webutils.response.ScannerConfiguration;
import com.milerel.webutils.response.ScannerPropertiesResponse;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Data;
import lombok.ToString;

/**
 * super type for different scanning devices regardless of underlying driver this
 * class is also used to store settings, so keep Setters and Getters for the
 * the settings fields.
 *
 * @param <T>
 *
 */
@Data
@ToString
public abstract class ScannerDevice<T> {

    public static final int CONS_OPTION_DEFAULT = 0;
    public static final int CONS_OPTION_NO = 10;
    public static final int CONS_OPTION_YES = 20;

    private static final Logger LOG = Logger.getLogger(ScannerDevice.class.getName());
    /**
     * Every setting starts at 0 (CONS_OPTION_DEFAULT); with min and max both 0, convertBrightness
     * and convertContrast return 0 until the ranges are set.
     */
    private volatile int maxBrightness = CONS_OPTION_DEFAULT;
    private volatile int maxContrast = CONS_OPTION_DEFAULT;
    private volatile int minBrightness = CONS_OPTION_DEFAULT;
    private volatile int minContrast = CONS_OPTION_DEFAULT;
    private volatile int resolution = CONS_OPTION_DEFAULT;
    private volatile int color = CONS_OPTION_DEFAULT;
    private volatile double clipx1 = CONS_OPTION_DEFAULT;
    private volatile double clipx2 = CONS_OPTION_DEFAULT;
    private volatile double clipy1 = CONS_OPTION_DEFAULT;
    private volatile double clipy2 = CONS_OPTION_DEFAULT;
    private volatile int angle = CONS_OPTION_DEFAULT;
    private volatile int fileFormat = CONS_OPTION_DEFAULT;
    private volatile int contrast = CONS_OPTION_DEFAULT;
    private volatile int brightness = CONS_OPTION_DEFAULT;
    private volatile int maxSize = CONS_OPTION_DEFAULT;
    private volatile int feeder = CONS_OPTION_DEFAULT;
    private volatile int imageQuality = CONS_OPTION_DEFAULT; // Jpeg quality 0 to 100
    private volatile int scanDuplex = CONS_OPTION_DEFAULT; // duplex or not
    private volatile int autoScan = CONS_OPTION_DEFAULT; //auto scan ie not waiting user input
    private volatile boolean enabled = true;

    /**
     * @return the internal scanner, either TwainSource or internal
     * multidimensional array
     */
    public abstract T getScanner();

    /**
     * gives the properties of our scanner.
     *
     * @param request to apply settings too if required
     *
     * @return the properties of the device
     * @throws ScanException
     */
    public abstract ScannerPropertiesResponse getProps(ScannerServiceRequest request)
            throws ScanException;

    /**
     * give a human readable name
     *
     * @return scanner name
     */
    public abstract String getName();

    /**
     * execute a scan
     *
     * @param request parameters same as scan for convenience
     * @throws ScanException
     */
    public abstract void doScan(ScannerServiceRequest request)
            throws ScanException;

    /**
     * a safer method than doScan, verifies input etc.
     *
     * @param request everything that the scanner needs
     * @throws ScanException
     */
    public final void scan(ScannerServiceRequest request)
            throws ScanException {
        // Checked before configure, so a request that sets enabled to false still performs this
        // scan.
        if (isEnabled()) {
            // set it to best matched one if possible.
            try {
                // Any failure here, including a null resolution failing to unbox, is swallowed and
                // the requested resolution is kept.
                request.setResolution(getValidResolution(request.getResolution()));
            }catch(Exception e){
                //do nothing
            }
            // Runs before doScan so implementations read the updated fields, and persists the
            // matched resolution rather than the requested one.
            configure(request);
            doScan(request);
        } else {
            LOG.severe("Attempting to scan with a disabled device");
            throw new ScanException(ScanException.ScanExceptionCode.SCANNER_DISABLED);
        }
    }

    /**
     * @param sliderValue: -50 .. 50, maps to min .. max respectively
     * @return the mapped value
     */
    public final int convertBrightness(int sliderValue) {
        // Integer arithmetic truncates: min 0, max 255, slider 0 gives 255*50/100 = 127; -50 gives
        // min, 50 gives max, values outside extrapolate.
        return ( (maxBrightness - minBrightness) * ( sliderValue + 50 ) / 100) + minBrightness;
    }

    /**
     * @param sliderValue: -50 .. 50, maps to min .. max respectively
     * @return the mapped value
     */
    public final int convertContrast(int sliderValue) {
        return ( (maxContrast - minContrast) * ( sliderValue + 50 ) / 100) + minContrast;
    }

    /**
     * for Jpeg Quality setting. Range from 0 to 100
     *
     * @param quality: 0 .. 100, maps to min .. max respectively
     * @return the mapped value
     */
    public final float convertJpegQuality(int quality) {
        // For example 85 gives 0.85; there is no clamping.
        return quality/100f;
    }

    /**
     * Draws the given image into a new one of the same kind and returns that; only angle == 0
     * versus non-zero matters.
     */
    public final BufferedImage applyAngle(BufferedImage bimg, int angle) {
        int width = bimg.getWidth(null);
        int height = bimg.getHeight(null);

        final BufferedImage turned = new BufferedImage(bimg.getColorModel(),
                bimg.getRaster().createCompatibleWritableRaster(), bimg.isAlphaPremultiplied(), null);
        final Graphics2D g = turned.createGraphics();

        // any non-zero angle rotates the image by 180 degrees
        if (angle != 0) {
            // Translate then rotate maps (x, y) to (width - x, height - y), so on a 100x50 image
            // the origin lands at (100, 50) and the result stays in bounds.
            g.translate(width, height);
            g.rotate(Math.PI);
        }

        g.drawImage(bimg, 0, 0, null);

        if (angle != 0) {
            g.rotate(-Math.PI);
            g.translate(-width, -height);
        }
        g.dispose();

        return turned;
    }

    /**
     * updates the values of the scanner
     *
     * @param request
     */
    public final void configure(ScannerServiceRequest request) {

        // A null request field keeps the current value, so a partial request changes only what it
        // carries.
        enabled = request.getEnabled() != null ? request.getEnabled(): enabled;
        autoScan = request.getAutoScan() != null ? request.getAutoScan(): autoScan;
        scanDuplex = request.getScanDuplex() != null ? request.getScanDuplex(): scanDuplex;
        color = request.getColor() != null ? request.getColor(): color;
        resolution = request.getResolution() != null ? request.getResolution(): resolution;
        angle = request.getAngle() != null ? request.getAngle(): angle;
        fileFormat = request.getFileFormat() != null ? request.getFileFormat(): fileFormat;
        brightness = request.getBrightness() != null ? request.getBrightness(): brightness;
        contrast = request.getContrast() != null ? request.getContrast(): contrast;
        maxSize = request.getMaxSize() != null ? request.getMaxSize(): maxSize;
        feeder = request.getFeeder() != null ? request.getFeeder(): feeder;
        imageQuality = request.getImageQuality() != null ? request.getImageQuality(): imageQuality;
        clipx1 = request.getClipx1() != null ? request.getClipx1(): clipx1;
        clipx2 = request.getClipx2() != null ? request.getClipx2(): clipx2;
        clipy1 = request.getClipy1() != null ? request.getClipy1(): clipy1;
        clipy2 = request.getClipy2() != null ? request.getClipy2(): clipy2;

        // Every call stores the full configuration under getName(); devices sharing a name
        // overwrite each other, and readFromSettings writes back what it just read.
        SettingsPersistence.getInstance().getSettings().setScannerService(getName(), getConfig());
    }

    /**
     * Min and max brightness and contrast are not included, so they are never persisted.
     */
    public final ScannerConfiguration getConfig() {
        return new ScannerConfiguration(resolution, color, clipx1, clipx2, clipy1, clipy2,
                angle, fileFormat, contrast, brightness, maxSize, feeder, imageQuality, scanDuplex,
                autoScan, enabled);
    }

    /**
     * @return whether the scanner should be listed.
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * loads the stored configuration for this device, if any
     */
    public final void readFromSettings() {
        LOG.log(Level.INFO, "Attempting to get configuration for : {0}", getName());
        final ScannerConfiguration configuration = (ScannerConfiguration) SettingsPersistence.getInstance()
                .getSettings().getScannerService().get(getName());
        // With no stored entry, the field defaults stay.
        if (configuration != null) {
            configure(configuration.asRequest());
        }
    }

    /**
     * @param requestedResolution a resolution, do NOT send the special dpi
     * values.
     * @return the best match for the scanner's resolution list. Might be
     * different from what the user desires
     */
    public abstract int getValidResolution(double requestedResolution) throws ScanException;

}
