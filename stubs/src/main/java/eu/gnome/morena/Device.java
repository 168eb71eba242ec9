// Stand-in for the Morena SDK (eu.gnome.morena): a device the WIA manager lists.
package eu.gnome.morena;

/**
 * A device attached to the system; {@code toString()} gives its name.
 */
public interface Device {
}
