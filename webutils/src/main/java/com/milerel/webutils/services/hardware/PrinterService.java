package com.milerel.webutils.services.hardware;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.request.PrinterServiceRequest;
import com.milerel.webutils.response.GenericErrorResponse;
import com.milerel.webutils.response.GenericSuccessResponse;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.response.PrinterConfiguration;
import com.milerel.webutils.response.PrinterListResponse;
import com.milerel.webutils.response.ServiceResponse;
import com.milerel.webutils.services.hardware.printer.FilePrinter;
import com.milerel.webutils.services.hardware.printer.HTMLFilePrinterStrategy;
import com.milerel.webutils.services.hardware.printer.HTMLPrinterDevice;
import com.milerel.webutils.services.hardware.printer.JsonFilePrinterStrategy;
import com.milerel.webutils.services.hardware.printer.PDFFilePrinterStrategy;
import com.milerel.webutils.services.hardware.printer.PDFPrinterDevice;
import com.milerel.webutils.services.hardware.printer.PrinterDevice;
import com.milerel.webutils.services.hardware.printer.PrinterDeviceBaseImpl;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.print.PrintService;
import javax.ws.rs.WebApplicationException;

/**
 * This is a Singleton.
 * it is used to print and get prop info about printers.
 * it <strong>must</strong> be used because most of its methods are blocking ,
 * so calling them directly would prevent other Threads from executing.
 * cmd actions this service serves are :
 * <ol>
 * <li>{@link #GET_PRINTERS_LIST}</li>
 * <li>{@link #PRINT_HTML}</li>
 * <li>{@link #PRINT_PDF}</li>
 * <li>{@link #GET_PRINTER_PROPS}</li>
 * <li>{@link #SET_LOGO}</li>
 * </ol>
 * this is accomplished by implementing
 * {@link DeviceService} for {@link PrinterServiceRequest}.
 *
 * Use by first obtaining its instance
 * <code>PrinterService printService = PrinterService.getInstance()</code>
 * then calling the desired methods
 *
 * <code>ServiceResponse response = printService.handle(req);</code>
 * where <em>req</em> is a {@link PrinterServiceRequest}.
 * NOTE:: <code>response</code> could be of error type , so check
 * the returned {@link ServiceResponse} for errors. <br>
 * <br>
 * Only one print job is executed at a time.<br>
 * special value for printer name ({@link #ASK}) is used in desktop impl to return printer
 * list , it would be better to use <code>getPrinterList<code> since it would be more
 * explicit
 * 
 */
public final class PrinterService implements DeviceService<PrinterServiceRequest> {

    /**
     * Instance of this service.
     * This class is a Singleton.
     */
    private static PrinterService instance = null;
    /**
     * Print locker.
     * Guaranties only one print job operation per time.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Class Logger.
     * no need to initialise it.
     */
    private static final Logger LOG =
            Logger.getLogger(PrinterService.class.getName());
    /**
     * cmd flags.
     */
    private static final String GET_PRINTERS_LIST = "getPrintersList";
    /**
     * Pseudo printer name. It is always appended to the printer list, and when it is requested it
     * is served by a FilePrinter instead of a system print service.
     */
    private static final String FILE_PRINTER = "File Printer";
    private static final String PRINT_PDF = "printPdf";
    private static final String PRINT_HTML = "printHtml";
    private static final String GET_PRINTER_PROPS = "getPrinterProps";
    private static final String SET_LOGO = "setLogo";
    /**
     * Relative path, so it resolves against the process working directory. setLogo writes here and
     * getLogoURL points here.
     */
    private static final String LOGO_FILE = "pos_logo.png";
    private static final String PNG = "png";
    /**
     * used as a printer name in desktop impl to return a printer list.
     */
    private static final String ASK = "ASK";

    /**
     *
     * @return URL where the logo is found
     *
     */
    public static CharSequence getLogoURL() {
        // The file need not exist, because a file: URL is built either way. Null is returned only
        // if URL conversion fails.
        File file = new File(LOGO_FILE);
        try {
            return file.toURI().toURL().toString();
        } catch (MalformedURLException ex) {
            LOG.info(ex.getMessage());
            return null;
        }
    }

    /**
     * Registers a new printer configuration in the settings.
     */
    private PrinterService() {
        // Every construction replaces the printer entry in the shared settings with a fresh
        // PrinterConfiguration.
        SettingsPersistence.getInstance().getSettings().setPrinterService(new PrinterConfiguration());
    }

    /**
     *
     * @return returns the instance of the service.
     */
    public static synchronized PrinterService getInstance() {
        if (instance == null) {
            instance = new PrinterService();
        }

        return instance;
    }

    /**
     * Handles the passed command.
     * Exceptions are wrapped in {@link GenericErrorResponse}.
     * @param request
     * @return the wrapped {@link ServiceResponse} ,
     * could be an Error.
     *
     */
    @Override
    public ServiceResponse handle(final PrinterServiceRequest request) {
        ServiceResponse response = new GenericSuccessResponse();
        /* lock before any print opertaion is done*/
        lock.lock();
        // The lock is held for every action, list queries included, so requests run one at a time.
        // The finally block releases it even when an action throws.
        try {
            // A null action makes this switch throw NullPointerException, which the outer catch
            // turns into the generic error.
            switch (request.getTargetAction()) {
                case GET_PRINTERS_LIST://identification of all Printers
                    LOG.info("Getting printers list");
                    response = getPrintersList();
                    LOG.info("Got printers list");
                    break;
                case GET_PRINTER_PROPS://Reading properties of a Printer
                    LOG.log(Level.INFO,
                            "Getting properties of printer : {0}",
                            request.getPrinterName());
                    response = getPrinterDevice(request).getProps();
                    LOG.info("Got printer properties");
                    break;
                case PRINT_HTML://Run Print HTML 
                case PRINT_PDF://Run Print PDF 
                    try {
                        // A null printer name fails here and ends in the generic error. ASK
                        // answers a print request with the printer list and prints nothing.
                        if (request.getPrinterName().equals(ASK)) {
                            response = getPrintersList();
                            LOG.info("I was asked for printers");
                        } else {
                            PrinterDevice device = getPrinterDevice(request);
                            LOG.log(Level.INFO,
                                    "PrintService {0} using : {1}",
                                    new Object[]{device.getClass().getName(), request.getPrinterName()});
                            device.print(request);
                            LOG.info("Printing was a successful");
                        }
                    } catch (PrinterException ex) {
                        LOG.info("Failed to print");
                        LOG.severe(ex.getMessage());
                        response = new GenericErrorResponse(ex);
                    }
                    break;
                case SET_LOGO:// Set POS Logo to be printed
                    try {
                        LOG.info("Setting Pos logo");
                        setLogo(request);
                        response = new GenericSuccessResponse();
                    } catch (IOException ex) {
                        LOG.severe("Failed to Set logo");
                        LOG.severe(ex.getMessage());
                        response = new GenericErrorResponse(ex);
                    }
                    break;
                default:
                    // Caught by the outer handler, so callers get a GenericErrorResponse and never
                    // an HTTP 400.
                    throw new WebApplicationException(400);
            }
        } catch (Exception ex) {
            // The original message only reaches the log.
            LOG.severe(ex.getMessage());
            response = new GenericErrorResponse(new Exception("Failed to communicate with device"));
        } finally {
            lock.unlock();
        }
        // Runs after unlock, so the response carries the requesting peer whatever the outcome.
        response.setPeer(request.getPeer());
        return response;
    }

    @Override
    public JRPCResponse<ServiceResponse> processJrpc(final JRPCRequest<PrinterServiceRequest> request) {
        return request.responseBuilder(ServiceResponse.class)
                .result(
                        getInstance().handle(request.getParams())).build();
    }

    /**
     *
     * @return the device list with printer name as mapping.
     */
    private HashMap<String, PrintService> queryDevices() {
        LOG.info("Quering print services");
        // Queried on every call, so printers added or removed since the last call are reflected.
        PrintService[] printServices = PrinterJob.lookupPrintServices();
        HashMap<String, PrintService> foundPrinters = new HashMap<>();
        for (final PrintService printer : printServices) {
            // Printers sharing a name collapse to the last one returned.
            foundPrinters.put(printer.getName(), printer);
        }
        LOG.log(Level.INFO, "Found {0} printers", foundPrinters.size());
        return foundPrinters;
    }

    /**
     * This method returns a PrinterListResponse for all
     * available printers.
     */
    private PrinterListResponse getPrintersList() {
        ArrayList<String> printerNames = new ArrayList<String>();
        // HashMap key order is unspecified. Only the file printer's last position is fixed.
        printerNames.addAll(queryDevices().keySet());
        LOG.info("Adding Dummy printer");
        printerNames.add(FILE_PRINTER);
        LOG.info("Added Dummy printer");
        return new PrinterListResponse(printerNames);
    }

    private void setLogo(PrinterServiceRequest request) throws IOException {
        // The MIME decoder accepts line-wrapped input. Malformed Base64 throws
        // IllegalArgumentException, which is not an IOException and so ends in the generic error.
        byte[] decodedImage = Base64.getMimeDecoder().decode(request.getLogo());
        // Null when no ImageIO reader recognises the bytes. The file is then left untouched and
        // the action reports the failure.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(decodedImage));
        if (img != null) {
            File imgFile = new File(LOGO_FILE);
            // Re-encodes any readable format as PNG and replaces the previous logo file.
            ImageIO.write(img, PNG, imgFile);
        } else {
            LOG.info("setLogo, image == null");
            throw new IOException("Logo image format is not readable");
        }
    }

    /**
     * this is a convinient method to get a printer by name.
     *
     * @param name printer name
     * @return implementation of printer that matches the request
     */
    public PrinterDevice getPrinterDevice(final String name) {
        // GET_PRINTER_PROPS selects the default branch: a JSON FilePrinter for the file printer,
        // otherwise PrinterDeviceBaseImpl.
        PrinterServiceRequest req = new PrinterServiceRequest();
        req.setPrinterName(name);
        req.setTargetAction(GET_PRINTER_PROPS);
        return getPrinterDevice(req);
    }

    /**
     *
     * @param request specific request
     * @return implementation of printer that matches the request
     */
    public PrinterDevice getPrinterDevice(final PrinterServiceRequest request) {
        PrinterDevice printer;
        if (request.getPrinterName().equals(FILE_PRINTER)) {
            switch (request.getTargetAction()) {
                case PRINT_HTML: {
                    printer = new FilePrinter(new HTMLFilePrinterStrategy());
                    break;
                }
                case PRINT_PDF: {
                    printer = new FilePrinter(new PDFFilePrinterStrategy());
                    break;
                }
                // Also reached for GET_PRINTER_PROPS, so property queries on the file printer log
                // at SEVERE.
                default:
                    LOG.log(Level.SEVERE,
                            "Action {0} is Invalid , printing request to JSON file",
                            request.getTargetAction());
                    printer = new FilePrinter(new JsonFilePrinterStrategy());
                    break;
            }
        } else {
            switch (request.getTargetAction()) {
                case PRINT_HTML: {
                    // If no print service has this name, the map lookup gives null and null is set
                    // as the print service.
                    printer = new HTMLPrinterDevice();
                    ((HTMLPrinterDevice) printer).setPrintService(queryDevices().
                            get(request.getPrinterName()));
                    break;
                }
                case PRINT_PDF: {
                    printer = new PDFPrinterDevice();
                    ((PDFPrinterDevice) printer).setPrintService(queryDevices().
                            get(request.getPrinterName()));
                    break;
                }
                default:
                    printer = new PrinterDeviceBaseImpl();
                    ((PrinterDeviceBaseImpl) printer).setPrintService(queryDevices().
                            get(request.getPrinterName()));
                    break;
            }
        }
        return printer;
    }

    @Override
    public void configure(PrinterServiceRequest request) {
        // Printers need no configuration, so this does nothing.
    }
}
