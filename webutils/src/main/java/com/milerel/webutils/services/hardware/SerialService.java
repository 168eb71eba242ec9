package com.milerel.webutils.services.hardware;

import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.request.SerialServiceRequest;
import com.milerel.webutils.response.GenericErrorResponse;
import com.milerel.webutils.response.GenericSuccessResponse;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.response.ServiceResponse;
import com.milerel.webutils.services.hardware.serial.SerialDevicePort;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import jssc.SerialPortException;

/**
 * Contains api to access and configure serial ports.
 */
public final class SerialService implements DeviceService<SerialServiceRequest> {

    private static SerialService instance = null;

    private final HashMap<String, SerialDevicePort> portList = new HashMap<>();

    private final ReentrantLock lock = new ReentrantLock();//to make this class thread safe

    private static final Logger LOG = Logger.getLogger(SerialService.class.getName());

    private static final String READ = "read";
    private static final String CONFIGURE = "configure";
    private static final String WRITE = "write";

    /**
     * To get instance, Used for Singleton creation
     *
     * @return DeviceService instance
     */
    public static SerialService getInstance() {
        if (instance == null) {
            synchronized (SerialService.class) {
                if (instance == null) {
                    instance = new SerialService();
                }
            }
        }
        return instance;
    }

    /**
     * Private constructor, use {@link #getInstance()}.
     */
    private SerialService() {

    }

    /**
     * Method to read from, write to or configure the given port
     *
     * @param request SerialServiceRequest type; includes target action and payload of request
     *
     * @return ServiceResponse : returns response of the request
     */
    @Override
    public ServiceResponse handle(SerialServiceRequest request) {

        ServiceResponse response = new GenericSuccessResponse();
        lock.lock(); //Processing request
        try {
            try {
                switch (request.getTargetAction()) {
                    case READ:
                        if (portList.get(request.getPort()) == null) {
                            response = new GenericErrorResponse();
                        } else {
                            response = portList.get(request.getPort()).readString();
                        }
                        break;
                    case CONFIGURE:
                        configure(request);
                        portList.get(request.getPort()).openPort();
                        break;
                    case WRITE:
                        portList.get(request.getPort()).writeString(request.getPayload());
                        break;
                    default:
                        response = new GenericErrorResponse();
                        break;
                }
            } catch (NullPointerException ex) {
                // a missing port is reported as a communication failure
                LOG.severe(ex.getMessage());
                throw new SerialPortException(request.getPort(), "handle", "Failed to communicate with device");
            }
        } catch (SerialPortException ex) {
            LOG.severe(ex.getMessage());
            response = new GenericErrorResponse(ex);
        } finally {
            lock.unlock();
        }
        response.setPeer(request.getPeer());
        return response;

    }

    /**
     * Method to get the given port, configuring it first if it does not exist yet
     *
     * @param request SerialServiceRequest type; includes target action and payload of request
     *
     * @return SerialDevicePort :returns existing port or configured port to read and write on that port
     * @throws SerialPortException
     */
    public SerialDevicePort getPort(SerialServiceRequest request) throws SerialPortException {
        lock.lock();
        try {
            if (portList.get(request.getPort()) == null) {
                configure(request);
            }
            return portList.get(request.getPort());

        } finally {
            lock.unlock();
        }
    }

    /**
     * To create a port or reconfigure an existing one with parameters given in the request
     *
     * @param request SerialServiceRequest type; includes target action and payload of request
     *
     * @throws SerialPortException
     */
    @Override
    public void configure(SerialServiceRequest request) throws SerialPortException {
        if (portList.containsKey(request.getPort())) {
            portList.get(request.getPort()).configure(request);
        } else {
            SerialDevicePort port = new SerialDevicePort(request);
            portList.put(request.getPort(), port);
        }
    }

    /**
     * A template function to process jrpc requests
     *
     * @param request
     *
     * @return JRPC Response
     */
    @Override
    public JRPCResponse< ServiceResponse> processJrpc(JRPCRequest< SerialServiceRequest> request) {
        return request.responseBuilder(ServiceResponse.class).result(SerialService.getInstance().handle(request.getParams())).build();
    }
}
