/*
 * Keeps one check reader device and serves read, configure and get-configuration requests through
 * handle, which runs each under a lock. configure disposes the current reader and builds a new one
 * chosen by the numeric reader id; handle saves the request as the check reader settings only
 * after that succeeds. Reads go through getReader, which refuses when no reader is set. Any
 * exception inside an action is reported as a single communication-failure error response, and
 * processJrpc wraps handle for JSON-RPC callers.
 */
package com.milerel.webutils.services.hardware;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.request.CheckReaderServiceRequest;
import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.response.CheckReaderConfiguration;
import com.milerel.webutils.response.GenericErrorResponse;
import com.milerel.webutils.response.GenericSuccessResponse;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.response.ServiceResponse;
import com.milerel.webutils.services.hardware.checkreader.CheckReader;
import com.milerel.webutils.services.hardware.checkreader.CheckReaderException;
import com.milerel.webutils.services.hardware.checkreader.DummyCheckReaderImpl;
import com.milerel.webutils.services.hardware.checkreader.ExcellaReader;
import com.milerel.webutils.services.hardware.checkreader.ExcellaSTXReader;
import com.milerel.webutils.services.hardware.checkreader.HantleReader;
import com.milerel.webutils.services.hardware.checkreader.LS150Reader;
import com.milerel.webutils.services.hardware.checkreader.OrionReader;
import com.milerel.webutils.services.hardware.checkreader.SerialReader;
import com.milerel.webutils.services.hardware.checkreader.TS240Reader;
import com.milerel.webutils.services.hardware.checkreader.panini.PaniniWrapper;

import java.net.HttpURLConnection;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public final class CheckReaderService implements DeviceService<CheckReaderServiceRequest> {

    private static CheckReaderService instance = null;

    /**
     * The active device: null until configure succeeds with an id other than NONE, and null again
     * after any configure call that fails or selects NONE.
     */
    private CheckReader reader;

    /**
     * Held across each handle action, so a read can't run while configure disposes or replaces the
     * reader.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private static final Logger LOG = Logger.getLogger(CheckReaderService.class.getName());

    /**
     * Reader ids carried in the request's readerId; configure maps each one to a reader class and
     * rejects any other number.
     */
    private static final int NONE = -1;
    private static final int DUMMY = 0;
    private static final int EXCELLA_READER = 1;
    private static final int HANTLE_READER = 2;
    private static final int SERIAL_READER = 3;
    private static final int EXCELLA_STX_READER = 4;
    private static final int ORION_READER = 5;
    private static final int LS_150_READER = 6;
    private static final int PANINI_VISION_X = 7;
    private static final int TS240_READER = 8;

    private static final String READ = "read";
    private static final String CONFIGURE = "configure";
    private static final String GET_CHECK_READER_CONFIG = "getCheckReaderConfig";

    private CheckReaderService() {
    }

    public static CheckReaderService getInstance() {
        // Once set, the instance is returned without synchronizing; the second check inside the
        // block keeps two first callers from creating two instances.
        if (instance != null) return instance;

        synchronized (CheckReaderService.class) {
            if (instance == null)
                instance = new CheckReaderService();

            return instance;
        }
    }

    @Override
    public ServiceResponse handle(CheckReaderServiceRequest request) {
        ServiceResponse response = new GenericSuccessResponse();
        lock.lock();
        try {
            // The inner catch turns every exception into FAILED_TO_COMMUNICATE_WITH_DEVICE. That
            // includes the FAILED_TO_CONFIGURE thrown by configure and the WebApplicationException
            // from getReader, so an unknown reader id or a missing reader yields the same error
            // code as a device fault.
            try {
                switch (request.getTargetAction()) {
                    case READ:
                        LOG.info("reading check");
                        getReader().read(request);
                        LOG.info("done reading check");
                        break;

                    case CONFIGURE:
                        LOG.info("configuring check reader");
                        configure(request);
                        // Reached only when configure returns normally, so a failed configure
                        // leaves the previous saved settings in place even though the old reader
                        // has already been disposed.
                        SettingsPersistence.getInstance().getSettings()
                                .setCheckReaderService(new CheckReaderConfiguration(request));
                        LOG.info("check reader successfully configured");
                        break;

                    case GET_CHECK_READER_CONFIG:
                        LOG.info("Attempting to get check reader config");
                        // Returns the saved settings object itself as the response, and the peer
                        // is set on it below like on any other response.
                        response = SettingsPersistence.getInstance().getSettings().getCheckReaderService();
                        LOG.info("Got check reader config");
                        break;

                    default:
                        // An unknown action gets an error response built without an exception.
                        response = new GenericErrorResponse();
                }

            }catch(Exception ex)
            {
                LOG.severe(ex.getMessage());
                throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_COMMUNICATE_WITH_DEVICE);
            }
        }catch(CheckReaderException ex)
        {
            LOG.severe(ex.getMessage());
            response = new GenericErrorResponse(ex);
        }finally{
            lock.unlock();
        }

        response.setPeer(request.getPeer());

        return response;
    }

    @Override
    public JRPCResponse<ServiceResponse> processJrpc(JRPCRequest<CheckReaderServiceRequest> request) {
        return request.responseBuilder(ServiceResponse.class)
                .result(CheckReaderService.getInstance().handle(request.getParams())).build();
    }

    public CheckReader getReader() {
        // Refuses with HTTP 409 Conflict when no reader is configured; inside handle this is
        // caught and reported like any device failure.
        if (reader == null)
            throw new WebApplicationException("No check reader defined", HttpURLConnection.HTTP_CONFLICT);

        return reader;
    }

    @Override
    public void configure(CheckReaderServiceRequest request) throws CheckReaderException {
        Integer readerId = request.getReaderId();

        // Every call disposes the current reader before the new id is examined, whatever the id
        // turns out to be; an unknown id or a failing reader leaves no reader to read with.
        if (reader != null) {
            reader.dispose();
            reader = null;
        }

        // The switch unboxes readerId, so a null id throws NullPointerException after the current
        // reader has already been disposed.
        switch (readerId) {
            case NONE:
                reader = null;
                break;
            case DUMMY:
                reader = new DummyCheckReaderImpl(request);
                break;

            case EXCELLA_READER:
                reader = new ExcellaReader(request);
                break;

            case HANTLE_READER:
                reader = new HantleReader(request);
                break;

            case SERIAL_READER:
                reader = new SerialReader(request);
                break;

            case EXCELLA_STX_READER:
                reader = new ExcellaSTXReader(request);
                break;

            case ORION_READER:
                reader = new OrionReader(request);
                break;

            case LS_150_READER:
                reader = new LS150Reader(request);
                break;

            case PANINI_VISION_X:
                reader = new PaniniWrapper(request);
                break;

            case TS240_READER:
                reader = new TS240Reader(request);
                break;

            default:
                // For example, readerId 9 or -2 ends here.
                throw new CheckReaderException(CheckReaderException.CheckReaderExceptionCode.FAILED_TO_CONFIGURE);
        }
    }
}
