/*
 * Stand-in for the LS150 check reader's Java API (sb6lib, over the vendor's native sb6lib and
 * sb6libJNI libraries): connect to get a handle, let docHandle feed one check (standin.CheckDocument)
 * with an optional endorsement, then read its E13B code line and its JPEG sides. Calls return 0
 * (connect: a positive handle) or a negative error code.
 */
package sb6lib;

import java.io.ByteArrayOutputStream;

import standin.CheckDocument;

public final class SB6Lib {

    public static final int OK = 0;
    public static final int ERR_NOT_CONNECTED = -1;
    public static final int ERR_NO_DOCUMENT = -2;
    public static final int ERR_NO_IMAGE = -3;

    public static final int IMAGE_NONE = 0;
    public static final int IMAGE_GREY = 1;
    public static final int IMAGE_COLOR = 2;

    public static final char SIDE_FRONT = 'F';
    public static final char SIDE_BACK = 'B';

    private int nextHandle = 1;
    private int handle;
    private String codeLine;
    private byte[] front;
    private byte[] back;

    /**
     * @return a new handle; an earlier one stops being valid
     */
    public synchronized int connect() {
        handle = nextHandle++;
        codeLine = null;
        front = null;
        back = null;
        return handle;
    }

    /**
     * Feeds one check, prints endorse on its back when not null or empty, and takes its images
     * as imageMode says (IMAGE_NONE, IMAGE_GREY or IMAGE_COLOR).
     */
    public synchronized int docHandle(int handle, String endorse, int imageMode) {
        if (!valid(handle)) {
            return ERR_NOT_CONNECTED;
        }
        CheckDocument check = CheckDocument.feed();
        codeLine = check.e13b();
        front = null;
        back = null;
        if (imageMode != IMAGE_NONE) {
            boolean color = imageMode == IMAGE_COLOR;
            front = CheckDocument.encode(check.front(codeLine, color), "jpeg");
            back = CheckDocument.encode(check.back(endorse, color), "jpeg");
        }
        return OK;
    }

    public synchronized int readCodeline(int handle, StringBuilder out) {
        if (!valid(handle)) {
            return ERR_NOT_CONNECTED;
        }
        if (codeLine == null) {
            return ERR_NO_DOCUMENT;
        }
        out.append(codeLine);
        return OK;
    }

    /**
     * Writes the JPEG of SIDE_FRONT or SIDE_BACK of the last check to out.
     */
    public synchronized int readImage(int handle, char side, ByteArrayOutputStream out) {
        if (!valid(handle)) {
            return ERR_NOT_CONNECTED;
        }
        if (codeLine == null) {
            return ERR_NO_DOCUMENT;
        }
        byte[] image = side == SIDE_FRONT ? front : side == SIDE_BACK ? back : null;
        if (image == null) {
            return ERR_NO_IMAGE;
        }
        out.write(image, 0, image.length);
        return OK;
    }

    public synchronized int disconnect(int handle) {
        if (!valid(handle)) {
            return ERR_NOT_CONNECTED;
        }
        this.handle = 0;
        return OK;
    }

    public static String errorText(int code) {
        switch (code) {
            case OK:
                return "OK";
            case ERR_NOT_CONNECTED:
                return "Not connected";
            case ERR_NO_DOCUMENT:
                return "No document handled";
            case ERR_NO_IMAGE:
                return "No image of that side";
            default:
                return "Unknown error " + code;
        }
    }

    private boolean valid(int handle) {
        return handle > 0 && handle == this.handle;
    }
}
