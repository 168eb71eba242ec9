/*
 * Reacts to a changed properties file by comparing its currentVersion and preferredVersion
 * entries. When they differ, it runs an external command, runs an Updater and waits for its
 * result, then runs a second command in a finally block. The whole sequence blocks the calling
 * thread, which under FileChangeListener is its single scheduler thread.
 */
package com.milerel.webutils.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.logging.Logger;

public class PropsFileCallback implements FileChangeListener.FileChangeCallback {

    private static final String PREF_VERSION = "preferredVersion";
    private static final String CURRENT_VERSION = "currentVersion";
    private static final String SERVICE_URL = "serviceURL";
    private static final Logger LOG = Logger.getLogger(PropsFileCallback.class.getName());

    public PropsFileCallback() {
    }

    @Override
    public void onChange(File propsFile) throws Exception {
        Properties versionProps = getVersionProps(propsFile);
        LOG.info("A change was detected on the properties file");
        if (versionProps.containsKey(CURRENT_VERSION) && versionProps.containsKey(PREF_VERSION)) {
            String currentVersion = versionProps.getProperty(CURRENT_VERSION);
            String prefVersion = versionProps.getProperty(PREF_VERSION);
            // Precedence is the file's serviceURL entry, else the serviceURL system property, else
            // this default.
            String serviceUrl = System.getProperty(SERVICE_URL, "http://www.updates.example/updater/v1/update");
            if (versionProps.containsKey(SERVICE_URL)) {
                serviceUrl = versionProps.getProperty(SERVICE_URL);
            }

            // This is plain string equality, not an ordering: "1.10" against "1.9" differs and
            // starts an update.
            if (!prefVersion.equals(currentVersion)) {
                try {
                    LOG.info("Preferred version is different from the current version, updating");
                    // waitFor blocks until the command exits, and its exit code is not checked.
                    Runtime.getRuntime().exec("MilerelWebUtils.exe //SS MilerelWebUtils").waitFor();
                    Future<Boolean> doUpdate = new Updater(currentVersion, prefVersion, serviceUrl).doUpdate();
                    // get blocks until the update ends, and an exception from inside it leaves
                    // onChange as an ExecutionException after the finally block runs.
                    if (doUpdate.get()) {
                        LOG.info("Update Completed Successfuly");
                    } else {
                        LOG.severe("Update Failed");
                    }
                } finally {
                    Runtime.getRuntime().exec("MilerelWebUtils.exe //RS MilerelWebUtils").waitFor();

                }
            } else {
                LOG.info("Preferred version is less than current version, skipping update");
            }
        } else {
            LOG.warning("There seems to be a problem with the format of the propertiesFile");
        }
    }

    /**
     * On a read error the error is logged and an empty or partly loaded Properties is returned, so
     * onChange takes the format-warning branch if a key is missing.
     */
    private Properties getVersionProps(File file) {
        Properties props = new Properties();
        try (FileInputStream is = new FileInputStream(file)) {
            props.load(is);
        } catch (IOException ex) {
            LOG.severe(ex.getMessage());
        }
        return props;
    }

}
