package com.milerel.webutils.services.hardware;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.request.ScannerServiceRequest;
import com.milerel.webutils.response.GenericErrorResponse;
import com.milerel.webutils.response.GenericSuccessResponse;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.response.ScannerListResponse;
import com.milerel.webutils.response.ScannerPropertiesResponse;
import com.milerel.webutils.response.ServiceResponse;
import com.milerel.webutils.services.hardware.scanning.DummyDeviceImpl;
import com.milerel.webutils.services.hardware.scanning.ScanException;
import com.milerel.webutils.services.hardware.scanning.ScannerDevice;
import com.milerel.webutils.services.hardware.scanning.TwainDeviceImpl;
import com.milerel.webutils.services.hardware.scanning.WiaDeviceImpl;

import eu.gnome.morena.Configuration;
import eu.gnome.morena.Device;
import eu.gnome.morena.DeviceListChangeListener;
import eu.gnome.morena.Manager;
import eu.gnome.morena.Scanner;
import eu.gnome.morena.wia.WIAScanner;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a Singleton scanner interface , currently implemented using Morena
 * <strong>must</strong> be used because most of its methods are blocking ,
 * so calling them directly would prevent other Threads from executing.
 * cmd actions this service serves are :
 * <ol>
 * <li>{@link #GET_SCANNER_CONFIG}</li>
 * <li>{@link #GET_ENABLED_SCANNERS_LIST}</li>
 * <li>{@link #GET_ALL_SCANNERS_LIST}</li>
 * <li>{@link #GET_SCANNER_PROPERTIES}</li>
 * <li>{@link #CONFIGURE_SCANNER}</li>
 * <li>{@link #SCAN}</li>
 * </ol>
 *
 * <br>
 * <br>
 * Only one request is handled at a time; scans run in their own Thread.
 * 
 */
public final class ScannerService implements DeviceService<ScannerServiceRequest> {

    /**
     * ScannerDevice instance.
     * This class is a Singleton.
     */
    private static ScannerService instance = null;
    /**
     * ScannerDevice lock.Guaranties only one ScannerDevice operation per time.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * map between scanner and device name.
     */
    private final ConcurrentHashMap<String, ScannerDevice> scannerMap =
            new ConcurrentHashMap<>();
    /**
     * Class Logger.
     * no need to initialise it.
     */
    private static final Logger LOG =
            Logger.getLogger(ScannerService.class.getName());
    /**
     * Used to schedule the expiry of the scanner list.
     */
    private static final ScheduledExecutorService SERVICE =
            Executors.newScheduledThreadPool(1);
    /**
     * used to tell handle() that the scanner list is out dated
     * this happens when {@link CacheExpiryRunnable} is run.
     */
    private static volatile Boolean listExpired = false;
    /**
     * tells whether the WIA device change listener was already added.
     */
    private static volatile Boolean listenerAdded = false;
    /**
     * cmd flags.
     */
    private static final String GET_ENABLED_SCANNERS_LIST = "getScannersList";
    /**
     * Wire names differ from constant names. The enabled list is requested as "getScannersList",
     * and configuring uses the bare "configure".
     */
    private static final String GET_ALL_SCANNERS_LIST = "getAllScannersList";
    private static final String GET_SCANNER_PROPERTIES = "getScannerProperties";
    private static final String SCAN = "scan";
    private static final String GET_SCANNER_CONFIG = "getScannerConfig";
    private static final String CONFIGURE_SCANNER = "configure";
    /**
     * time in seconds after which the scanner list is
     * marked dirty.
     */
    private static final long CACHE_EXPIRY = 10 * 60L;
    /**
     * how often, 20 ms apart, a listing asks whether TWAIN is available
     * before it goes on without TWAIN devices.
     */
    private static final int TWAIN_POLLS = 100;

    /**
     * Inits the Scanner list.
     */
    private void initDevices() {
        // Catches Throwable so discovery never throws out of getInstance or handle. A failure
        // leaves the map partly filled, and the finally block still marks it valid and schedules
        // the next expiry.
        try {
            // first clear old values
            scannerMap.clear();
            // add dummy scanner for testing
            scannerMap.put(DummyDeviceImpl.getInstance().getName(), DummyDeviceImpl.getInstance());
            // add any device type that we might find.
            Configuration.addDeviceType(".*fficejet", true);
            // These registrations repeat on every refresh.
            Configuration.addDeviceType("HP.*", true);
            Configuration.addDeviceType(".*MFP.*", true);
            Configuration.addDeviceType(".*CLJM.*", true);
            Configuration.addDeviceType(".*Scan Jet.*", true);
            Configuration.addDeviceType(".*scanjet.*", true);
            LOG.info("Quering scanner devices");
            String text = new String();
            Manager.info(text);
            LOG.info("Searching for WIA devices");
            //get manager
            wiaManager = Manager.getInstance();
            // Generate Device List
            List<Device> list = wiaManager.listDevices();
            LOG.log(Level.INFO, "Found {0} WIA scanners", list.size());
            LOG.info(Arrays.toString(list.toArray()));
            //cast devices to WIA scanner objects
            for (Device device : list) {
                if (device instanceof Scanner) {
                    WiaDeviceImpl wdevice = new WiaDeviceImpl((WIAScanner) device);
                    // Keyed by getName(), while the change listener keys by toString().
                    scannerMap.put(wdevice.getName(), wdevice);
                } else {
                    LOG.log(Level.INFO, "device is of class : {0}, "
                            + "so it was not added ", device.getClass().
                            getSimpleName());
                }
            }
            // add device list listener
            if (!listenerAdded) {
                // listenerAdded is static and set once, so later refreshes do not register further
                // listeners.
                LOG.info("Adding WIA device change listener");
                wiaManager.addDeviceListChangeListener(new DeviceListChangedListenerImpl());
                LOG.info("Added WIA device change listener successfuly");
                listenerAdded = true;
            }
            LOG.info("Searching for TWAIN devices");
            try {
                try {
                    // wait until TWAIN is available
                    int polls = 0;
                    while (!TwainManager.isAvailable()) {
                        // Polls every 20 ms, at most TWAIN_POLLS times, since the service lock
                        // stays held while waiting when the refresh starts from handle.
                        if (++polls > TWAIN_POLLS) {
                            throw new TwainException("TWAIN is not available");
                        }
                        Thread.sleep(20L);
                    }
                    // get a list of sources
                    TwainSource[] tsources = TwainManager.listSources();
                    LOG.log(Level.INFO, "Found {0} TWAIN devices", tsources.length);
                    LOG.info(Arrays.toString(tsources));
                    //cast devices to TWAIN scanner objects
                    for (TwainSource source : tsources) {
                        source.maskBadValueException(false);
                        source.maskUnsupportedCapabilityException(false);
                        TwainDeviceImpl tdevice = new TwainDeviceImpl(source);
                        // TWAIN devices go into the same map after the WIA ones, so a TWAIN source
                        // with the same name replaces the WIA entry.
                        scannerMap.put(tdevice.getName(), tdevice);
                    }
                } catch (TwainException ex) {
                    LOG.severe(ex.getMessage());
                }
            } finally {
                // Close Morena subsystem
                try {
                    // Closed in finally, so it runs even when TWAIN listing fails.
                    Morena.close();
                } catch (MorenaException exception) {
                    LOG.severe(exception.getMessage());
                }
            }
        } catch (Throwable ex) {
            LOG.severe(ex.getMessage());
        }finally {  
            //mark list as valid
            listExpired = false;
            // Each refresh schedules one expiry 600 seconds (10 × 60) later. The task only sets
            // the flag, and the rebuild happens on the next handle call.
            SERVICE.schedule(new CacheExpiryRunnable(), CACHE_EXPIRY,
                    TimeUnit.SECONDS);
        }
    }

    /**
     *
     * @return the list of names of enabled scanners.
     */
    private ScannerListResponse getEnabledScannerList()
            throws ScanException {

        // The change listener can alter the map during this loop. A key removed meanwhile makes
        // get return null, and that scanner is left out of the list.
        Set<String> keys = scannerMap.keySet();
        ScannerListResponse response = new ScannerListResponse();
        for (String key : keys) {//take out disabled scanners
            ScannerDevice device = scannerMap.get(key);
            if (device != null && device.isEnabled()) {
                response.addScanner(key);
            }

        }
        return response;
    }

    private ScannerListResponse getScannersList()
            throws ScanException {

        return new ScannerListResponse(scannerMap.keySet());
    }

    /**
     * Service instance.
     *
     * @return service instance.
     */
    public static ScannerService getInstance() {
        // Discovery runs inside the synchronized block, so the first caller blocks through the
        // whole discovery, TWAIN wait included, and every other caller waits for it there.
        synchronized (ScannerService.class) {
            if (instance == null) {
                instance = new ScannerService();
                instance.initDevices();
            }
        }
        return instance;
    }

    private ScannerService() {
    }

    @Override
    public ServiceResponse handle(final ScannerServiceRequest request) {
        ServiceResponse response = new GenericSuccessResponse();
        /* lock before any scanner operation is done*/
        lock.lock();
        try {
            // The refresh happens under the lock before the action, so the action sees the rebuilt
            // map.
            if (listExpired) {
                initDevices();
            }

            try {
                switch (request.getTargetAction()) {
                    case GET_ENABLED_SCANNERS_LIST://identification of MFP
                        LOG.info("Getting enabled scaners list");
                        response = getEnabledScannerList();
                        LOG.info("Got enabled scanners list");
                        break;
                    case GET_SCANNER_PROPERTIES://Reading properties of an MFP device
                        LOG.log(Level.INFO,
                                "Getting properties of scanner : {0}",
                                request.getScanner());
                        response = getScannerProps(request);
                        LOG.info("Got scanner properties");
                        break;
                    case CONFIGURE_SCANNER://Configure detected MFP
                        LOG.log(Level.INFO,
                                "Attempting to configure scanner : {0}",
                                request.getScanner());
                        // An unknown scanner name yields null, and the resulting
                        // NullPointerException becomes FAILED_TO_COMMMUNICATE_WITH_DEVICE.
                        scannerMap.get(request.getScanner()).configure(request);
                        LOG.info("Successfully configured scanner");
                        break;
                    case GET_SCANNER_CONFIG://Reading Configuration of MFP devices 
                        LOG.log(Level.INFO,
                                "Getting configuration of scanner : {0}",
                                request.getScanner());
                        response = scannerMap.get(request.getScanner()).getConfig();
                        LOG.info("Got scanner configuration");
                        break;
                    case GET_ALL_SCANNERS_LIST:
                        LOG.info("Getting All Scanners List");
                        response = getScannersList();
                        LOG.info("Got All Scanners List");
                        break;
                    case SCAN://Scan detected MFP
                        //scan will run in another Thread
                        // looked up here, so an unknown name fails as in the other actions
                        final ScannerDevice scanner = Objects.requireNonNull(scannerMap.get(request.getScanner()));
                        Thread thread;
                        // handle returns success as soon as the thread starts and releases the
                        // lock then, so scans run outside it.
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LOG.log(Level.INFO,
                                        "Scanning using : {0}",
                                        request.getScanner());
                                // Only ScanException is reported from here.
                                try {
                                    scanner.scan(request);
                                    LOG.info("Scanning" + " was successful");
                                } catch (ScanException ex) {
                                    // handle has already returned, so the failure goes back
                                    // through MessageExchange with the request's peer.
                                    ServiceResponse response = new GenericErrorResponse(ex);
                                    response.setPeer(request.getPeer());
                                    MessageExchange.getInstance().addMessage(response);
                                    LOG.severe(ex.getMessage());
                                }
                            }
                        });
                        thread.start();

                        break;
                    default:
                        response = new GenericErrorResponse();
                        break;
                }
            } catch (NullPointerException ex) {
                LOG.severe(ex.getMessage());
                throw new ScanException(
                        ScanException.ScanExceptionCode.FAILED_TO_COMMMUNICATE_WITH_DEVICE);
            }
        } catch (ScanException ex) {
            LOG.severe(ex.getMessage());
            response = new GenericErrorResponse(ex);
        } finally {
            lock.unlock();
        }
        response.setPeer(request.getPeer());
        return response;
    }

    /**
     * getScannerProps.
     *
     * @return ScannerPropertiesResponse containing device properties.
     * @throws ScanException operation failed.
     */
    private ScannerPropertiesResponse getScannerProps(
            final ScannerServiceRequest request)
            throws ScanException {

        ScannerDevice device = scannerMap.get(request.getScanner());
        return device.getProps(request);
    }

    /**
     * Does nothing; CONFIGURE_SCANNER is routed to the device inside handle.
     */
    @Override
    public void configure(ScannerServiceRequest request)
            throws Exception {
        // scanners are configured directly in handle.
    }

    @Override
    public JRPCResponse<ServiceResponse> processJrpc(final JRPCRequest<ScannerServiceRequest> request) {
        return request.responseBuilder(ServiceResponse.class)
                .result(
                        getInstance().handle(request.getParams())).build();
    }

    /**
     * Cache expiry runnable.
     */
    private static class CacheExpiryRunnable
            implements Runnable {

        @Override
        public void run() {
            LOG.info("Expiring Scanner Cache");
            // Runs on the scheduler thread and touches only the flag, never the map.
            listExpired = true;
        }
    }

    /**
     * Listener for list changes.
     */
    private static final class DeviceListChangedListenerImpl
            implements DeviceListChangeListener {

        /**
         * Called when the list is changed.
         */
        @Override
        public void listChanged() {
            LOG.info("scanner device list changed");
        }

        /**
         * Called when a device is connected to the system.
         *
         * @param device the connected device
         */
        @Override
        public void deviceConnected(Device device) {
            if (device instanceof Scanner) {
                // instance is already set here, because getInstance assigns it before initDevices
                // registers this listener.
                instance.scannerMap.put(device.toString(),
                        new WiaDeviceImpl((WIAScanner) device));
            }
        }

        /**
         * Called when a device is disconnected from the system.
         *
         * @param device the disconnected device
         */
        @Override
        public void deviceDisconnected(Device device) {
            if (device instanceof Scanner) {
                // Removal matches only entries keyed by toString(). Entries added by initDevices
                // use getName().
                instance.scannerMap.remove(device.toString());
            }
        }
    }

    /**
     * Null until the first discovery reaches Manager.getInstance(). Each refresh assigns it again.
     */
    public Manager getWiaManager() {
        return wiaManager;
    }    
    /**
     * Manager used for WIA devices.
     */
    private Manager wiaManager;
}
