/*
 * Sends printerService and cashDrawerService requests and checks their effects outside the
 * service. These are the files a PDF print queue writes under PDF_OUT, the files the File Printer
 * writes in the print folder, and the bytes that reach a raw socket printer. New output is found
 * by listing a folder before the request and then waiting for a file that was not there.
 * Command-line PDF tools are called through run. Printed text is checked by extraction where
 * possible, and the PDF print is checked by comparing the dark-pixel bounds of rendered images.
 */
package com.milerel.webutils;

import static com.milerel.webutils.ServiceTestSupport.await;
import static com.milerel.webutils.ServiceTestSupport.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.RawPrinter;

/**
 * printerService and the printer cash drawers against the CUPS server that .ci/run starts: the
 * cups-pdf queue PDF (it writes ~/PDF/*.pdf) and the raw queue Drawer (socket://localhost:9100,
 * where the RawPrinter stand-in keeps what it receives).
 */
class PrinterTest {

    private static final String PDF_QUEUE = "PDF";
    private static final String RAW_QUEUE = "Drawer";
    /**
     * The folder where the PDF queue drops its output, under the home folder of the user running
     * the tests.
     */
    private static final Path PDF_OUT = Path.of(System.getProperty("user.home"), "PDF");
    private static RawPrinter drawerPrinter;

    @BeforeAll
    static void start() throws Exception {
        ServiceTestSupport.startService();
        // jobs left from earlier runs would reach the printer first
        run("cancel", "-a", RAW_QUEUE);
        // Started after the cancel, so it records only jobs sent by this run.
        drawerPrinter = RawPrinter.start(RawPrinter.DEFAULT_PORT);
    }

    @AfterAll
    static void stop() throws Exception {
        drawerPrinter.close();
    }

    private static JsonNode printer(String action, String printerName, String extra) throws Exception {
        return call("printerService", action, ",\"printerName\":\"" + printerName + "\"" + extra);
    }

    private static List<String> printers(JsonNode response) {
        List<String> names = new ArrayList<>();
        response.path("printers").forEach(name -> names.add(name.asText()));
        return names;
    }

    private static List<File> files(Path folder) {
        File[] files = folder.toFile().listFiles();
        // listFiles gives null when the folder does not exist yet; treating that as empty lets the
        // first print be detected.
        return files == null ? List.of() : List.of(files);
    }

    /** Waits for the PDF that cups-pdf writes for the next job. */
    private static File nextPdf(List<File> before) throws Exception {
        // 600 rounds of 100 ms give the queue about a minute.
        for (int i = 0; i < 600; i++) {
            for (File file : files(PDF_OUT)) {
                // A new file counts only once pdfinfo succeeds and reports pages, which skips a
                // PDF that is still being written.
                if (!before.contains(file) && file.getName().endsWith(".pdf") && run("pdfinfo", file.getPath()).contains("Pages")) {
                    return file;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("cups-pdf wrote no PDF in " + PDF_OUT);
    }

    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Output, with stderr merged in, is returned only on exit code 0; callers read "" as not
        // ready or not found.
        return process.waitFor() == 0 ? out : "";
    }

    /** The bounds of the dark pixels of a page image. */
    private static Rectangle ink(BufferedImage page) {
        Rectangle box = null;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                // Only the lowest byte is tested, which is enough because both pages are rendered
                // in grey, where all channels are equal.
                if ((page.getRGB(x, y) & 0xFF) < 128) {
                    box = box == null ? new Rectangle(x, y, 1, 1) : box.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        // Null when the page has no dark pixel at all.
        return box;
    }

    private static String pdfBase64(String text) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 14);
                // Text starts 72 points from the left edge and 700 up from the bottom of the
                // default page.
                content.newLineAtOffset(72, 700);
                content.showText(text);
                content.endText();
            }
            document.save(out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    @Test
    void getPrintersListGivesCupsQueuesAndFilePrinter() throws Exception {
        List<String> names = printers(call("printerService", "getPrintersList", ""));
        // The queues may come in any order, but File Printer must be the last name.
        assertTrue(names.containsAll(List.of(PDF_QUEUE, RAW_QUEUE)), names.toString());
        assertEquals("File Printer", names.get(names.size() - 1));
    }

    @Test
    void getPrinterPropsOfQueueAndFilePrinter() throws Exception {
        JsonNode props = printer("getPrinterProps", PDF_QUEUE, "");
        double width = props.path("paperWidth").asDouble();
        // Sizes are in inches, so a width between 8 and 9 and a height over 10 accept either
        // letter or A4 paper.
        assertTrue(width > 8 && width < 9 && props.path("paperHeight").asDouble() > 10, props.toString());
        assertTrue(props.path("printableWidth").asDouble() <= width, props.toString());
        props = printer("getPrinterProps", "File Printer", "");
        assertEquals(8.5, props.path("paperWidth").asDouble());
        assertEquals(11.3, props.path("printableHeight").asDouble());
    }

    @Test
    void printHtmlOnPdfQueue() throws Exception {
        List<File> before = files(PDF_OUT);
        JsonNode response = printer("printHtml", PDF_QUEUE, ",\"html\":\"<html><body><p>Receipt 4711 total 12.50</p></body></html>\"");
        assertEquals("successResponse", response.path("responseType").asText(), response.toString());
        File printed = nextPdf(before);
        assertTrue(run("pdftotext", printed.getPath(), "-").contains("Receipt 4711 total 12.50"));
        // the page is the queue's default page (A4 here), not a letter page
        JsonNode props = printer("getPrinterProps", PDF_QUEUE, "");
        Matcher size = Pattern.compile("Page size:\\s+([\\d.]+) x ([\\d.]+)").matcher(run("pdfinfo", printed.getPath()));
        // pdfinfo gives the page size in points, so the queue's paper size in inches is multiplied
        // by 72 and must agree within one point.
        assertTrue(size.find() && Math.abs(Double.parseDouble(size.group(1)) - props.path("paperWidth").asDouble() * 72) < 1
                && Math.abs(Double.parseDouble(size.group(2)) - props.path("paperHeight").asDouble() * 72) < 1, size + " vs " + props);
    }

    @Test
    void printPdfOnPdfQueue() throws Exception {
        List<File> before = files(PDF_OUT);
        String pdf = pdfBase64("Invoice 815 paid");
        // PDFBox warns when it reclaims a document that was never closed
        System.gc();
        // Collecting before the handler is attached reclaims documents left from earlier work, so
        // the handler sees only this request's warnings.
        System.runFinalization();
        List<String> unclosed = new CopyOnWriteArrayList<>();
        Logger cosLog = Logger.getLogger("org.apache.pdfbox.cos.COSDocument");
        Handler handler = new StreamHandler() {
            public void publish(LogRecord record) {
                unclosed.add(record.getMessage());
            }
        };
        cosLog.addHandler(handler);
        JsonNode response = printer("printPdf", PDF_QUEUE, ",\"pdf\":\"" + pdf + "\"");
        assertEquals("successResponse", response.path("responseType").asText(), response.toString());
        // Up to five collections give any document the service left open the chance to be
        // reclaimed and logged; the list must stay empty.
        for (int i = 0; i < 5 && unclosed.isEmpty(); i++) {
            System.gc();
            System.runFinalization();
        }
        cosLog.removeHandler(handler);
        assertEquals(List.of(), unclosed);
        // PDFBox prints glyphs as outlines, so the printed page is compared as an image: the text
        // sits where it does on the page sent, give or take the fonts' rendering
        Path png = Files.createTempFile("printed", ".png");
        // Renders the printed PDF at 72 dpi in grey to a single PNG; the output prefix drops .png
        // because -singlefile adds the extension itself.
        run("pdftoppm", "-r", "72", "-gray", "-png", "-singlefile", nextPdf(before).getPath(), png.toString().replace(".png", ""));
        Rectangle printed = ink(ImageIO.read(png.toFile()));
        try (PDDocument sent = PDDocument.load(Base64.getDecoder().decode(pdf))) {
            Rectangle expected = ink(new PDFRenderer(sent).renderImageWithDPI(0, 72, ImageType.GRAY));
            // At 72 dpi the two centres must agree within 5 pixels and the widths within 6.
            assertTrue(printed != null && Math.abs(printed.getCenterX() - expected.getCenterX()) <= 5
                    && Math.abs(printed.getCenterY() - expected.getCenterY()) <= 5
                    && Math.abs(printed.width - expected.width) <= 6, printed + " vs " + expected);
        }
    }

    @Test
    void printOnFilePrinterWritesPrintFiles() throws Exception {
        List<File> before = files(Path.of("print"));
        printer("printHtml", "File Printer", ",\"html\":\"<p>file copy 42</p>\"");
        Thread.sleep(5);
        printer("printPdf", "File Printer", ",\"pdf\":\"" + pdfBase64("file pdf 43") + "\"");
        List<File> written = new ArrayList<>(files(Path.of("print")));
        written.removeAll(before);
        // Exactly two new files are expected: an .html holding the HTML as sent, and a .pdf whose
        // text is extracted to find the sent words.
        assertEquals(2, written.size(), written.toString());
        for (File file : written) {
            assertTrue(file.getName().matches("print_\\d+\\.(html|pdf)"), file.getName());
            if (file.getName().endsWith(".html")) {
                assertEquals("<p>file copy 42</p>", Files.readString(file.toPath()));
            } else {
                try (PDDocument document = PDDocument.load(file)) {
                    assertTrue(new PDFTextStripper().getText(document).contains("file pdf 43"));
                }
            }
        }
    }

    @Test
    void askGivesPrinterListAndPrintsNothing() throws Exception {
        List<File> before = files(Path.of("print"));
        // The name ASK answers with the printer list instead of printing, and the print folder
        // must stay as it was.
        JsonNode response = printer("printHtml", "ASK", ",\"html\":\"<p>not printed</p>\"");
        assertTrue(printers(response).contains("File Printer"), response.toString());
        assertEquals(before, files(Path.of("print")));
    }

    @Test
    void unknownPrinterGivesError() throws Exception {
        JsonNode response = printer("printHtml", "No Such Queue", ",\"html\":\"<p>x</p>\"");
        assertEquals("errorResponse", response.path("responseType").asText(), response.toString());
    }

    @Test
    void setLogoIsShownByImageLogo() throws Exception {
        BufferedImage logo = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        // One marked pixel at (3, 4) lets the check on pos_logo.png confirm that the saved image
        // is the one sent; alpha is masked off there.
        logo.setRGB(3, 4, 0xFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(logo, "png", png);
        JsonNode response = printer("setLogo", "", ",\"logo\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"");
        assertEquals("successResponse", response.path("responseType").asText(), response.toString());
        BufferedImage written = ImageIO.read(new File("pos_logo.png"));
        assertEquals(0xFF0000, written.getRGB(3, 4) & 0xFFFFFF);

        List<File> before = files(PDF_OUT);
        // The printed PDF must hold one 40 by 20 image on page 1, so $IMAGE_LOGO is expected to be
        // replaced by the saved logo.
        printer("printHtml", PDF_QUEUE, ",\"html\":\"<html><body><img src='$IMAGE_LOGO' width=40 height=20><p>logo</p></body></html>\"");
        // pdfimages -list: a line per image of the page, "page num type width height ..."
        String images = run("pdfimages", "-list", nextPdf(before).getPath());
        assertTrue(images.lines().anyMatch(line -> line.matches("\\s*1\\s+0\\s+image\\s+40\\s+20\\s.*")), images);
    }

    @Test
    void printerCashDrawersSendTheirOpenBytes() throws Exception {
        // Expected bytes for drawer ids 2 to 5, looked up by id - 2.
        byte[][] commands = {{0x1B, 0x70, 0x30, 0x37, 0x79}, {0x1B, 0x70, 0x00, 0x32, (byte) 0xFA}, {0x07},
            {0x1B, 0x70, 0x30, 0x20, 0x40}};
        for (int id = 2; id <= 5; id++) {
            String drawer = ",\"drawerId\":" + id + ",\"printerName\":\"" + RAW_QUEUE + "\"";
            assertEquals("successResponse", call("cashDrawerService", "configure", drawer).path("responseType").asText());
            // Counting jobs before the pop makes the new job the one at index before, even while
            // jobs from earlier drawers are still recorded.
            int before = drawerPrinter.jobs().size();
            assertEquals("successResponse", call("cashDrawerService", "pop", drawer).path("responseType").asText());
            // Waits, with a limit of 60, until the raw printer has recorded one more job than
            // before.
            await("drawer " + id + " printed", () -> drawerPrinter.jobs().size() > before, 60);
            assertArrayEquals(commands[id - 2], drawerPrinter.jobs().get(before), "drawer " + id);
        }
    }
}
