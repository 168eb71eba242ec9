/*
 * Stand-in for the Hantle check scanner's Java API (hantle.api, over the vendor's native mddeco
 * image decoder and re13b E13B recognizer): open the scanner, set the endorsement, feed one check
 * (standin.CheckDocument) and then fetch its E13B code line and its grey JPEG front and back.
 * Calls return 0 or a negative error code.
 */
package hantle.api;

import java.awt.image.BufferedImage;

import standin.CheckDocument;

public final class HantleScanner {

    public static final int OK = 0;
    public static final int ERR_NOT_OPEN = -1;

    public static final int SIDE_FRONT = 0;
    public static final int SIDE_BACK = 1;

    private boolean open;
    private String endorsement = "";
    private String codeLine;
    private byte[][] images;

    public synchronized int open() {
        open = true;
        codeLine = null;
        images = null;
        return OK;
    }

    /**
     * Text printed on the back of each following check; null or empty turns printing off.
     */
    public synchronized int setEndorsement(String text) {
        if (!open) {
            return ERR_NOT_OPEN;
        }
        endorsement = text == null ? "" : text;
        return OK;
    }

    /**
     * Feeds and reads one check; with withImages false only the code line is kept.
     */
    public synchronized int feed(boolean withImages) {
        if (!open) {
            return ERR_NOT_OPEN;
        }
        CheckDocument check = CheckDocument.feed();
        codeLine = check.e13b();
        images = null;
        if (withImages) {
            BufferedImage front = check.front(codeLine, false);
            BufferedImage back = check.back(endorsement, false);
            images = new byte[][]{CheckDocument.encode(front, "jpeg"), CheckDocument.encode(back, "jpeg")};
        }
        return OK;
    }

    /**
     * @return the code line of the last fed check, null before any
     */
    public synchronized String getCodeLine() {
        return codeLine;
    }

    /**
     * @return the JPEG of SIDE_FRONT or SIDE_BACK of the last fed check, null when it was fed
     * without images
     */
    public synchronized byte[] getImage(int side) {
        return images == null || side < 0 || side >= images.length ? null : images[side];
    }

    public synchronized int close() {
        if (!open) {
            return ERR_NOT_OPEN;
        }
        open = false;
        codeLine = null;
        images = null;
        return OK;
    }

    public static String getErrorText(int code) {
        switch (code) {
            case OK:
                return "OK";
            case ERR_NOT_OPEN:
                return "Scanner not open";
            default:
                return "Unknown error " + code;
        }
    }
}
