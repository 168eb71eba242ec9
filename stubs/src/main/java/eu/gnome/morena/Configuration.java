// Stand-in for the Morena SDK (eu.gnome.morena): the device types registered by name pattern.
package eu.gnome.morena;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of the WIA layer.
 */
public final class Configuration {

    /**
     * Name pattern to whether matching devices are scanners, in the order first registered.
     */
    private static final Map<String, Boolean> DEVICE_TYPES = new LinkedHashMap<>();

    private Configuration() {
    }

    /**
     * Registers the type of devices whose name matches a pattern; registering a pattern again
     * replaces its type.
     *
     * @param namePattern regular expression matched against the whole device name
     * @param scanner true if such devices are scanners
     */
    public static synchronized void addDeviceType(String namePattern, boolean scanner) {
        DEVICE_TYPES.put(namePattern, scanner);
    }

    /**
     * @param name a device name
     * @param reported the type the device reports
     * @return the registered type of the first pattern that matches the name, else the reported one
     */
    static synchronized boolean isScanner(String name, boolean reported) {
        for (Map.Entry<String, Boolean> type : DEVICE_TYPES.entrySet()) {
            if (name.matches(type.getKey())) {
                return type.getValue();
            }
        }
        return reported;
    }

    /**
     * @return the registered patterns and types
     */
    static synchronized String deviceTypes() {
        return DEVICE_TYPES.toString();
    }
}
