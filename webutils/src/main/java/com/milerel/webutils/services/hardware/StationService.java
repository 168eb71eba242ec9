/*
 * Answers get and set requests for station details while holding one lock. The details are a
 * station id, the MAC addresses of active physical interfaces, settings from SettingsPersistence,
 * a preferred version and the streaming flag from MessageExchange. The station id is kept in a
 * properties file under the user's home on Mac and Linux, and in Java Preferences on other
 * systems. The preferred version lives in tmp.props in the working directory. handle dispatches on
 * the target action, and processJrpc wraps its result in a JRPC response. Write failures that
 * surface as IOException are turned into a GenericErrorResponse instead of escaping.
 */
package com.milerel.webutils.services.hardware;

import com.milerel.webutils.common.GlobalConstants;
import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.request.JRPCRequest;
import com.milerel.webutils.request.StationServiceRequest;
import com.milerel.webutils.response.GenericErrorResponse;
import com.milerel.webutils.response.GenericSuccessResponse;
import com.milerel.webutils.response.JRPCResponse;
import com.milerel.webutils.response.ServiceResponse;
import com.milerel.webutils.response.StationResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Expose api to get station details.
 */
public final class StationService implements DeviceService<StationServiceRequest> {

    /**
     * Created lazily by getInstance. Every caller, including processJrpc, shares this one object
     * and therefore its lock.
     */
    private static StationService instance = null;
    /**
     * Only handle takes this lock. The private helpers and the public setPreferredVersion and
     * isUnix do not, so calls made outside handle are not serialized.
     */
    private final ReentrantLock lock = new ReentrantLock();//to make this class thread safe

    /**
     * The key under which the station id is stored in preferences and in the properties file.
     */
    public final static String SKEY = "clientData";
    /**
     * The action to get station properties.
     */
    public final static String GET = "get";
    /**
     * The action to set station properties.
     */
    public final static String SET = "set";

    /**
     * Node path used under both the system and the user preference roots on non-Unix systems.
     */
    public final static String WINDOWS_REGISTRY_BRANCH = "com/milerel";
    public final static String USER_HOME = "user.home";
    /**
     * Appended directly to the user.home value, so the leading slash supplies the path separator.
     */
    public final static String PROPERTIES_FILE = "/.milerel.properties";
    public final static String OS_NAME = "os.name";
    public final static String MAC_OS = "Mac OS";
    public final static String STATION_ID = "stationId";
    public final static String LINUX = "Linux";
    public final static String SETTINGS = "settings";
    /**
     * Resolved against user.dir, the working directory, not the home directory.
     */
    public final static String TMP_PROPS = "tmp.props";
    public final static String PREF_VERSION = "preferredVersion";
    public final static String CURRENT_VERSION = "currentVersion";

    private final static Logger LOG = Logger.getLogger(StationService.class.getName());

    /**
     * To get instance of this class, SINGLETON DESIGN PATTERN is used.
     *
     * @return Instance of this class
     */
    public static StationService getInstance() {
        // Double-checked creation: the outer test skips synchronization once the instance exists,
        // and the inner test stops two racing threads from both constructing it.
        if (instance == null) {
            synchronized (StationService.class) {
                if (instance == null) {
                    instance = new StationService();
                }
            }
        }
        return instance;
    }

    /**
     * Private constructor, use {@link #getInstance()}.
     */
    private StationService() {
    }

    /**
     * Method to handle request of getting or setting station details.
     *
     * @param request represents {@link StationServiceRequest} for this service.
     *
     * @return {@link ServiceResponse}; appropriate success or failure response.
     */
    @Override
    public ServiceResponse handle(StationServiceRequest request) {
        ServiceResponse response = new GenericSuccessResponse();
        // The lock is taken before the try block, so the finally block only unlocks a lock this
        // thread holds.
        lock.lock();
        try {
            switch (request.getTargetAction()) {
                case GET:
                    LOG.info("Getting properties of station");
                    // GET gathers its five values from separate sources. A failure in getMacs
                    // gives null MACs, and a missing id gives 0; neither makes the response an
                    // error.
                    response = new StationResponse(getStationID(), getMacs(), SettingsPersistence.getInstance().getSettings(), getPreferredVersion(), MessageExchange.getInstance().isAllowStream());
                    LOG.info("Got station properties");
                    break;
                case SET:
                    LOG.info("Attempting to set station properties");
                    // Each SET field is optional, and null means leave it unchanged. Fields are
                    // applied in this order, so a failure on the preferred version stops the later
                    // fields while the settings already written stay written.
                    if (request.getSettings() != null) {
                        LOG.info("Attempting to set settings");
                        SettingsPersistence.getInstance().setSettings(request.getSettings());
                        LOG.info("Sucessfully set settings");
                    }
                    if (request.getPreferredVersion() != null) {
                        LOG.info("Attempting to set PrefVersion");
                        // setPreferredVersion returns null when its file write fails. That null is
                        // rethrown as IOException, so the caller gets an error response.
                        if (setPreferredVersion(request.getPreferredVersion()) == null) {
                            throw new IOException("Failed to set PrefVersion");
                        }
                        LOG.info("Sucessfully set PrefVersion");
                    }
                    // An id of 0 counts as unset, matching the 0 that getStationID returns when
                    // nothing is stored. setStation only logs its own failures, so this branch
                    // still reports success even when nothing was stored.
                    if (request.getStationId() != null && request.getStationId() != 0L) {
                        LOG.info("Attempting to set StationVersion");
                        setStation(request.getStationId());
                        LOG.info("Sucessfully set StationVersion");
                    }
                    if (request.getAllowStream() != null) {
                        LOG.log(Level.INFO, "Allow Streaming Set to : {0}", request.getAllowStream());
                        MessageExchange.getInstance().setAllowStream(request.getAllowStream());
                        // The flag is changed both in memory and in the settings object before the
                        // settings are persisted. A false result from writeSettings becomes an
                        // error response, but the in-memory changes are not rolled back.
                        SettingsPersistence.getInstance().getSettings().setAllowStream(request.getAllowStream());
                        if (!SettingsPersistence.getInstance().writeSettings()) {
                            throw new IOException("Failed to write the settings file");
                        }
                        LOG.log(Level.INFO, "Set allow Streaming to : {0}", request.getAllowStream());
                    }
                    // Rebuilt by reading back from storage, so the response shows the values
                    // actually stored rather than the values requested.
                    response = new StationResponse(getStationID(), getMacs(), SettingsPersistence.getInstance().getSettings(), getPreferredVersion(), MessageExchange.getInstance().isAllowStream());
                    LOG.info("Successfully set station properties");
                    break;

                default:
                    // An unknown action produces a plain error response without an exception.
                    response = new GenericErrorResponse();

            }
        } catch (IOException ex) {
            LOG.severe(ex.getMessage());
            // The error response carries the exception, whose message came from one of the throw
            // sites above.
            response = new GenericErrorResponse(ex);

        } finally {
            lock.unlock();
        }

        // The peer is copied onto whichever response was produced, success or error, so the reply
        // can be routed back to the requester.
        response.setPeer(request.getPeer());
        return response;
    }

    /**
     * Collects the MAC addresses of the active, physical network interfaces.
     *
     * @return MAC addresses formatted as dash-separated hex, or null on failure
     */
    private ArrayList<String> getMacs() {
        ArrayList<String> macs = new ArrayList<>();

        try {
            // The returned address is discarded. Only the UnknownHostException matters, and it
            // makes the whole method return null.
            InetAddress.getLocalHost();

            NetworkInterface network;
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            while (networkInterfaces.hasMoreElements()) {
                network = networkInterfaces.nextElement();

                // Interfaces that are loopback, virtual, point-to-point or down are skipped,
                // leaving only active physical adapters.
                if (network.isLoopback() || network.isVirtual() || network.isPointToPoint() || !network.isUp()) {
                    continue;
                }

                byte[] mac = network.getHardwareAddress();
                // getHardwareAddress gives null when an interface has no address or it cannot be
                // read, so those interfaces are skipped.
                if (mac == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (Integer i = 0; i < mac.length; i++) {
                    // Each byte is formatted as two uppercase hex digits, with a dash after every
                    // byte but the last. For example, the bytes 0x0A and 0xFF give "0A-FF",
                    // because a negative byte prints as its unsigned value.
                    sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                }
                macs.add(sb.toString());
            }

            return macs;

        } catch (UnknownHostException | SocketException e) {
            LOG.severe(e.getMessage());
            // On failure the method returns null; when no interface qualifies it returns an empty
            // list.
            return null;
        }
    }

    private long getStationID() {
        // On Mac and Linux the id comes from the home properties file. A missing key or an
        // unparsable value both give 0.
        if (isUnix()) {
            try {
                Properties props = loadProps();
                String s = props.getProperty(SKEY);
                return s == null ? 0 : Long.parseLong(s);
            } catch (Exception x) {
                LOG.severe(x.getMessage());
                return 0;
            }
        } else {
            // system preferences first, user preferences as fallback
            try {
                // The system root is tried first. A stored 0 is treated as absent and forces the
                // fallback to the user root, and if both are absent the result is 0.
                Preferences pref = Preferences.systemRoot().node(WINDOWS_REGISTRY_BRANCH);
                Long n = pref.getLong(SKEY, 0);
                if (n == 0) {
                    throw new Exception();
                }

                return n;
            } catch (Exception ex) {
                try {
                    Preferences pref = Preferences.userRoot().node(WINDOWS_REGISTRY_BRANCH);
                    Long n = pref.getLong(SKEY, 0);
                    if (n == 0) {
                        throw new Exception();
                    }
                    return n;
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "get prefs failed,{0}", e.getMessage());
                    return 0;
                }
            }

        }
    }

    private Long setStation(Long stationId) {
        // A null id leaves storage untouched and just reports the current stored id.
        if (!Objects.isNull(stationId)) {
            if (isUnix()) {

                OutputStream out = null;

                try {
                    Properties props = loadProps();
                    // loadProps returns the existing keys, or an empty set if the file is missing,
                    // so other entries survive when the file is rewritten.
                    props.setProperty(SKEY, "" + stationId);
                    String path = System.getProperty(USER_HOME) + PROPERTIES_FILE;
                    File propFile = new File(path);
                    // Opening the stream truncates the file, which is then rewritten in full by
                    // store.
                    out = new FileOutputStream(propFile);
                    props.store(out, null);

                } catch (IOException ex) {
                    LOG.severe(ex.getMessage());
                } catch (Exception ex) {
                    LOG.severe(ex.getMessage());
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException x) {
                        LOG.severe(x.getMessage());
                    }
                }

            } else {
                try {
                    // Writes to the system root, flushes and syncs it, then reads the value back.
                    // If the read-back differs, or any step throws, the id is written to the user
                    // root instead.
                    Preferences pref = Preferences.systemRoot().node(WINDOWS_REGISTRY_BRANCH);
                    pref.putLong(SKEY, stationId);
                    Preferences.systemRoot().flush();
                    Preferences.systemRoot().sync();
                    if (getStationID() != stationId) {
                        throw new Exception();
                    }

                } catch (Exception e) {
                    LOG.info("setting root failed");
                    try {
                        Preferences pref = Preferences.userRoot().node(WINDOWS_REGISTRY_BRANCH);
                        pref.putLong(SKEY, stationId);
                        Preferences.userRoot().flush();
                        Preferences.userRoot().sync();
                    } catch (BackingStoreException e1) {
                        LOG.log(Level.SEVERE, "setting user failed,{0}", e1.getMessage());

                    }
                }
            }
        }
        // Returns the id read back from storage, which may differ from the requested id when both
        // writes failed. handle ignores this value.
        return getStationID();
    }

    /**
     * Utility to identify if OS is mac/unix based.
     *
     * @return true if mac/unix-based else false.
     */
    public static Boolean isUnix() {

        // Only OS names beginning with these two prefixes use the properties file; every other
        // system uses Preferences.
        return System.getProperty(OS_NAME).startsWith(MAC_OS)
                || System.getProperty(OS_NAME).startsWith(LINUX);
    }

    /**
     * Stores the preferred version together with the current version in the tmp.props file of the working directory.
     *
     * @param preferredVersion the version to store
     * @return the stored version, or null if writing failed
     */
    public String setPreferredVersion(String preferredVersion) {
        // Rewrites tmp.props with only two keys, so any other entries in that file are dropped.
        String path = System.getProperty("user.dir") + "/" + TMP_PROPS;
        File propFile = new File(path);
        try (OutputStream out = new FileOutputStream(propFile)) {
            Properties props = new Properties();
            props.setProperty(PREF_VERSION, preferredVersion);
            // The running version from GlobalConstants is stored next to the preferred version.
            props.setProperty(CURRENT_VERSION, GlobalConstants.getVersion());
            props.store(out, null);
            return preferredVersion;
        } catch (IOException ex) {
            LOG.severe(ex.getMessage());
            return null;
        }
    }

    private String getPreferredVersion() {
        Properties props = new Properties();
        String path = System.getProperty("user.dir") + "/" + TMP_PROPS;
        File f = new File(path);
        // A missing or unreadable file is only logged, and the method then returns null.
        try (FileInputStream is = new FileInputStream(f)) {
            props.load(is);
        } catch (IOException e) {
            LOG.severe(e.getMessage());
        }
        return props.getProperty(PREF_VERSION);
    }

    /**
     * Only IOException is caught here, so a missing file yields empty Properties rather than an
     * exception.
     */
    private Properties loadProps() throws Exception {
        Properties props = new Properties();
        InputStream is = null;
        try {
            String path = System.getProperty(USER_HOME) + PROPERTIES_FILE;
            File f = new File(path);
            is = new FileInputStream(f);
            props.load(is);
        } catch (IOException e) {
            LOG.severe(e.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException x) {
                LOG.severe(x.getMessage());
            }
        }
        return props;
    }

    @Override
    public void configure(StationServiceRequest request) throws Exception {
        // nothing to configure for this service
    }

    /**
     * A template function to process jrpc requests
     *
     * @param request
     * @return JRPC Response
     */
    @Override
    public JRPCResponse< ServiceResponse> processJrpc(JRPCRequest< StationServiceRequest> request) {
        // Goes through getInstance, which is this same singleton. Because handle converts
        // IOException into an error response, the JRPC result here is always some ServiceResponse.
        return request.responseBuilder(ServiceResponse.class).result(StationService.getInstance().handle(request.getParams())).build();
    }
}
