// Stand-in for the Morena SDK (SK.gnome.twain): the TWAIN source manager, listing the stand-in
// sources (by default one, "Stand-in TWAIN Source") without any TWAIN driver installed.
package SK.gnome.twain;

import SK.gnome.morena.StandInPage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The source manager. The attached sources are named by the system property
 * {@code morena.standin.twain.sources} (comma separated, default "Stand-in TWAIN Source"); a name
 * taken off the list acts as an unplugged source.
 */
public final class TwainManager {

    private static final String SOURCES_PROPERTY = "morena.standin.twain.sources";
    private static final String DEFAULT_SOURCE = "Stand-in TWAIN Source";
    /**
     * Every source ever listed, by name, so a name keeps one source object across listings.
     */
    private static final Map<String, TwainSource> SOURCES = new LinkedHashMap<>();

    private TwainManager() {
    }

    /**
     * @return whether the source manager can be used; the stand-in one runs inside this process,
     * so it can unless the system property {@code morena.standin.twain.available} is "false", as
     * on a host without TWAIN
     */
    public static boolean isAvailable() {
        return !"false".equals(System.getProperty("morena.standin.twain.available"));
    }

    /**
     * @return the sources attached now
     * @throws TwainException if the source manager cannot list sources
     */
    public static synchronized TwainSource[] listSources() throws TwainException {
        List<TwainSource> sources = new ArrayList<>();
        for (String name : StandInPage.attachedDevices(SOURCES_PROPERTY, DEFAULT_SOURCE)) {
            sources.add(SOURCES.computeIfAbsent(name, TwainSource::new));
        }
        return sources.toArray(new TwainSource[0]);
    }

    /**
     * @return whether a source of that name is attached now
     */
    static boolean isAttached(String name) {
        return StandInPage.attachedDevices(SOURCES_PROPERTY, DEFAULT_SOURCE).contains(name);
    }

    /**
     * Closes every source; called by {@code Morena.close()}.
     */
    public static void close() {
        List<TwainSource> sources;
        synchronized (TwainManager.class) {
            sources = new ArrayList<>(SOURCES.values());
        }
        for (TwainSource source : sources) {
            source.close();
        }
    }
}
