/*
 * Drives a check scanner through native code and turns each scan into a CheckReaderResponse.
 * Loading the class loads three native libraries. Constructing an instance starts a thread that
 * runs the native init, and ready() later marks the device usable. A scan calls nativeScan and
 * then polls a shared static slot, lastCheck, which setMICR and setImages fill in that order. read
 * wraps scan, Base64-encodes both images and queues the result on MessageExchange, while dispose
 * clears the ready flag and closes the device; device state is static, so all instances share
 * ready, the builder and lastCheck.
 */
package com.milerel.webutils.services.hardware.checkreader.panini;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.CheckReaderServiceRequest;
import com.milerel.webutils.response.CheckReaderResponse;
import com.milerel.webutils.services.hardware.checkreader.CheckReader;
import com.milerel.webutils.services.hardware.checkreader.CheckReaderException;

import java.util.Base64;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class PaniniWrapper implements CheckReader {


    /*
        ==============================================================
                                  Normal Code
        ==============================================================
     */

    /*-----------------Static Fields------------------*/

    private static final Logger log = Logger.getLogger(PaniniWrapper.class.getName());
    /**
     * Serialises the polling loop in scan; nativeScan itself is called before the lock is taken.
     */
    private static final ReentrantLock lock;
    /**
     * Each construction replaces this reference with the new thread running native init.
     */
    public static Thread serviceThread = null;


    /*-----------------Variables------------------*/

    private static volatile boolean ready = false;
    /**
     * Partial check between setMICR and setImages; null means no code line is waiting for images.
     */
    private static Check.CheckBuilder lastCheckBuilder = null;
    /**
     * Finished check handed from setImages to scan; volatile so the polling thread sees the write,
     * and scan resets it to null after taking it or timing out.
     */
    private static volatile Check lastCheck = null;


    /*-----------------Static Init----------------*/

    static {
        // Loaded in this sequence during class initialization; if any library cannot be found,
        // loadLibrary throws and the class cannot be used.
        System.loadLibrary("mfc140");
        System.loadLibrary("VisionAPI");
        System.loadLibrary("PaniniWrapper");
        log.info("WrapperClass: Dll Loaded.");
        lock = new ReentrantLock();
    }


    /*-----------------Instance Init----------------*/
    private String message; // data to be printed using the scanner view

    /**
     * The print text is captured here, so every later read prints it whatever request read
     * receives. Native init runs on its own thread so the constructor returns without waiting for
     * the device, and scan rejects calls until ready() has run.
     */
    public PaniniWrapper(CheckReaderServiceRequest request) {
        log.info("WrapperClass: Init Triggered.");
        this.message = request.getPrintData();
        serviceThread = new Thread(this::init);
        serviceThread.start();
    }



    /*
        ==============================================================
                            Callbacks From JNI
        ==============================================================
     */

    /*-----------------Ready Callback------------------*/

    public static void ready() throws InterruptedException {
        // Set to true only here and back to false only by dispose; scan checks it before starting.
        ready = true;
    }


    /*-----------------SetMicr------------------*/

    public static void setMICR(String micr) {
        // Starts a fresh builder, so a second code line arriving before the images discards the
        // first.
        lastCheckBuilder = Check.builder();
        lastCheckBuilder.codeLine(micr);
    }


    /*---------------SetImages-------------------*/

    public static void setImages(byte[] frontImage, byte[] backImage) {
        // Images with no preceding setMICR are dropped; clearing the builder afterwards means the
        // next check needs its own code line.
        if (lastCheckBuilder != null) {
            lastCheckBuilder.frontImage(frontImage).backImage(backImage);
            lastCheck = lastCheckBuilder.build();
            lastCheckBuilder = null;
        }
    }


    /*---------------LogJNI-------------------*/

    public static void logInfoFromJNI(String message) {
        log.info(message);
    }


    /*
        ==============================================================
                                Native Methods
        ==============================================================
     */

    /*-------------------Init------------------*/

    private native void init();

    /*-------------------Close------------------*/

    public native boolean close();

    /*-------------------Scan------------------*/

    private native boolean nativeScan(String printedText);


    /**
     * Waits at most 20 polls of 500 ms, about 10 seconds, for lastCheck. A found check is returned
     * and the slot cleared. A timeout calls stopWaiting and throws FAILED_TO_READ, as does an
     * interrupt, and a device that is not ready gives FAILED_TO_COMMUNICATE_WITH_DEVICE.
     */
    public Check scan(String printedText) throws CheckReaderException {
        log.info("WrapperClass: Scan Triggered.");
        if (ready) {
            nativeScan(printedText);
            log.info("WrapperClass: nativeScan Triggered.");
            lock.lock();
            try {
                log.info("WrapperClass: Waiting for response.");
                for (int i = 0; i < 20; i++) {
                    if (lastCheck != null) {
                        // Clears the slot before returning so the next scan waits for a new check
                        // instead of getting this one again.
                        Check tempCheck = lastCheck;
                        lastCheck = null;
                        log.info("WrapperClass: Got the Check.");
                        return tempCheck;
                    } else Thread.sleep(500);
                }
                stopWaiting();
                // Drops a check that arrived after the last poll, so it is not handed to the
                // following scan.
                lastCheck = null;
                log.info("WrapperClass: Scanner Timeout.");
                throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_READ);
            } catch (InterruptedException exception) {
                log.info(exception.getMessage());
                throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_READ);
            } finally {
                // Runs on every exit path, including both thrown exceptions.
                lock.unlock();
            }
        } else
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_COMMUNICATE_WITH_DEVICE);
    }





    /*
        ==============================================================
                            CheckReader Methods
        ==============================================================
     */

    @Override
    public void read(CheckReaderServiceRequest request) throws CheckReaderException {

        // Any CheckReaderException from scan propagates, so nothing is queued when the scan fails.
        Check check = scan(message);

        // Images travel as Base64 text; the "jpeg" label matches what getImageFormat reports.
        CheckReaderResponse response = new CheckReaderResponse(
                check.getCodeLine(),
                new String(Base64.getEncoder().encode(check.getFrontImage())),
                new String(Base64.getEncoder().encode(check.getBackImage())),
                "jpeg");

        response.setPeer(request.getPeer());

        // The result goes to the shared MessageExchange rather than being returned; the peer set
        // above tells it whom the response belongs to.
        MessageExchange.getInstance().addMessage(response);
    }

    @Override
    public void dispose() throws CheckReaderException {

        // Cleared before close so a scan started meanwhile fails with
        // FAILED_TO_COMMUNICATE_WITH_DEVICE instead of driving a closing device.
        ready = false;
        close();
    }

    @Override
    public String getImageFormat() {

        return "jpeg";
    }

    /*-------------------Stop Waiting------------------*/

    private native void stopWaiting();
}
