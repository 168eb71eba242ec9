package com.milerel.webutils.common.settings;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.services.hardware.CashDrawerService;
import com.milerel.webutils.services.hardware.CheckReaderService;
import com.milerel.webutils.services.hardware.ScaleService;
import com.milerel.webutils.services.hardware.cashdrawer.CashDrawerException;
import com.milerel.webutils.services.hardware.checkreader.CheckReaderException;
import com.milerel.webutils.services.hardware.scale.ScaleException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Singleton class for persisting current settings to a json format file
 * 
 * Main purpose of this class is to provide implementation of the "settings"
 * service by managing the settings file as well as persisting settings changes
 * 
 *  Most of the public methods are guarded by a lock so that settings variables are
 *  not messed up
 * 
 */
public final class SettingsPersistence {

    final private static Logger LOG = Logger.getLogger(SettingsPersistence.class.getName());
    
    /**
     * Settings files with extra fields, nulls for primitives or ignored properties still load.
     * Fields missing from the file keep the defaults from the Settings constructor.
     */
    final private static ObjectMapper MAPPER = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false)
                .configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
            
    private Settings settings;
    private static final String SETTINGS_FILE_NAME = "settings.json";
    /**
     * Created lazily by getInstance.
     */
    private static volatile SettingsPersistence instance = null;
    
    final private ReentrantLock lock = new ReentrantLock();
    
    /** Double null check implementation of a thread safe singleton implementation
     * 
     * @return current instance of the SettingsPersistence service handler
     */
    public static SettingsPersistence getInstance() {
        // The outer check skips synchronizing once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (SettingsPersistence.class) {
                if (instance == null) {
                    instance = new SettingsPersistence();
                }
            }
        }
        return instance;
    }

    /**Constructor method that initializes new settings
     */
    private SettingsPersistence() {
        this.settings = new Settings();
        // Same -1 the Settings constructor already sets.
        this.settings.setVersion(-1l);
    }

    /**Attempts to read settings data from the settings file
     *  Populates the settings variable from the file and configures the services,
     *  or writes the current settings when no file exists
     * @throws java.io.IOException
     */
    public void readSettings() throws IOException {

        /** File object created using the file name*/
        File settingsFile = new File(SETTINGS_FILE_NAME);

        // isFile is also false for a directory with this name, which sends control to
        // writeSettings.
        if (settingsFile.isFile()) {
            LOG.info("Attempting to read settings file");

            /** Acquire file lock in order to avoid messing up multithreading
             * the lock is released after the reading is done or an error occurs
             * (after succefully logging the error of course)
             */
            lock.lock();

            // Entered right after locking, so the finally unlocks on the early returns below as
            // well.
            try {
                try {
                    /** Settings are finally read and populated from the obtained settings file*/
                    this.settings = MAPPER.readValue(settingsFile, Settings.class);
                    // Runs only after a successful read. On read failure MessageExchange keeps its
                    // previous stream flag.
                    MessageExchange.getInstance().setAllowStream(this.settings.isAllowStream());
                } catch (FileNotFoundException ex) {
                    /** The file must exist at this point so this should never happen :D*/
                    LOG.severe(ex.getMessage());
                    LOG.info("Failed to read settings file");
                    // Falls back to fresh defaults. The file is not rewritten and no service is
                    // reconfigured.
                    this.settings = new Settings();
                    return;
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, "Error with settings file : {0}", ex.getMessage());
                    // Same fallback for any other read or parse error.
                    this.settings = new Settings();
                    return;
                }

                /** Once the settings file is definitely read, we put the attributes in 
                 * their corresponding service objects and change the states of all services
                 */
                try {
                    /** Check reader service*/
                    CheckReaderService.getInstance().configure(this.settings.getCheckReaderService().asRequest());
                    
                } catch (CheckReaderException ex) {
                    // Each device is configured in its own try so one failing device does not stop
                    // the others. Only check reader, scale and cash drawer are configured here.
                    LOG.info(ex.getMessage());
                }
                try {
                    /** Scale service*/
                    ScaleService.getInstance().configure(this.settings.getScaleService().asRequest());
                    
                } catch (ScaleException ex) {
                    LOG.info(ex.getMessage());
                }
                
                try {
                    /** Cash Drawer service*/
                    CashDrawerService.getInstance().configure(this.settings.getCashDrawerService().asRequest());
                    
                } catch (CashDrawerException ex) {
                    LOG.info(ex.getMessage());
                }
                
                LOG.info("Succefully read Settings file");
            } finally {
                /**Once the settings file is read and internally populated, this
                 * lock is released and made ready to be acquired by other synch resources
                 */
                lock.unlock();
            }
        } else {
            LOG.info("No settings file found");
            // Writes the current in-memory settings (defaults on first start). No service is
            // configured in this branch.
            writeSettings();
        }

    }

    /**
     * Attempts to overwrite object data into the settings file
     * @return false if the settings file could not be written
     */
    public boolean writeSettings() {
        LOG.info("Attempting to write settings");

        /** Lock must be acquired before proceding with internal operations
         * after the operations are done or when (IMPORTART) an exception occurs
         * the lock is released 
         */
        lock.lock();

        try {
            /** Object data is written into the settings file using json format*/
            LOG.log(Level.INFO, "Settings file version is : {0}", this.settings.getVersion());

            try {
                // FileOutputStream truncates an existing file, so the whole file is replaced.
                // getBytes uses the platform default charset.
                try (FileOutputStream fos = new FileOutputStream(new File(SETTINGS_FILE_NAME))) {
                    fos.write(MAPPER.writeValueAsString(this.settings).getBytes());
                }
            } catch (FileNotFoundException ex) {
                LOG.severe(ex.getMessage());
                return false;
            } catch (IOException ex) {
                LOG.severe(ex.getMessage());
                return false;
            }
        } finally {
            /** After writing internal data into the file and after handling/logging
             * each possible exception the lock is released */
            lock.unlock();
        }
        LOG.info("Successfully wrote settings");
        return true;
    }

    public Settings getSettings() {
        lock.lock();
        try{
            // Returns the live object. Changes made through it skip the lock and the file until
            // writeSettings runs.
            return settings;
        }finally{
            lock.unlock();
        }
    }
    /** Replaces the current settings object, writes it to the settings file
     * and reads it back to apply it to the services
     * 
     * @param settings
     * @throws IOException if the settings file could not be written
     */
    public void setSettings(Settings settings) throws IOException {
        lock.lock();
        try{
            // The lock is released before writing and reading, and each step takes it again.
            // Another thread can run between these steps.
            this.settings = settings;
        }finally{
            lock.unlock();
        }
        boolean written = writeSettings();
        // Re-reading replaces the passed object with the deserialized copy and configures the
        // devices from it. If the write failed, the previous file contents are loaded instead,
        // and the failure is reported to the caller.
        readSettings();
        if (!written) {
            throw new IOException("Failed to write the settings file");
        }
    }
}
