/*
 * Reports the release version as a string: in development mode a fixed value, otherwise the
 * Milerel-Release manifest attribute with its snapshot and release-candidate suffixes removed.
 */
package com.milerel.webutils.common;

import com.jcabi.manifests.Manifests;

import java.util.Objects;
import java.util.logging.Logger;

public final class GlobalConstants {
    
    private static final Logger LOG = Logger.getLogger(GlobalConstants.class.getName());
    
    private GlobalConstants(){
        throw new IllegalArgumentException("This is a utility class");
    }
    
    public static String getVersion() {

        // The mode property defaults to development, so the manifest is read only when mode is set
        // to some other value.
        if (Objects.equals(System.getProperty("mode", "development"), "development")) {
                return "333.33";
        }

        try {
            String version =  Manifests.read("Milerel-Release");
            // The suffixes are removed in order, so 1.4-RC-SNAPSHOT becomes 1.4-RC and then 1.4.
            version = version.replaceAll("-SNAPSHOT", "");
            version = version.replaceAll("-RC", "");
            return version;
        } catch (Exception ex) {
                LOG.info("No revision number found, setting to max value");
                return String.valueOf(333.33f);
        }
    }
}
