/*
 * Stand-in for the Seac check reader SDK's Java interface (seac.com.jni.JAVASeacInterface, over
 * the vendor's native library): handlers are registered by method name on a target object and
 * SeacInterfaceRdStart feeds one check (standin.CheckDocument) on its own thread, calling the
 * handlers in the device's order: document started, code line, each image, document done, all
 * done. Errors go to the error handler as negative status codes.
 */
package seac.com.jni;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.CheckDocument;

public class JAVASeacInterface {

    public static final int OK = 0;
    public static final int ERR_NOT_INITIALIZED = -1;
    public static final int ERR_BUSY = -2;
    public static final int ERR_CONFIG_NOT_FOUND = -3;
    public static final int ERR_HANDLER_FAILED = -4;

    private static final String ALL_DONE = "allDone";
    private static final String DOC_DONE = "docDone";
    private static final String DOC_STARTED = "docStarted";
    private static final String CODE_LINE = "codeLine";
    private static final String ERROR = "error";
    private static final String IMAGE_FORMAT = "TIFF";
    private static final int FRONT = 0;
    private static final int BACK = 2;

    /** Event name or "image" + slot, to the handler's method name and target. */
    private final Map<String, Object[]> handlers = new HashMap<>();
    private boolean initialized;
    private String model = "";
    private String inkjet = "";
    private int holdMode = 1;
    private int documentNumber;
    private Thread run;

    /**
     * Stops a running read and, with mode 1, also clears the document counter, the handlers and
     * the ink-jet text.
     */
    public int SeacInterfaceReset(int mode) {
        SeacInterfaceStop();
        synchronized (this) {
            if (mode == 1) {
                documentNumber = 0;
                handlers.clear();
                inkjet = "";
            }
        }
        return OK;
    }

    /**
     * @return the number of readers found, 1
     */
    public synchronized int SeacInterfaceInit() {
        initialized = true;
        return 1;
    }

    /**
     * Waits for a running read to end. The interface stays initialized; RdStart may run again.
     */
    public int SeacInterfaceStop() {
        Thread current;
        synchronized (this) {
            current = run;
            run = null;
        }
        if (current != null && current != Thread.currentThread()) {
            current.interrupt();
            try {
                current.join(5000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return OK;
    }

    public synchronized int SeacInterfaceInquiry(StringBuffer buffer) {
        if (!initialized) {
            return ERR_NOT_INITIALIZED;
        }
        buffer.append("Seac stand-in reader ").append(model.isEmpty() ? "(not configured)" : model)
                .append(", documents read: ").append(documentNumber)
                .append(", hold mode: ").append(holdMode);
        return OK;
    }

    public synchronized int SeacInterfaceRdOnAllDone(String method, Object target) {
        return register(ALL_DONE, method, target);
    }

    public synchronized int SeacInterfaceRdOnDocumentDone(String method, Object target) {
        return register(DOC_DONE, method, target);
    }

    public synchronized int SeacInterfaceRdOnDocStarted(String method, Object target) {
        return register(DOC_STARTED, method, target);
    }

    public synchronized int SeacInterfaceRdOnImageScanned(int slot, String method, Object target) {
        return register("image" + slot, method, target);
    }

    public synchronized int SeacInterfaceRdOnCodeLine(String method, Object target) {
        return register(CODE_LINE, method, target);
    }

    public synchronized int SeacInterfaceRdOnError(String method, Object target) {
        return register(ERROR, method, target);
    }

    public String SeacInterfaceGetErrorText(int status) {
        switch (status) {
            case OK:
                return "No error";
            case ERR_NOT_INITIALIZED:
                return "Interface not initialized";
            case ERR_BUSY:
                return "Reader busy, a read is running";
            case ERR_CONFIG_NOT_FOUND:
                return "Document description file not found";
            case ERR_HANDLER_FAILED:
                return "Document handler failed";
            default:
                return "Unknown error " + status;
        }
    }

    /**
     * Selects the reader model and its document description file. The model is kept even when the
     * file is missing.
     */
    public synchronized int SeacInterfaceConfig(String model, String descriptionFile) {
        this.model = model;
        return new File(descriptionFile).isFile() ? OK : ERR_CONFIG_NOT_FOUND;
    }

    /**
     * Text the ink-jet prints on the back of each following document.
     */
    public synchronized int SeacInterfaceInkjetString(String text) {
        this.inkjet = text == null ? "" : text;
        return OK;
    }

    /**
     * 1 holds each document for its images; 0 reads code lines only.
     */
    public synchronized int SeacInterfaceRdsHoldMode(int mode) {
        this.holdMode = mode;
        return OK;
    }

    /**
     * Starts reading and returns at once; the document is delivered through the handlers.
     */
    public synchronized int SeacInterfaceRdStart() {
        if (!initialized) {
            fire(ERROR, ERR_NOT_INITIALIZED);
            return ERR_NOT_INITIALIZED;
        }
        if (run != null && run.isAlive()) {
            fire(ERROR, ERR_BUSY);
            return ERR_BUSY;
        }
        int number = ++documentNumber;
        boolean images = holdMode == 1;
        String text = inkjet;
        run = new Thread(() -> readDocument(number, images, text), "seac-reader");
        run.start();
        return OK;
    }

    private void readDocument(int number, boolean images, String text) {
        fire(DOC_STARTED, number);
        CheckDocument check = CheckDocument.feed();
        String codeLine = check.cmc7();
        fire(CODE_LINE, codeLine);

        SeacRDSScan scan = new SeacRDSScan();
        byte[] line = codeLine.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(line, 0, scan.CodeLine, 0, Math.min(line.length, scan.CodeLine.length));
        if (images) {
            scan.rdsi[FRONT] = image(check.front(codeLine, true));
            scan.rdsi[BACK] = image(check.back(text, true));
            fire("image" + FRONT, FRONT, scan.rdsi[FRONT]);
            fire("image" + BACK, BACK, scan.rdsi[BACK]);
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        fire(DOC_DONE, scan);
        fire(ALL_DONE, 0);
    }

    private static SeacRDSImage image(BufferedImage picture) {
        SeacRDSImage image = new SeacRDSImage();
        image.width = picture.getWidth();
        image.height = picture.getHeight();
        image.filefmt = IMAGE_FORMAT;
        image.startaddr = CheckDocument.encode(picture, IMAGE_FORMAT.toLowerCase());
        return image;
    }

    private int register(String event, String method, Object target) {
        if (method == null || target == null) {
            handlers.remove(event);
        } else {
            handlers.put(event, new Object[]{method, target});
        }
        return OK;
    }

    /**
     * Calls the public method of that name and argument count on the registered target. A handler
     * that throws is reported to the error handler, unless it is the error handler itself.
     */
    private void fire(String event, Object... args) {
        Object[] handler;
        synchronized (this) {
            handler = handlers.get(event);
        }
        if (handler == null) {
            return;
        }
        String name = (String) handler[0];
        Object target = handler[1];
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.invoke(target, args);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    if (!ERROR.equals(event)) {
                        fire(ERROR, ERR_HANDLER_FAILED);
                    }
                }
                return;
            }
        }
    }
}
