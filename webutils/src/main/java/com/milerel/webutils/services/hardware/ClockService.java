/*
 * Serves time-clock requests under a lock. The configure action saves the clock's type, address
 * and credentials into settings, getConfiguration returns them, and query builds a clock client
 * from the saved settings and passes the request to it. Only the ZKTeco type is supported; other
 * types fail with CLOCK_NOT_FOUND, and any other failure is reported as a generic communication
 * error. The interface's configure method does nothing, because configuration happens inside
 * handle.
 */
package com.milerel.webutils.services.hardware;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.request.ClockServiceRequest;
import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.response.ClockConfiguration;
import com.milerel.webutils.response.GenericErrorResponse;
import com.milerel.webutils.response.GenericSuccessResponse;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.response.ServiceResponse;
import com.milerel.webutils.services.hardware.clock.ClockException;
import com.milerel.webutils.services.hardware.clock.IClock;
import com.milerel.webutils.services.hardware.clock.ZKTecoClock;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClockService implements DeviceService<ClockServiceRequest> {

    private static ClockService instance = null;
    private final ReentrantLock lock = new ReentrantLock();
    private static final Logger LOG = Logger.getLogger(ClockService.class.getName());

    private static final String CONFIGURE_CLOCK = "configure";
    private static final String GET_CONFIGURE_CLOCK = "getConfiguration";
    private static final String QUERY_CLOCK = "query";

    private ClockService() {
    }

    /**
     * The whole method is synchronized, so every call takes the class lock, not only the first
     * one.
     */
    public static synchronized ClockService getInstance() {
        if (instance == null) {
            instance = new ClockService();
        }

        return instance;
    }

    private ServiceResponse callClockService(ClockServiceRequest request) throws Exception {
        // The configuration is read from settings on every call, so a configure request takes
        // effect on the next query; with nothing saved, config.getType() throws and handle reports
        // a communication failure.
        ClockConfiguration config = SettingsPersistence.getInstance().getSettings().getClockConfiguration();
        LOG.log(Level.INFO, "clock type :" + config.getType());
        LOG.log(Level.INFO, "clock ip :" + config.getIp());
        LOG.log(Level.INFO, "Clock port " + config.getPort());
        LOG.log(Level.INFO, "Clock user " + config.getUserName());

        return getClockInstance(config).callClockService(config, request);

    }

    public IClock getClockInstance(ClockConfiguration configuration) throws ClockException {
        // Matches the type exactly and case-sensitively, and returns a new client on every call,
        // so nothing is cached between queries.
        if ("ZKTeco".equals(configuration.getType())) {
            return new ZKTecoClock();

        } else {
            throw new ClockException(configuration.getType(), ClockException.ClockExceptionCode.CLOCK_NOT_FOUND);
        }

    }

    @Override
    public ServiceResponse handle(ClockServiceRequest request) {
        ServiceResponse response = new GenericSuccessResponse();
        lock.lock();
        try {
            // An action matching no case leaves the success response in place.
            switch (request.getTargetAction()) {
                case CONFIGURE_CLOCK:
                    LOG.log(Level.INFO, "Attempting to configure Clock");
                    // The request's fields are saved directly here; the configure method below is
                    // not called for this action.
                    SettingsPersistence.getInstance().getSettings()
                            .setClockConfiguration(new ClockConfiguration(request.getType(), request.getIp(),
                                    request.getPort(), request.getUserName(), request.getPassword()));
                    LOG.info("Successfully configured Clock");

                    break;
                case QUERY_CLOCK:
                    LOG.log(Level.INFO, "Attempting to query Clock");
                    response = callClockService(request);
                    LOG.info("Successfully called query Clock");

                    break;
                case GET_CONFIGURE_CLOCK:
                    LOG.log(Level.INFO, "Attempting to get Clock Configuration");
                    response = SettingsPersistence.getInstance().getSettings().getClockConfiguration();
                    LOG.log(Level.INFO, "Successfully read Clock Configuration");

                    break;

            }
        } catch (ClockException ex) {
            // A ClockException such as CLOCK_NOT_FOUND is reported with its own message; any other
            // exception is replaced by a fixed message, so the underlying detail is not passed to
            // the caller.
            LOG.severe(ex.getMessage());
            response = new GenericErrorResponse(ex);
        } catch (Exception ex) {
            LOG.severe(ex.getMessage());
            response = new GenericErrorResponse(new Exception("Failed to communicate with device"));
        } finally {
            lock.unlock();
        }
        response.setPeer(request.getPeer());
        return response;
    }

    @Override
    public void configure(ClockServiceRequest request) throws ClockException {

    }

    @Override
    public JRPCResponse<ServiceResponse> processJrpc(JRPCRequest<ClockServiceRequest> request) {
        return request.responseBuilder(ServiceResponse.class).result(ClockService.getInstance().handle(request.getParams()))
                .build();
    }

}
