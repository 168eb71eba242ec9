// Stand-in for the Morena SDK: not an SDK class; the simulated paper and device wiring that the
// stand-in TWAIN source and WIA scanner share (which devices are attached, how many sheets the
// feeder holds, and how a scanned sheet is drawn from the scan settings).
package SK.gnome.morena;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Simulated scanner hardware shared by the stand-in TWAIN and WIA devices. Attached devices and
 * the number of sheets a feeder is loaded with come from system properties, so no real hardware is
 * needed: {@code morena.standin.twain.sources} and {@code morena.standin.wia.devices} (comma
 * separated names) and {@code morena.standin.feeder.sheets}.
 */
public final class StandInPage {

    /**
     * The sheet on the glass and in the feeder is A4, in inches.
     */
    public static final double SHEET_WIDTH = 8.27;
    public static final double SHEET_HEIGHT = 11.69;
    /**
     * Range of the brightness and contrast values the devices accept; 0 is neutral.
     */
    public static final int LEVEL_RANGE = 1000;

    private StandInPage() {
    }

    /**
     * @param property system property holding a comma separated list of device names
     * @param defaultName the device attached when the property is not set
     * @return the names of the attached devices
     */
    public static List<String> attachedDevices(String property, String defaultName) {
        List<String> names = new ArrayList<>();
        for (String name : System.getProperty(property, defaultName).split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    /**
     * @return the number of sheets put in a feeder at the start of each job
     */
    public static int feederSheets() {
        return Math.max(0, Integer.getInteger("morena.standin.feeder.sheets", 3));
    }

    /**
     * Clamps a frame to the sheet.
     *
     * @return the frame in inches, or null if nothing of it lies on the sheet
     */
    public static Rectangle2D.Double frame(double left, double top, double right, double bottom) {
        double x1 = Math.max(0, left);
        double y1 = Math.max(0, top);
        double x2 = Math.min(SHEET_WIDTH, right);
        double y2 = Math.min(SHEET_HEIGHT, bottom);
        if (x2 <= x1 || y2 <= y1) {
            return null;
        }
        return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Scans a sheet: a white page carrying the device, sheet and settings as text, a ruled grid and
     * colour patches, cut to the frame.
     *
     * @param device name of the scanning device
     * @param sheet what is scanned, e.g. "flatbed" or "feeder sheet 2 (back)"
     * @param dpi resolution in dots per inch
     * @param frame area of the sheet in inches, null for the whole sheet
     * @param colour true for an RGB image, false for 8 bit grey
     * @param brightness -1000 .. 1000, 0 leaves the page as drawn
     * @param contrast -1000 .. 1000, 0 leaves the page as drawn
     * @return the scanned image, frame size times resolution in pixels
     */
    public static BufferedImage render(String device, String sheet, double dpi, Rectangle2D.Double frame,
            boolean colour, double brightness, double contrast) {
        Rectangle2D.Double area = frame != null ? frame : new Rectangle2D.Double(0, 0, SHEET_WIDTH, SHEET_HEIGHT);
        int width = Math.max(1, (int) Math.round(area.width * dpi));
        int height = Math.max(1, (int) Math.round(area.height * dpi));
        BufferedImage image = new BufferedImage(width, height,
                colour ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        // draw in points on the whole sheet; the frame only decides what part lands in the image
        g.scale(dpi / 72, dpi / 72);
        g.translate(-area.x * 72, -area.y * 72);
        double w = SHEET_WIDTH * 72;
        double h = SHEET_HEIGHT * 72;
        g.setColor(new Color(170, 200, 235));
        g.setStroke(new BasicStroke(0.5f));
        for (double y = 144; y < h - 36; y += 18) {
            g.draw(new Line2D.Double(36, y, w - 36, y));
        }
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(2f));
        g.draw(new Rectangle2D.Double(36, 36, w - 72, h - 72));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(device, 54, 72);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawString(sheet, 54, 96);
        g.drawString(String.format(Locale.ROOT, "%.0f dpi, %s, area %.2f,%.2f - %.2f,%.2f in, %d x %d px",
                dpi, colour ? "colour" : "grey", area.x, area.y, area.x + area.width, area.y + area.height,
                width, height), 54, 114);
        g.drawString("Scanned " + LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), 54, 132);
        Color[] patches = {Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.BLACK};
        for (int i = 0; i < patches.length; i++) {
            g.setColor(patches[i]);
            g.fill(new Rectangle2D.Double(54 + i * 54, h - 108, 45, 45));
        }
        g.setColor(Color.BLACK);
        g.draw(new Line2D.Double(36, 36, w - 36, h - 36));
        g.dispose();
        if (brightness != 0 || contrast != 0) {
            float scale = (float) ((LEVEL_RANGE + contrast) / LEVEL_RANGE);
            float offset = (float) (127.5 * (1 - scale) + brightness * 255 / LEVEL_RANGE);
            image = new RescaleOp(scale, offset, null).filter(image, null);
        }
        return image;
    }
}
