// Stand-in for the Morena SDK (eu.gnome.morena): told when devices come and go.
package eu.gnome.morena;

/**
 * Receives the changes {@link Manager} finds when it lists the attached devices.
 */
public interface DeviceListChangeListener {

    /**
     * Called once after the connects and disconnects of one change.
     */
    void listChanged();

    /**
     * @param device the device that was attached
     */
    void deviceConnected(Device device);

    /**
     * @param device the device that was removed
     */
    void deviceDisconnected(Device device);
}
