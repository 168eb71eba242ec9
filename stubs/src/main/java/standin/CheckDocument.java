/*
 * Stand-in for the paper checks fed into the check readers: each call to feed() takes the next
 * check off a test pile (serial numbers counting up, a random bank routing number with a valid
 * ABA check digit and a random account number), gives its code line in E13B or CMC7 form and
 * draws its front and back as the reader's camera would see them. The stand-in reader SDKs
 * (Seac, SollaVan, Hantle, SB6) and the Excella device share it.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public final class CheckDocument {

    public static final int WIDTH = 1000;
    public static final int HEIGHT = 450;

    private static final AtomicInteger NEXT_SERIAL = new AtomicInteger(1);
    private static final Random RANDOM = new Random();

    public final String serial;
    public final String routing;
    public final String account;

    private CheckDocument(int serial, String routing, String account) {
        this.serial = String.format("%06d", serial);
        this.routing = routing;
        this.account = account;
    }

    /**
     * Takes the next check off the pile.
     */
    public static CheckDocument feed() {
        StringBuilder routing = new StringBuilder();
        int[] weights = {3, 7, 1};
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            int digit = RANDOM.nextInt(10);
            routing.append(digit);
            sum += digit * weights[i % 3];
        }
        // ABA check digit: 3,7,1 weighted sum of all nine digits is a multiple of ten.
        routing.append((10 - sum % 10) % 10);
        String account = String.valueOf(1_000_000L + (long) (RANDOM.nextDouble() * 9_000_000_000L));
        return new CheckDocument(NEXT_SERIAL.getAndIncrement(), routing.toString(), account);
    }

    /**
     * E13B code line, T for the transit symbol and U for the on-us symbol.
     */
    public String e13b() {
        return "U" + serial + "U T" + routing + "T " + account + "U";
    }

    /**
     * CMC7 code line, with the usual text forms of the CMC7 separators: '&lt;', '&gt;' and ':'.
     */
    public String cmc7() {
        return "<" + serial + "<" + routing + ">" + account + ":";
    }

    public BufferedImage front(String codeLine, boolean color) {
        BufferedImage image = newImage(color);
        Graphics2D g = graphics(image, new Color(222, 236, 248));
        g.setColor(new Color(20, 40, 90));
        g.setStroke(new BasicStroke(3));
        g.drawRect(8, 8, WIDTH - 17, HEIGHT - 17);
        g.setFont(new Font(Font.SERIF, Font.BOLD, 30));
        g.drawString("BANK " + routing.substring(0, 4), 40, 60);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        g.drawString("No. " + serial, WIDTH - 200, 60);
        g.drawString("Date " + LocalDate.now(), WIDTH - 260, 110);
        g.drawString("PAY TO THE ORDER OF", 40, 180);
        g.drawLine(280, 182, WIDTH - 250, 182);
        g.drawRect(WIDTH - 220, 150, 180, 45);
        g.drawLine(40, 250, WIDTH - 250, 250);
        g.drawLine(WIDTH - 400, 340, WIDTH - 40, 340);
        g.drawString("Account " + account, 40, 330);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        g.drawString(codeLine, 120, HEIGHT - 40);
        g.dispose();
        return image;
    }

    /**
     * The endorsement, when not null or empty, is printed across the back as the reader's
     * ink-jet would.
     */
    public BufferedImage back(String endorsement, boolean color) {
        BufferedImage image = newImage(color);
        Graphics2D g = graphics(image, Color.WHITE);
        g.setColor(Color.GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
        g.drawString("ENDORSE HERE", WIDTH - 300, 40);
        for (int y = 80; y <= 160; y += 40) {
            g.drawLine(WIDTH - 300, y, WIDTH - 40, y);
        }
        if (endorsement != null && !endorsement.isEmpty()) {
            g.setColor(new Color(60, 20, 120));
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
            g.drawString(endorsement, 40, HEIGHT / 2);
        }
        g.dispose();
        return image;
    }

    /**
     * Encodes with ImageIO, e.g. "jpeg" or "tiff"; TIFF is LZW-compressed as a scanner stores it.
     */
    public static byte[] encode(BufferedImage image, String format) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
        if (!writers.hasNext()) {
            throw new IllegalArgumentException("no image writer for " + format);
        }
        ImageWriter writer = writers.next();
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
                ImageWriteParam param = writer.getDefaultWriteParam();
                if ("tiff".equalsIgnoreCase(format)) {
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionType("LZW");
                }
                writer.setOutput(ios);
                writer.write(null, new IIOImage(image, null, null), param);
            }
            return bos.toByteArray();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } finally {
            writer.dispose();
        }
    }

    private static BufferedImage newImage(boolean color) {
        return new BufferedImage(WIDTH, HEIGHT, color ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
    }

    private static Graphics2D graphics(BufferedImage image, Color paper) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(paper);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        return g;
    }
}
