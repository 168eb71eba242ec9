// Stand-in for the Morena SDK (eu.gnome.morena): the WIA device manager, listing the stand-in
// devices (by default one scanner, "Stand-in WIA Scanner") without any WIA driver installed.
package eu.gnome.morena;

import SK.gnome.morena.StandInPage;

import eu.gnome.morena.wia.WIAScanner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * The device manager. The attached devices are named by the system property
 * {@code morena.standin.wia.devices} (comma separated, default "Stand-in WIA Scanner"); each
 * listing compares them with the previous one and tells the listeners what came and went.
 */
public final class Manager {

    private static final Logger LOG = Logger.getLogger(Manager.class.getName());
    private static final String DEVICES_PROPERTY = "morena.standin.wia.devices";
    private static final String DEFAULT_DEVICE = "Stand-in WIA Scanner";

    private static Manager instance = null;

    private final List<DeviceListChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Devices found by the last listing, by name.
     */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private volatile boolean closed = false;

    private Manager() {
    }

    /**
     * @return the open manager, a new one after {@link #close()}
     */
    public static synchronized Manager getInstance() {
        if (instance == null || instance.closed) {
            instance = new Manager();
        }
        return instance;
    }

    /**
     * Logs the state of the WIA layer.
     *
     * @param text put in front of the logged line
     * @return the logged line
     */
    public static String info(String text) {
        String line = text + "Morena stand-in WIA layer: attached devices "
                + StandInPage.attachedDevices(DEVICES_PROPERTY, DEFAULT_DEVICE)
                + ", registered device types " + Configuration.deviceTypes();
        LOG.info(line);
        return line;
    }

    /**
     * @param name a device name
     * @return whether that device is attached now
     */
    public static boolean isAttached(String name) {
        return StandInPage.attachedDevices(DEVICES_PROPERTY, DEFAULT_DEVICE).contains(name);
    }

    /**
     * Lists the attached devices; scanners are {@link WIAScanner}s. Listeners hear of the devices
     * attached or removed since the previous listing.
     *
     * @return the attached devices
     */
    public List<Device> listDevices() {
        if (closed) {
            throw new IllegalStateException("The device manager is closed");
        }
        List<Device> connected = new ArrayList<>();
        List<Device> disconnected = new ArrayList<>();
        List<Device> list;
        synchronized (this) {
            Map<String, Device> previous = new LinkedHashMap<>(devices);
            devices.clear();
            for (String name : StandInPage.attachedDevices(DEVICES_PROPERTY, DEFAULT_DEVICE)) {
                // every stand-in device reports itself as a scanner unless a registered type says not
                boolean scanner = Configuration.isScanner(name, true);
                Device device = previous.remove(name);
                if (device == null || (device instanceof Scanner) != scanner) {
                    device = scanner ? new WIAScanner(name) : new OtherDevice(name);
                    connected.add(device);
                }
                devices.put(name, device);
            }
            disconnected.addAll(previous.values());
            list = new ArrayList<>(devices.values());
        }
        for (DeviceListChangeListener listener : listeners) {
            disconnected.forEach(listener::deviceDisconnected);
            connected.forEach(listener::deviceConnected);
            if (!connected.isEmpty() || !disconnected.isEmpty()) {
                listener.listChanged();
            }
        }
        return list;
    }

    /**
     * @param listener told of the changes later listings find
     */
    public void addDeviceListChangeListener(DeviceListChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Releases the WIA layer; {@link #getInstance()} then gives a new manager.
     */
    public void close() {
        closed = true;
        listeners.clear();
        synchronized (this) {
            devices.clear();
        }
    }

    /**
     * A device that is not a scanner.
     */
    private static final class OtherDevice implements Device {

        private final String name;

        OtherDevice(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
