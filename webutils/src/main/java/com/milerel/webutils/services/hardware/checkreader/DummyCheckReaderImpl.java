/*
 * Simulates a check reader with no hardware behind it. Each read refreshes the settings from the
 * request, takes the next serial number, builds a code line and, when imaging is on, draws front
 * and back images and Base64-encodes them. It then posts a CheckReaderResponse, tagged with the
 * request's peer, through MessageExchange. read and dispose are synchronized, so each read gets
 * its own serial and dispose starts the count again at 1.
 */
package com.milerel.webutils.services.hardware.checkreader;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.CheckReaderServiceRequest;
import com.milerel.webutils.response.CheckReaderResponse;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * A virtual test reader with no device behind it. Each read makes up the next check of a test
 * check book: its code line and, when imaging is on, drawn front and back images.
 */
public final class DummyCheckReaderImpl extends SettingsCheckReader {

    /**
     * Used both as the ImageIO writer name in encode and as the format reported in responses and
     * by getImageFormat.
     */
    private static final String FORMAT = "jpeg";
    /**
     * Test check book: a routing number with a valid ABA check digit and an account number. The
     * check serial number goes up by one on every read.
     */
    private static final String ROUTING = "123456780";
    private static final String ACCOUNT = "0001234567";
    private static final int WIDTH = 1000;
    private static final int HEIGHT = 450;
    private static final String COLOR_24 = "COL24";

    /**
     * Next check number to hand out; only read and dispose change it, and both hold the instance
     * lock.
     */
    private int serial = 1;

    private static final Logger LOG = Logger.getLogger(DummyCheckReaderImpl.class.getName());

    public DummyCheckReaderImpl(CheckReaderServiceRequest request) {
        super(request);
        LOG.info("dummy check reader ready");
    }

    @Override
    public synchronized void read(CheckReaderServiceRequest request) throws CheckReaderException {
        // Called first, so the imaging, printing, printText and color values used below belong to
        // this request.
        updateSettings(request);

        // Zero-padded to six digits and post-incremented; with serial 1 the code line becomes
        // "U000001U T123456780T 0001234567U" and serial moves to 2.
        String number = String.format("%06d", serial++);
        // E13B code line with T for the transit symbol and U for the on-us symbol.
        String codeLine = "U" + number + "U T" + ROUTING + "T " + ACCOUNT + "U";
        LOG.log(Level.INFO, "dummy check read : {0}", codeLine);

        CheckReaderResponse response;
        if (imaging) {
            String front = encode(drawFront(number, codeLine));
            // The back gets the endorsement only when printing is on; passing null leaves the back
            // unstamped.
            String back = encode(drawBack(printing ? printText : null));
            response = new CheckReaderResponse(codeLine, front, back, FORMAT);
        } else {
            // Without imaging, the response carries only the code line, with no images and no
            // format.
            response = new CheckReaderResponse(codeLine, null, null, null);
        }
        // The peer is copied from the request so the posted response can go back to whoever asked.
        response.setPeer(request.getPeer());
        MessageExchange.getInstance().addMessage(response);
    }

    @Override
    public synchronized void dispose() {
        // serial - 1 is the number of checks read since the last reset; after three reads serial
        // is 4, so 3 is logged.
        LOG.log(Level.INFO, "dummy check reader released after {0} checks", serial - 1);
        serial = 1;
    }

    @Override
    public String getImageFormat() {
        return FORMAT;
    }

    /**
     * COL24 gives a colour image; any other color value gives a grey one.
     */
    private BufferedImage newImage() {
        // A null color also gives grey, because equalsIgnoreCase(null) is false.
        return new BufferedImage(WIDTH, HEIGHT,
                COLOR_24.equalsIgnoreCase(color) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
    }

    private BufferedImage drawFront(String number, String codeLine) {
        BufferedImage image = newImage();
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(226, 240, 226));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(3));
        // The 8 px inset and width minus 17 make the border symmetric: it runs from x 8 to 8 + 983
        // = 991, which is 8 px from the last pixel column, 999.
        g.drawRect(8, 8, WIDTH - 17, HEIGHT - 17);
        g.setFont(new Font(Font.SERIF, Font.BOLD, 30));
        g.drawString("TEST BANK", 40, 60);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        g.drawString("No. " + number, WIDTH - 200, 60);
        g.drawString("Date " + LocalDate.now(), WIDTH - 260, 110);
        g.drawString("PAY TO THE ORDER OF", 40, 180);
        g.drawLine(280, 182, WIDTH - 250, 182);
        g.drawRect(WIDTH - 220, 150, 180, 45);
        g.drawLine(40, 250, WIDTH - 250, 250);
        g.drawString("DOLLARS", WIDTH - 230, 250);
        g.drawLine(WIDTH - 400, 340, WIDTH - 40, 340);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
        // The code line sits along the bottom band at y 410, 40 px above the bottom edge, where a
        // real MICR line would be.
        g.drawString(codeLine, 120, HEIGHT - 40);
        g.dispose();
        return image;
    }

    /**
     * The print text, when given, is stamped across the back as the endorsement.
     */
    private BufferedImage drawBack(String endorsement) {
        BufferedImage image = newImage();
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
        g.drawString("ENDORSE HERE", WIDTH - 300, 40);
        // Draws three signature lines, at y 80, 120 and 160.
        for (int y = 80; y <= 160; y += 40) {
            g.drawLine(WIDTH - 300, y, WIDTH - 40, y);
        }
        if (endorsement != null && !endorsement.isEmpty()) {
            g.setColor(new Color(40, 40, 160));
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
            g.drawString(endorsement, 40, HEIGHT / 2);
        }
        g.dispose();
        return image;
    }

    private String encode(BufferedImage image) throws CheckReaderException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // The image is written to memory only, then turned into one Base64 string for the
            // response.
            ImageIO.write(image, FORMAT, bos);
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException ex) {
            LOG.severe(ex.getMessage());
            // CheckReaderException keeps no cause, so the IO message survives only in the log line
            // above.
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.IMAGE_IO_ERROR);
        }
    }
}
