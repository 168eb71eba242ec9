// Stand-in for the Morena SDK (eu.gnome.morena): the kind of device that scans.
package eu.gnome.morena;

/**
 * A device that scans, e.g. {@link eu.gnome.morena.wia.WIAScanner}.
 */
public interface Scanner extends Device {
}
