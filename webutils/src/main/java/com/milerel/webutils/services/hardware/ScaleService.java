/*
 * Keeps a single active Scale behind a lazily created singleton and routes each scale request to
 * it. handle holds a lock for the whole request. CONFIGURE closes any previous scale's port,
 * builds the driver picked by the request's scale id and then saves a ScaleConfiguration in the
 * settings. Begin and stop read go to the current scale, and the config action returns what the
 * settings hold. Failures come back as GenericErrorResponse objects that carry the request's peer.
 */
package com.milerel.webutils.services.hardware;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.request.ScaleServiceRequest;
import com.milerel.webutils.response.GenericErrorResponse;
import com.milerel.webutils.response.GenericSuccessResponse;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.response.ScaleConfiguration;
import com.milerel.webutils.response.ServiceResponse;
import com.milerel.webutils.services.hardware.scale.MettlerToledoID7Base2000Scale;
import com.milerel.webutils.services.hardware.scale.MettlerToledoST;
import com.milerel.webutils.services.hardware.scale.MettlerToledoSTGS;
import com.milerel.webutils.services.hardware.scale.Scale;
import com.milerel.webutils.services.hardware.scale.ScaleException;
import com.milerel.webutils.services.hardware.scale.ScaleImpl;
import com.milerel.webutils.services.hardware.scale.ShekelScale;
import com.milerel.webutils.services.hardware.scale.TaqaddomScale;
import com.milerel.webutils.services.hardware.scale.TaqqadomSKYT30;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * This is a Singleton.
 * it is used to get weight from a number of supported scales.Each
 * of its implementations adds a constant to the list below.
 * <br>
 * <ul>
 * <li>{@link #NONE}</li>
 * <li>{@link #DUMMY}</li>
 * <li>{@link #TAQADDOM_SCALE}</li>
 * <li>{@link #SHEKEL_SCALE}</li>
 * <li>{@link #TAQQADOM_SKY_T30}</li>
 * <li>{@link #METTLER_TOLEDO_ID_7_BASE_2000_SCALE}</li>
 * <li>{@link #METTLER_TOLEDO_ST}</li>
 * <li>{@link #METTLER_TOLEDO_STGS}</li>
 * </ul>
 *
 * Use by first obtaining its instance
 * <code>ScaleService scaleService = ScaleService.getInstance()</code>
 * then calling the desired methods
 *
 * <code>ServiceResponse response = scaleService.handle(params);</code>
 * where <em>params</em> is a {@link ScaleServiceRequest}.
 * NOTE:<code>response</code> could be of error type , so check
 * the returned {@link ServiceResponse} for errors.
 * 
 */
public final class ScaleService implements DeviceService<ScaleServiceRequest> {

    /**
     * Service instance.
     */
    private static ScaleService instance = null;
    /**
     * Scale locker,Guaranties only one scale operation per time.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * instance scale.
     */
    private Scale scale;
    /**
     * Class Logger.no need to initialise it.
     */
    private static final Logger LOG =
            Logger.getLogger(ScaleService.class.getName());
    /**
     * cmd flags.
     */
    private static final String CONFIGURE = "configure";
    /**
     * Action names matched against request.getTargetAction() in handle; any other value yields a
     * plain GenericErrorResponse.
     */
    private static final String BEGIN_READ = "beginRead";
    private static final String STOP_READ = "stopRead";
    private static final String GET_SCALE_CONFIG = "getScaleConfig";
    /**
     * config flags.
     */
    private static final int NONE = -1;
    /**
     * Scale ids matched against request.getScaleId() in configure, e.g. 3 builds a
     * MettlerToledoID7Base2000Scale; ids outside -1..6 make configure throw COULD_NOT_CONFIGURE.
     */
    private static final int DUMMY = 0;
    private static final int TAQADDOM_SCALE = 1;
    private static final int SHEKEL_SCALE = 2;
    private static final int METTLER_TOLEDO_ID_7_BASE_2000_SCALE = 3;
    private static final int TAQQADOM_SKY_T30 = 4;
    private static final int METTLER_TOLEDO_ST = 5;
    private static final int METTLER_TOLEDO_STGS = 6;

    /**
     * Only instantiated in a synchronized block.
     */
    private ScaleService() {
    }

    /**
     * Service getInstance.
     *
     * @return instance of scale service
     */
    public static ScaleService getInstance() {
        if (instance == null) {
            // The second null check inside the class lock means two threads that both passed the
            // first check still create only one service.
            synchronized (ScaleService.class) {
                if (instance == null) {
                    instance = new ScaleService();
                }
            }
        }
        return instance;
    }

    @Override
    public ServiceResponse handle(final ScaleServiceRequest request) {
        ServiceResponse response = new GenericSuccessResponse();
        // Every action, including reads, runs under this lock, so one request waits for any other
        // request that is in progress.
        lock.lock();
        try {
            try {
                switch (request.getTargetAction()) {
                    case CONFIGURE: {//Set Scale Configuration  
                        LOG.info("Configuring scale");
                        configure(request);
                        // Runs only after configure returns, so a request that configure rejects
                        // leaves the stored settings as they were.
                        SettingsPersistence.getInstance().getSettings().setScaleService(new ScaleConfiguration(request));
                        LOG.info("Scale configuration was successful");
                        break;
                    }
                    case BEGIN_READ://Read Weight 
                    {
                        LOG.info("Attempting to start reading scale");
                        // Fails through getScale with a 409 WebApplicationException when no scale
                        // is set; handle does not catch that type, so it leaves handle after the
                        // finally block unlocks.
                        getScale().beginRead(request);
                        LOG.info("Started reading scale");
                        break;
                    }
                    case STOP_READ://Cancel Read Weight 
                    {
                        LOG.info("Attempting to stop reading scale");
                        getScale().stopRead();
                        LOG.info("Stopped reading scale");
                        break;
                    }
                    case GET_SCALE_CONFIG://Get Scale Configuration  
                    {
                        LOG.info("Attempting to get scale configuration");
                        // Answers from the stored settings, not from the live scale object.
                        response = SettingsPersistence.getInstance().getSettings().getScaleService();
                        LOG.info("Got scale configuration");
                        break;
                    }
                    default:
                        // An unknown action is not an exception; it just replaces the success
                        // response.
                        response = new GenericErrorResponse();
                }
            } catch (NullPointerException ex) {
                LOG.severe(ex.getMessage());
                // A null target action makes the String switch throw NullPointerException, and
                // that case and any other null dereference here are reported as
                // COULD_NOT_COMMUNICATE_WITH_DEVICE.
                throw new ScaleException(
                        ScaleException.ScaleExceptionCode.COULD_NOT_COMMUNICATE_WITH_DEVICE);
            }
        } catch (ScaleException ex) {
            LOG.severe(ex.getMessage());
            response = new GenericErrorResponse(ex);

        } finally {
            // Unlocking in finally releases the lock on every path, including exceptions that are
            // not caught here.
            lock.unlock();
            // Also runs when an exception propagates, so the peer is set on whatever response was
            // last assigned.
            response.setPeer(request.getPeer());
        }
        return response;
    }

    /**
     * gets the instance of {@link Scale}.
     *
     * @return scale object.
     */
    public Scale getScale() {

        // Null both before the first configure and after configuring with id -1.
        if (scale == null) {
            throw new WebApplicationException("No scale defined", 409);

        }
        return scale;
    }

    @Override
    public void configure(final ScaleServiceRequest request) throws
            ScaleException {

        // The old port is closed before the switch, even when the new id is -1 or is rejected,
        // which frees the port before a new driver opens it.
        if (scale != null) {
            scale.closePort();
        }

        switch (request.getScaleId()) {
            case NONE:
                // With no scale, later begin or stop reads get the 409 from getScale, while the
                // config action still answers.
                scale = null;
                break;
            case DUMMY:
                scale = new ScaleImpl(request);
                break;
            case TAQADDOM_SCALE: {
                scale = new TaqaddomScale(request);
                break;
            }
            case SHEKEL_SCALE: {
                scale = new ShekelScale(request);
                break;
            }
            case METTLER_TOLEDO_ID_7_BASE_2000_SCALE: {
                scale = new MettlerToledoID7Base2000Scale(request);
                break;
            }
            case TAQQADOM_SKY_T30: {
                scale = new TaqqadomSKYT30(request);
                break;
            }
            case METTLER_TOLEDO_ST: {
                scale = new MettlerToledoST(request);
                break;
            }
            case METTLER_TOLEDO_STGS: {
                scale = new MettlerToledoSTGS(request);
                break;
            }
            default:
                throw new ScaleException(
                        ScaleException.ScaleExceptionCode.COULD_NOT_CONFIGURE);
        }
    }

    @Override
    public JRPCResponse<ServiceResponse> processJrpc(final JRPCRequest<ScaleServiceRequest> request) {
        // Goes through getInstance, so JSON-RPC calls share the same lock and scale as direct
        // handle calls.
        return request.responseBuilder(ServiceResponse.class)
                .result(
                        getInstance().handle(request.getParams())).build();
    }

}
