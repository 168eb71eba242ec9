/*
 * Stand-in for the SollaVan / DCC image scanner Java API (SollaVan.SollaVanApi, over the vendor's
 * native Buic/DCC libraries): keeps the scanner's numbered parameters, and scans one check
 * (standin.CheckDocument) per SollaVanToMemory call into the caller's buffers, as TIFF and JPEG
 * front and back images with its MICR line. Results are returned the vendor's way: an int status
 * (negative on error) and one-element arrays as out-parameters.
 */
package SollaVan;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.CheckDocument;

public class SollaVanApi {

    public static final int ERR_NOT_INITIALIZED = -1;
    public static final int ERR_BUFFER_TOO_SMALL = -2;
    public static final int ERR_BAD_ARGUMENT = -3;
    public static final int ERR_ENDORSER_OFF = -4;
    public static final int ERR_NO_DOCUMENT = -5;

    public static final int API_VERSION = 300;
    public static final int MODEL_TS240 = 240;
    public static final int VENDOR_ID = 0x1A2B;
    public static final int PRODUCT_ID = 0x0240;
    /** Bit mask of the models this API drives: CX30, TS220, TS240 and BX7200. */
    public static final int SUPPORTED_SCANNERS = 0x0F;

    private static final int PARAM_FONT = 2;
    private static final int PARAM_ENDORSER = 31;
    private static final int PARAM_FRONT_COLOR = 119;
    private static final int PARAM_BACK_COLOR = 126;
    private static final int FONT_CMC7 = 0;

    private final Map<Integer, Integer> params = new HashMap<>();
    private final Map<Integer, String> stringParams = new HashMap<>();
    private final List<String[]> specialDocuments = new ArrayList<>();
    private boolean initialized;
    private long startTime;
    private int documentsScanned;
    private String printText = "";
    private String lastCodeLine;

    public int DccApiVersion() {
        return API_VERSION;
    }

    public synchronized int BuicSetParamString(int param, String value) {
        if (value == null) {
            return ERR_BAD_ARGUMENT;
        }
        stringParams.put(param, value);
        return 0;
    }

    /**
     * @return the number of scanners found, 1
     */
    public synchronized int BuicInit() {
        initialized = true;
        startTime = System.currentTimeMillis();
        return 1;
    }

    /**
     * @return the scanner model, 240, with its USB ids in the out-parameters
     */
    public synchronized int IsDccUsbScannerAvailable(int[] vendorId, int[] productId) {
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        vendorId[0] = VENDOR_ID;
        productId[0] = PRODUCT_ID;
        return MODEL_TS240;
    }

    public synchronized int BuicSetParam(int param, int value) {
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        params.put(param, value);
        return 0;
    }

    /**
     * Sets the text the endorser prints on the back of each following check. The endorser
     * (param 31) must be on. Position, font and repeat count are accepted but not used.
     */
    public synchronized int DccBatchPrintString(byte[] text, long position, long offset, int font, int count) {
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        if (params.getOrDefault(PARAM_ENDORSER, 0) != 1) {
            return ERR_ENDORSER_OFF;
        }
        printText = new String(text);
        return 0;
    }

    public synchronized int BuicGetScannerSerialNumber(String[] serialNumber, int[] documents, int[] runTime) {
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        serialNumber[0] = String.format("SV%04X%04X", VENDOR_ID, PRODUCT_ID);
        documents[0] = documentsScanned;
        runTime[0] = (int) ((System.currentTimeMillis() - startTime) / 1000);
        return 0;
    }

    public synchronized int GetScannerType() {
        return initialized ? MODEL_TS240 : ERR_NOT_INITIALIZED;
    }

    public int DccApiSupportedScanners() {
        return SUPPORTED_SCANNERS;
    }

    /**
     * Registers special document number index (1 to count) by its routing and account numbers; a
     * scanned check that matches gets the index in docStatus[1]. The image thresholds and the
     * area are accepted but not used.
     */
    public synchronized int SollaVanSetSpecialDocumentEx(int count, int index, String routing, String account,
            int threshold, int minimum, int contrast, int options, int secondThreshold, int secondContrast,
            int left, int top, int right, int bottom) {
        if (index < 1 || index > count || routing == null || account == null) {
            return ERR_BAD_ARGUMENT;
        }
        while (specialDocuments.size() < count) {
            specialDocuments.add(null);
        }
        specialDocuments.set(index - 1, new String[]{routing, account});
        return 0;
    }

    /**
     * Waits until a check is in the feeder, checking every interval ms up to timeout ms. The
     * stand-in feeder always holds one, so this returns 1 after the first interval.
     */
    public int BuicStatusDelay(int interval, int timeout) {
        synchronized (this) {
            if (!initialized) {
                return ERR_NOT_INITIALIZED;
            }
        }
        try {
            Thread.sleep(Math.min(interval, timeout));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return 0;
        }
        return 1;
    }

    /**
     * Scans one check into the buffers and sets each image's length. The code line is CMC7 when
     * param 2 is 0, else E13B; the sides are in colour when params 119 and 126 are 1. The
     * endorser text is printed on the back while param 31 is 1. docStatus[0] is 1 for a read
     * check, docStatus[1] the matching special document index or 0, docStatus[2] 1 when endorsed.
     */
    public synchronized int SollaVanToMemory(byte[] frontTiff, int[] frontTiffLength, byte[] backTiff,
            int[] backTiffLength, byte[] frontJpeg, int[] frontJpegLength, byte[] backJpeg, int[] backJpegLength,
            String[] micr, int[] imageQuality, int[] contrast, int[] docStatus) {
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        CheckDocument check = CheckDocument.feed();
        String codeLine = params.getOrDefault(PARAM_FONT, FONT_CMC7) == FONT_CMC7 ? check.cmc7() : check.e13b();
        boolean endorse = params.getOrDefault(PARAM_ENDORSER, 0) == 1 && !printText.isEmpty();
        BufferedImage front = check.front(codeLine, params.getOrDefault(PARAM_FRONT_COLOR, 0) == 1);
        BufferedImage back = check.back(endorse ? printText : null, params.getOrDefault(PARAM_BACK_COLOR, 0) == 1);

        if (!copy(CheckDocument.encode(front, "tiff"), frontTiff, frontTiffLength)
                || !copy(CheckDocument.encode(back, "tiff"), backTiff, backTiffLength)
                || !copy(CheckDocument.encode(front, "jpeg"), frontJpeg, frontJpegLength)
                || !copy(CheckDocument.encode(back, "jpeg"), backJpeg, backJpegLength)) {
            return ERR_BUFFER_TOO_SMALL;
        }

        documentsScanned++;
        lastCodeLine = codeLine;
        micr[0] = codeLine;
        imageQuality[0] = 100;
        contrast[0] = contrast(front);
        docStatus[0] = 1;
        docStatus[1] = 0;
        for (int i = 0; i < specialDocuments.size(); i++) {
            String[] special = specialDocuments.get(i);
            if (special != null && special[0].equals(check.routing) && special[1].equals(check.account)) {
                docStatus[1] = i + 1;
            }
        }
        docStatus[2] = endorse ? 1 : 0;
        return 0;
    }

    /**
     * The OCR reading of the last scanned code line, with one confidence digit (0 to 9) per
     * character.
     */
    public synchronized int SollaVanGetOcrMicr(String[] ocrMicr, String[] confidence) {
        if (lastCodeLine == null) {
            return ERR_NO_DOCUMENT;
        }
        ocrMicr[0] = lastCodeLine;
        confidence[0] = "9".repeat(lastCodeLine.length());
        return 0;
    }

    public synchronized int BuicExit() {
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        initialized = false;
        return 0;
    }

    private static boolean copy(byte[] image, byte[] buffer, int[] length) {
        if (image.length > buffer.length) {
            length[0] = 0;
            return false;
        }
        System.arraycopy(image, 0, buffer, 0, image.length);
        length[0] = image.length;
        return true;
    }

    /**
     * Spread between the darkest and the lightest grey level, on a 0 to 10 scale.
     */
    private static int contrast(BufferedImage image) {
        int min = 255;
        int max = 0;
        for (int y = 0; y < image.getHeight(); y += 4) {
            for (int x = 0; x < image.getWidth(); x += 4) {
                int rgb = image.getRGB(x, y);
                int grey = (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 3;
                min = Math.min(min, grey);
                max = Math.max(max, grey);
            }
        }
        return (max - min) * 10 / 255;
    }
}
