// Stand-in for the Morena SDK (eu.gnome.morena.wia): a WIA scanner, simulated as an A4 flatbed
// (functional unit 0) with a duplex feeder (functional unit 1). A transfer runs on its own thread
// and hands each page, drawn from the scanner's resolution, mode, frame and contrast, to the
// listener as an image file.
package eu.gnome.morena.wia;

import SK.gnome.morena.StandInPage;

import eu.gnome.morena.Manager;
import eu.gnome.morena.Scanner;
import eu.gnome.morena.TransferDoneListener;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * A WIA scanner. Modes are bits per channel, positive for colour and negative for grey. The frame
 * is in pixels at the current resolution. A feeder transfer scans the {@link
 * StandInPage#feederSheets()} sheets loaded for it (both sides with duplex) and then reports the
 * empty feeder.
 */
public final class WIAScanner implements Scanner {

    private static final Logger LOG = Logger.getLogger(WIAScanner.class.getName());
    private static final int FLATBED_UNIT = 0;
    private static final int FEEDER_UNIT = 1;
    private static final List<Integer> RESOLUTIONS = List.of(75, 100, 150, 200, 300, 600, 1200);
    private static final List<Integer> MODES = List.of(-8, 8);
    /**
     * HRESULT E_FAIL.
     */
    private static final int E_FAIL = 0x80004005;

    private final String name;
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private volatile int resolution = 100;
    private volatile int mode = 8;
    private volatile int functionalUnit = FLATBED_UNIT;
    private volatile boolean duplex = false;
    private volatile int contrast = 0;
    private volatile int[] frame = null;

    /**
     * @param name the device name, as {@link Manager} lists it
     */
    public WIAScanner(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * @return the resolutions in dots per inch, ascending
     */
    public List<Integer> getSupportedResolutions() {
        return RESOLUTIONS;
    }

    /**
     * @param dpi the resolution; a value the scanner lacks gives the nearest it has
     */
    public void setResolution(int dpi) {
        int best = RESOLUTIONS.get(0);
        for (int r : RESOLUTIONS) {
            if (Math.abs(r - dpi) < Math.abs(best - dpi)) {
                best = r;
            }
        }
        resolution = best;
    }

    public int getResolution() {
        return resolution;
    }

    /**
     * @return the modes: -8 for 8 bit grey, 8 for 8 bit per channel colour
     */
    public List<Integer> getSupportedModes() {
        return MODES;
    }

    /**
     * @param mode one of {@link #getSupportedModes()}
     */
    public void setMode(int mode) {
        if (!MODES.contains(mode)) {
            throw new IllegalArgumentException("Unsupported mode " + mode);
        }
        this.mode = mode;
    }

    public int getFlatbedFunctionalUnit() {
        return FLATBED_UNIT;
    }

    /**
     * @return the feeder's unit; a scanner without feeder would give -1
     */
    public int getFeederFunctionalUnit() {
        return FEEDER_UNIT;
    }

    /**
     * @param unit the flatbed or the feeder unit
     */
    public void setFunctionalUnit(int unit) {
        checkUnit(unit);
        functionalUnit = unit;
    }

    public int getFunctionalUnit() {
        return functionalUnit;
    }

    /**
     * @return true: the feeder scans both sides when duplex is enabled
     */
    public boolean isDuplexSupported() {
        return true;
    }

    public void setDuplexEnabled(boolean enabled) {
        duplex = enabled;
    }

    /**
     * Sets the scanned area in pixels at the current resolution. An area off the sheet scans the
     * whole sheet.
     */
    public void setFrame(int left, int top, int right, int bottom) {
        frame = new int[]{left, top, right, bottom, resolution};
    }

    /**
     * @param value -1000 .. 1000, 0 is neutral; values outside are clamped
     */
    public void setContrast(int value) {
        contrast = Math.max(-StandInPage.LEVEL_RANGE, Math.min(StandInPage.LEVEL_RANGE, value));
    }

    public int getContrast() {
        return contrast;
    }

    /**
     * Starts scanning on a thread of its own with the current settings; pages and the end of the
     * scan go to the listener.
     *
     * @param listener receives the pages and the end of a feeder scan
     * @param unit the flatbed or the feeder unit
     * @throws IllegalStateException if the scanner is removed or already scanning
     */
    public void startTransfer(TransferDoneListener listener, int unit) {
        checkUnit(unit);
        if (!Manager.isAttached(name)) {
            throw new IllegalStateException("WIA device " + name + " is not connected");
        }
        if (!busy.compareAndSet(false, true)) {
            throw new IllegalStateException("WIA device " + name + " is busy");
        }
        final int dpi = resolution;
        final boolean colour = mode > 0;
        final boolean bothSides = duplex;
        final double cont = contrast;
        final int[] f = frame;
        Rectangle2D.Double area = f == null ? null
                : StandInPage.frame((double) f[0] / f[4], (double) f[1] / f[4], (double) f[2] / f[4], (double) f[3] / f[4]);
        if (f != null && area == null) {
            LOG.log(Level.WARNING, "frame {0},{1},{2},{3} is off the sheet, scanning the whole sheet",
                    new Object[]{f[0], f[1], f[2], f[3]});
        }
        Thread thread = new Thread(() -> {
            try {
                if (unit == FLATBED_UNIT) {
                    page(listener, StandInPage.render(name, "flatbed", dpi, area, colour, 0, cont), true);
                } else {
                    int sheets = StandInPage.feederSheets();
                    for (int sheet = 1; sheet <= sheets; sheet++) {
                        page(listener, StandInPage.render(name, "feeder sheet " + sheet + (bothSides ? " (front)" : ""),
                                dpi, area, colour, 0, cont), false);
                        if (bothSides) {
                            page(listener, StandInPage.render(name, "feeder sheet " + sheet + " (back)",
                                    dpi, area, colour, 0, cont), false);
                        }
                    }
                    busy.set(false);
                    listener.transferFailed(0, "The feeder is empty");
                }
            } catch (IOException | RuntimeException ex) {
                LOG.severe(ex.toString());
                busy.set(false);
                listener.transferFailed(E_FAIL, ex.toString());
            } finally {
                busy.set(false);
            }
        }, "WIA transfer " + name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Hands one page to the listener as a PNG file.
     *
     * @param last true if the transfer ends with this page, so the scanner is free again
     */
    private void page(TransferDoneListener listener, BufferedImage image, boolean last) throws IOException {
        File file = File.createTempFile("wia-scan-", ".png");
        try {
            ImageIO.write(image, "png", file);
            if (last) {
                busy.set(false);
            }
            listener.transferDone(file);
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }

    private void checkUnit(int unit) {
        if (unit != FLATBED_UNIT && unit != FEEDER_UNIT) {
            throw new IllegalArgumentException("No functional unit " + unit);
        }
    }
}
