// Stand-in for the Morena SDK (SK.gnome.morena): the entry point that shuts the TWAIN layer down.
package SK.gnome.morena;

import SK.gnome.twain.TwainManager;

/**
 * Morena entry point.
 */
public final class Morena {

    private Morena() {
    }

    /**
     * Closes every open TWAIN source. Sources reopen, with their
     * capabilities back at their defaults and a freshly loaded feeder, on their next use.
     *
     * @throws MorenaException if the TWAIN layer cannot be shut down
     */
    public static void close() throws MorenaException {
        TwainManager.close();
    }
}
