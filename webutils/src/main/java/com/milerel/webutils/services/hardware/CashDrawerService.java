/*
 * Runs cash drawer requests one at a time under the instance's lock. handle picks the action from
 * the request: pop goes through getDrawer to the current drawer, configure replaces that drawer
 * and then saves the request as settings, and getDrawerConfig returns the saved settings.
 * configure maps the request's drawerId to a drawer class and keeps the chosen object in the
 * drawer field, which every later pop uses. A pop before any successful configure fails, because
 * the field starts out null.
 */
package com.milerel.webutils.services.hardware;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.request.CashDrawerServiceRequest;
import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.response.CashDrawerConfiguration;
import com.milerel.webutils.response.GenericErrorResponse;
import com.milerel.webutils.response.GenericSuccessResponse;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.response.ServiceResponse;
import com.milerel.webutils.services.hardware.cashdrawer.CashDrawer;
import com.milerel.webutils.services.hardware.cashdrawer.CashDrawerException;
import com.milerel.webutils.services.hardware.cashdrawer.CashDrawerImpl;
import com.milerel.webutils.services.hardware.cashdrawer.CitizenCashDrawer;
import com.milerel.webutils.services.hardware.cashdrawer.EpsonCashDrawer;
import com.milerel.webutils.services.hardware.cashdrawer.GPrinterCashDrawer;
import com.milerel.webutils.services.hardware.cashdrawer.IBMCashDrawer;
import com.milerel.webutils.services.hardware.cashdrawer.SerialCashDrawer;

import java.net.HttpURLConnection;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * Singleton holding the current cash drawer; requests run one at a time behind one lock.
 */
public final class CashDrawerService implements DeviceService<CashDrawerServiceRequest> {
    private static final Logger LOG = Logger.getLogger(CashDrawerService.class.getName());
    private static CashDrawerService instance = null;
    /**
     * Null until configure picks a drawer, and null again after an id of NONE. Only configure
     * writes it and only getDrawer reads it, both while handle holds the lock.
     */
    private CashDrawer drawer;
    private final ReentrantLock lock = new ReentrantLock();
    
    /**
     * Values of the request's drawerId. NONE removes the drawer and DUMMY selects CashDrawerImpl.
     */
    private static final int NONE = -1;
    private static final int DUMMY = 0;
    private static final int SERIAL_DRAWER = 1;
    private static final int EPSON_DRAWER = 2;
    private static final int CITIZEN_DRAWER = 3;
    private static final int IBM_DRAWER = 4;
    private static final int GPRINTER_DRAWER = 5;
    
    private static final String POP = "pop";
    private static final String CONFIGURE = "configure";
    private static final String GET_DRAWER_CONFIG = "getDrawerConfig";


    /**
     * Once the instance exists, this returns it without locking. Otherwise the second null check
     * under the class monitor keeps a thread that waited from replacing an instance another thread
     * just built.
     */
    public static CashDrawerService getInstance() {
        if (instance != null) return instance;

        synchronized (CashDrawerService.class) {
            if (instance == null)
                instance = new CashDrawerService();
            return instance;
        }
    }

    private CashDrawerService() {
    }

    @Override
    public ServiceResponse handle(CashDrawerServiceRequest request) {

        ServiceResponse response = new GenericSuccessResponse();
        // The lock is taken outside the try, so the finally below unlocks only a lock this thread
        // holds.
        lock.lock();
        try {
            switch (request.getTargetAction()) {
                case POP:
                    LOG.info("Attempting to pop drawer");
                    // getDrawer's WebApplicationException is not caught by the catch below. It
                    // leaves handle unchanged after finally releases the lock, so the caller gets
                    // the 409 rather than an error response.
                    getDrawer().popDrawer();
                    LOG.info("Drawer popped sucessfully");
                    break;

                case CONFIGURE:
                    LOG.info("Attempting to configue drawer");
                    // configure runs first, so settings are saved only after the drawer was
                    // accepted.
                    configure(request);
                    SettingsPersistence.getInstance().getSettings()
                            .setCashDrawerService(new CashDrawerConfiguration(request));
                    LOG.info("Successfully configured drawer");
                    break;

                case GET_DRAWER_CONFIG:
                    LOG.info("Attempting to get drawer config");
                    response = SettingsPersistence.getInstance().getSettings().getCashDrawerService();
                    LOG.info("Got cash drawer config");
                    break;

                // An unknown action yields an error response with no cause.
                default:
                    response = new GenericErrorResponse();
            }
        } catch (CashDrawerException | NullPointerException ex){
            LOG.severe(ex.getMessage());
            response = new GenericErrorResponse(ex);
        }finally
        {
            lock.unlock();
        }

        return response;
    }

    @Override
    public JRPCResponse<ServiceResponse> processJrpc(JRPCRequest<CashDrawerServiceRequest> request) {
        return request.responseBuilder(ServiceResponse.class)
                .result(CashDrawerService.getInstance().handle(request.getParams())).build();
    }

    /**
     * Throws WebApplicationException with HTTP 409 when no drawer was configured or the last id
     * was NONE.
     */
    public CashDrawer getDrawer() {
        if (drawer == null)
            throw new WebApplicationException("No cash drawer defined", HttpURLConnection.HTTP_CONFLICT);
        return drawer;
    }

    @Override
    public void configure(CashDrawerServiceRequest request) throws CashDrawerException {
        // A null drawerId throws NullPointerException on unboxing. An unknown id throws
        // CONFIGURE_FAILED before any assignment, so the current drawer is kept.
        switch (request.getDrawerId()) {
            case NONE:
                // A later pop then gets the 409 from getDrawer.
                drawer = null;
                break;

            case DUMMY:
                // Each case assigns only after its constructor returns. If construction throws,
                // for example with a CashDrawerException, the previous drawer stays and handle
                // skips saving settings.
                drawer = new CashDrawerImpl(request);
                break;

            case SERIAL_DRAWER:
                drawer = new SerialCashDrawer(request);
                break;

            case EPSON_DRAWER:
                drawer = new EpsonCashDrawer(request);
                break;

            case CITIZEN_DRAWER:
                drawer = new CitizenCashDrawer(request);
                break;

            case IBM_DRAWER:
                drawer = new IBMCashDrawer(request);
                break;

            case GPRINTER_DRAWER:
                drawer = new GPrinterCashDrawer(request);
                break;

            default:
                // For example, drawerId 6 lands here: handle returns an error response carrying
                // CONFIGURE_FAILED, and both the drawer and the saved settings are unchanged.
                throw new CashDrawerException(CashDrawerException.CashDrawerExceptionCode.CONFIGURE_FAILED);
        }
    }
}
