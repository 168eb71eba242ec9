package com.milerel.webutils.services.hardware.checkreader;

import SollaVan.SollaVanApi;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.CheckReaderServiceRequest;
import com.milerel.webutils.response.CheckReaderResponse;
import com.milerel.webutils.run.Main;

import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * TS240Reader is connector to DCC Image Scanner API
 */
public class TS240Reader implements CheckReader {

    private static final Logger log = Logger.getLogger(TS240Reader.class.getName());

    // Timeout passed to BuicStatusDelay
    public static final int TIMEOUT = 10000;
    public static final String SLASH = "/";
    /**
     * DLL_PATH is built from the working directory; the scanner configuration file and the API
     * location both point under it.
     */
    public static final String DLL_PATH = Main.WORKING_DIR + SLASH+ "dll";
    public static final String BUICSCAN_INI = "BUICSCAN.INI";

    // Checking interval passed to BuicStatusDelay
    private static final int CHECKING_INTERVALS = 100;
    static {
        // Loaded once at class initialization; a missing library throws UnsatisfiedLinkError and
        // the class cannot be used.
        System.loadLibrary("Ts2Dll");
        System.loadLibrary("Ts5Dll");
        System.loadLibrary("dccdisplay");
        System.loadLibrary("buicap32");
        System.loadLibrary("dccimage");
        System.loadLibrary("DCCScanner");
    }

    // DCC API Variables
    public SollaVanApi scanApi = new SollaVanApi();

    /**
     * One-element arrays are out-parameters filled by the native calls; only index 0 is read.
     */
    public String[] asMICR = {"0"};
    public String[] OCRMICR = {"0"};
    public String[] OCRMICRCONF = {"0"};
    public String[] asSerNum = {"0"};
    public int[] aiNumDocs = {0};

    public int[] aiScnTime = {0};
    public int[] aiDCCProductVID = {0};
    public int[] aiDCCProductPID = {0};
    public byte[] abFrontTiffImageBuffer;
    public byte[] abBackTiffImageBuffer;
    public byte[] abFrontJPEGImageBuffer;
    public byte[] abBackJPEGImageBuffer;
    public int[] aiFrontTiffImageLength;
    public int[] aiBackTiffImageLength;
    public int[] aiFrontJPEGImageLength;
    public int[] aiBackJPEGImageLength;
    public int[] aiFinalImageQuality = {0};
    public int[] aiFinalContrast = {0};
    /**
     * All 32 status entries are logged after each scan.
     */
    public int[] aiDocStatus = new int[32];

    public int ret = 0;

    private CheckReaderResponse response;

    private final String message;

    private final ReentrantLock lock;

    /**
     * Class constructor. Initializes the scanner and configures endorsement
     * printing from the request's print data.
     *
     */
    public TS240Reader(CheckReaderServiceRequest request) {


      // The constructor holds the lock during setup, so a read() that arrives meanwhile fails at
      // once instead of waiting.
      lock = new ReentrantLock();

        lock.lock();
        try {
            log.info("Ts240Reader Init Triggered.");

            // Initialize Scanner
            init();

            // Work with the Requests for Printing

            message = request.getPrintData();

            // Validating if the Printing messages given is NULL or WHITESPACES
            if (message == null || message.replaceAll("\\s", "").isEmpty()) {
                // Print data that is null or only whitespace, e.g. " \t", turns param 31 off; the
                // log messages treat it as the endorser.
                ret = scanApi.BuicSetParam(31, 0);

            } else {

                // Check if the Endorse is activated
                ret = scanApi.BuicSetParam(31, 1);
                if (ret < 0) {
                    // If the Endorse is unable to set, proceed to turn off the endorsement
                    log.info("No Print Head detected, Endorse turned OFF");
                    ret = scanApi.BuicSetParam(31, 0);
                }

                // Now print the string on the Printer
                ret = scanApi.DccBatchPrintString(message.getBytes(),
                        (long) 1200, (long) 0,
                        100, 1);

            }

            // Checks the result of the last call above and turns the endorser off when it is
            // negative.
            if (ret < 0) {
                // If printing could not be set up, turn the endorsement off
                log.info("No Print Head detected, Endorse turned OFF");
                ret = scanApi.BuicSetParam(31, 0);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Configures and initializes the scanner, logging each step.
     */
    private void init() {
        // API version check
        ret = scanApi.DccApiVersion();
        // Every init step below only logs and returns on failure; the constructor continues and
        // read() still runs.
        log.info("API Version: " + ret);

        // This sets the path to the scanner calibration settings file
        // (the buicscan.ini settings file).
        ret = scanApi.BuicSetParamString(135, DLL_PATH + SLASH + BUICSCAN_INI);
        if (ret < 0) {
            log.info("Failed to set Path to Scanner Configuration File. Path : " + DLL_PATH);
            return;
        }
        log.info("Set Path to Scanner Configuration File. Path : " + DLL_PATH);

        // This sets the path to the API DLL
        ret = scanApi.BuicSetParamString(137, DLL_PATH);
        if (ret < 0) {
            log.info("Failed to set Path to API DLL Location. Path : " + DLL_PATH);
            return;
        }
        log.info("Set Path to API DLL Location. Path : " + DLL_PATH);

        // This initializes the scanner
        ret = scanApi.BuicInit();
        if (ret < 0) {
            log.info("Scanner did not initialize.  Error: " + ret);
            return;
        }
        // A zero result is neither logged nor treated as failure, and setup continues.
        if (ret > 0) {
            log.info("Scanner Initialized");
        }

        // Gets the scanner model and its USB vendor and product ids
        ret = scanApi.IsDccUsbScannerAvailable(aiDCCProductVID, aiDCCProductPID);

        log.info("Scanner VID: " + aiDCCProductVID[0]);
        log.info("Scanner PID: " + aiDCCProductPID[0]);
        log.info("Scanner Model: " + ret);

        // Only model 30 gets the extra param 191 setting; ret is overwritten inside that case.
        switch (ret) {
            case 30:
                log.info("scannerType:CX30");
                ret = scanApi.BuicSetParam(191, 1);
                log.info("CX30 Set to Mode: " + ret);
                break;
            case 220:
                log.info("scannerType:TS220");
                break;
            case 240:
                log.info("scannerType:TS240");
                break;
            case 7200:
                log.info("scannerType:BX7200");
                break;
            default:
                log.info("scannerType:Unknown");
                break;
        }

        // Shows the serial number, the number of documents the scanner has scanned and how long it has run
        ret = scanApi.BuicGetScannerSerialNumber(asSerNum, aiNumDocs, aiScnTime);
        log.info("Ser Num: " + asSerNum[0]);
        log.info("Scanner Docs Scanned = " + aiNumDocs[0]);
        log.info("Scanner run time = " + aiScnTime[0]);

        // This shows the scanner type.
        ret = scanApi.GetScannerType();
        log.info("Scanner Type = " + ret);

        // This shows the scanners supported by the current version of the API as a bitwise scanner mask.
        ret = scanApi.DccApiSupportedScanners();
        log.info("Supported Scanners = " + ret);

        // Registers a special document by its transit (MICR routing) and on-us (MICR account) numbers.
        int iCount = 1;
        int iIndex = 1;
        String szRouting = "052000278";
        String szAccount_1 = "531550";
        int iThreshold = 2;
        int iMin = 10;
        int iContrast = 2;
        int iOptions = 8;
        int iSecondThreshold = 3;
        int iSecondContrast = 9;
        int iLeft = 0;
        int iTop = 0;
        int iRight = 0;
        int iBottom = 0;

        // The document values are fixed here, and a failure stops all remaining settings.
        ret = scanApi.SollaVanSetSpecialDocumentEx(iCount, iIndex, szRouting,
                szAccount_1, iThreshold, iMin, iContrast, iOptions,
                iSecondThreshold, iSecondContrast,
                iLeft, iTop, iRight, iBottom);
        if (ret < 0) {
            log.info("Failed to set Special Doc: 052000278,531550" + ret);
            return;
        }

        // This sets the default image wait mode
        ret = scanApi.BuicSetParam(109, 100);
        if (ret < 0) {
            log.info("Failed to set Default IMAGE WAIT mode");
            return;
        }

        // This sets the scan batch mode
        ret = scanApi.BuicSetParam(160, 0);
        if (ret < 0) {
            log.info("Failed to set Setting Scan Batch mode");
            return;
        }

        // This sets the endorser to on
        ret = scanApi.BuicSetParam(31, 1);
        // This sets the front color mode
        ret = scanApi.BuicSetParam(119, 1);
        // Only the front color result is checked; the endorser result above is not examined. The
        // constructor then sets param 31 again from the print data.
        if (ret < 0) {
            log.info("Failed to set FrontColor mode");
            return;
        }

        // This sets the back color mode
        ret = scanApi.BuicSetParam(126, 1);
        if (ret < 0) {
            log.info("Failed to set Backcolor mode");
            return;
        }

        // This turns the upside down image flip on
        ret = scanApi.BuicSetParam(156, 1024);
        if (ret < 0) {
            log.info("Failed to set Upside Down Image Flip ON");
            return;
        }

        // This selects the CMC7 font
        ret = scanApi.BuicSetParam(2, 0);
        // Last step, so a failure only logs.
        if (ret < 0) {
            log.info("Failed to set CMC7 font");

        }

    }

    /**
     * @param request read request; its peer receives the response
     * @throws CheckReaderException type of exception
     */
    @Override
    public void read(CheckReaderServiceRequest request) throws CheckReaderException{

        // Fails with FAILED_TO_COMMUNICATE_WITH_DEVICE while the constructor or another read holds
        // the lock; tryLock tests and takes it in one step.
        if(!lock.tryLock()){
            throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_COMMUNICATE_WITH_DEVICE);
        }

        try {
            // Cleared so that a failed scan cannot send the previous document's response.
            response = null;

            // Buffers for the front and back Tiff and JPEG images

            // Front Tiff
            abFrontTiffImageBuffer = new byte[1024 * 1024];
            // Back Tiff
            abBackTiffImageBuffer = new byte[1024 * 1024];
            // Front JPEG
            abFrontJPEGImageBuffer = new byte[1024 * 1024];
            // Back JPEG
            abBackJPEGImageBuffer = new byte[1024 * 1024];

            // Initial image sizes are zero
            aiFrontTiffImageLength = new int[]{0};
            // Buffers are 1024 * 1024 = 1,048,576 bytes each and are freshly allocated on every
            // read.
            aiBackTiffImageLength = new int[]{0};
            aiFrontJPEGImageLength = new int[]{0};
            aiBackJPEGImageLength = new int[]{0};

            // A timeout or a negative scan status leaves response null, which yields
            // FAILED_TO_READ below.
            ret = scanLoop();

            if (response == null) {
                throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_READ);
            }

            response.setPeer(request.getPeer());
            MessageExchange.getInstance().addMessage(response);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Exit method call for the Scanner.
     *
     * @throws CheckReaderException,
     *             type of exception
     */
    @Override
    public void dispose() throws CheckReaderException {
        // A failed exit is only logged, not thrown.
        ret = scanApi.BuicExit();

        if (ret < 0) {
            log.info("Failed to terminate the scanner");
        }

    }

    /**
     * Accessor to media content type
     * @return media content type
     */
    @Override
    public String getImageFormat() {
        return "jpeg";
    }

    /**
     * This is the main scanner function loop that scans for docs.
     * <p>
     *
     * @return the return number of status.
     */
    int scanLoop() {
        // Waits for a document, checking every CHECKING_INTERVALS until TIMEOUT; 0 means none arrived
        ret = scanApi.BuicStatusDelay(CHECKING_INTERVALS, TIMEOUT);
        // 0 means no document arrived within TIMEOUT, checked every 100, i.e. 10000 / 100 = 100
        // checks; no response is built.
        if (ret == 0) {
            return -212;
        }

        // Scans all images - front and back in Tiff and JPEG formats.
        log.info("Scan to Memory");

        ret = scanApi.SollaVanToMemory(abFrontTiffImageBuffer,
                aiFrontTiffImageLength, abBackTiffImageBuffer,
                aiBackTiffImageLength, abFrontJPEGImageBuffer,
                aiFrontJPEGImageLength, abBackJPEGImageBuffer,
                aiBackJPEGImageLength, asMICR, aiFinalImageQuality,
                aiFinalContrast, aiDocStatus);

        // A response is built only for a non-negative scan status; ret is then replaced by the OCR
        // call's result, which becomes the return value.
        if (ret >= 0) {
            // Reads the OCR MICR line and its confidence
            ret = scanApi.SollaVanGetOcrMicr(OCRMICR, OCRMICRCONF);

            // Output the data from the scanner to the log screen
            log.info("OCR MICR: " + OCRMICR[0]);
            log.info("OCR Conf: " + OCRMICRCONF[0]);
            log.info("MICR = " + asMICR[0]);
            log.info("FinalImageQuality = " + aiFinalImageQuality[0]);
            log.info("FinalContrast = " + aiFinalContrast[0]);

            // Arrays.toString adds brackets, e.g. {"T123"} gives "[T123]"; the replaceAll below
            // strips every '[' and ']' and yields "T123".
            String micr = Arrays.toString(asMICR);

            for (int i = 0; i < 32; i++) {
                log.info("DocStatus = " + aiDocStatus[i]);
            }

            // Trims each buffer to its reported length; a zero length gives an empty array, which
            // encodes as "".
            byte[] abFrontJPEG = Arrays.copyOf(abFrontJPEGImageBuffer, aiFrontJPEGImageLength[0]);
            byte[] abBackJPEG = Arrays.copyOf(abBackJPEGImageBuffer, aiBackJPEGImageLength[0]);

            Base64.Encoder encoder = Base64.getEncoder();

            response = new CheckReaderResponse(micr.replaceAll("]|\\[", ""),
                    encoder.encodeToString(abFrontJPEG), encoder.encodeToString(abBackJPEG)
                    , "jpeg");
        }
        return ret;
    }
}
