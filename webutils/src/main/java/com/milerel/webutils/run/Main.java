package com.milerel.webutils.run;

import com.milerel.webutils.common.ClasspathExtractor;
import com.milerel.webutils.common.GlobalConstants;
import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.log.StreamLogHandler;
import com.milerel.webutils.services.hardware.BankPosService;
import com.milerel.webutils.services.hardware.ScannerService;
import com.milerel.webutils.services.hardware.StationService;
import com.milerel.webutils.services.hardware.bankpos.ArabiBankPos;
import com.milerel.webutils.services.hardware.bankpos.IBankPos;
import com.milerel.webutils.services.software.store.DerbyStoreService;
import com.milerel.webutils.services.software.store.NitriteStoreService;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 *
 * Application Entry Point and controller class. Use to setup configuration,
 * records, start server, etc. Can be embedded using start() and stop(). Please
 * note that once the server is stopped by the embedding application. It cannot
 * be started again.
 */
public final class Main {

    static {
        // This is an important attribute as system tray relies on this
        System.setProperty("java.awt.headless", "false");
        System.setProperty("file.encoding", "UTF-8");
        System.setProperty("derby.ui.codeset", "UTF8");
        ObjectMapper mapper = new ObjectMapper();
        // If JSON has properties which were not serialized as part of the object. They will be ignored rather than throwing an exception
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false).configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        // Allow Java Opject to Deserialize sub classes
        mapper.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL);
    }
    /**
     * These files, including ini and firmware files, are extracted into NATIVE_FILES_DIR, which is
     * added to the library path.
     */
    private final static String[] DLL_FILES = {
        "mddeco.dll",
        "re13b.dll",
        "re13b.ini",
        "sb6lib.dll",
        "sb6libJNI.dll",
        "TWAINDSM.dll",
        "TWAINDSM32.msm",
        "PaniniWrapper.dll",
        "VisionAPI.dll",
        "mfc140.dll",
        "buicap32.dll",
        "dccdisplay.dll",
        "dccimage.dll",
        "Ts2Dll.dll",
        "Ts5Dll.dll",
        "DCCScanner.dll",
        "BUICSCAN.INI",
        "TS220Firmware.bin",
        "dccfirmware.bin"};
    private final static String[] JAVASCRIPT_FILES = {"bootstrap.bundle.min.js", "jquery.min.js", "popper.min.js", "jquery.serializeObject.min.js", "index.js"};
    private final static String[] CSS_FILES = {"bootstrap.min.css", "index.css"};
    private final static String JNA_FILES_DIR = "win32-x86";
    private final static String[] CONF_FILES = {"docdes2.des"};
    private final static String STATIC_FILES_DIR = "static";
    public final static String NATIVE_FILES_DIR = "dll";
    private final static String CONF_FILES_DIR = "conf";
    private final static String IMAGES_FOLDER = "images";
    private final static String LOGO_IMAGE = "logo.png";
    private final static String JAVASCRIPT_FILES_DIR = STATIC_FILES_DIR + "/js";
    private final static String CSS_FILES_DIR = STATIC_FILES_DIR + "/css";
    private final static String INDEX_FILE = "index.html";
    /**
     * Captured once at class load, so later changes to user.dir do not affect where files are
     * cleaned up.
     */
    public final static String WORKING_DIR = System.getProperty("user.dir");
    private final static Logger LOG = Logger.getLogger(Main.class.getName());
    private static Server server;
    private static ServerConnector connector;
    private static HandlerList handlers;
    /**
     * Shared by startServer, which waits on it, and ShutdownHook, which notifies it.
     */
    private final static Object SERVICE_SYNC_OBJECT = new Object();
    private static TrayIcon trayIcon;

    private static void extractJavascript(ClassLoader classLoader) {
        /*
        Extract JavaScript files to the local computer (Rest Server)
         */

        for (String jsFile : JAVASCRIPT_FILES) {
            try {
                ClasspathExtractor.extractFile(classLoader, JAVASCRIPT_FILES_DIR, jsFile);
            } catch (IOException ex) {
                // Any failure to extract a script ends the process with status 1. Exiting runs the
                // shutdown hook.
                LOG.log(Level.SEVERE, "Error Extracting Configuration : {0}", ex.getMessage());
                System.exit(1);
            }
        }
        LOG.info("Done Extracting Javascript Files");
    }

    private static void extractCss(ClassLoader classLoader) {
        for (String cssFile : CSS_FILES) {
            try {
                ClasspathExtractor.extractFile(classLoader, CSS_FILES_DIR, cssFile);
            } catch (IOException ex) {
                // Any failure to extract a stylesheet ends the process with status 1.
                LOG.log(Level.SEVERE, "Error Extracting Configuration : {0}", ex.getMessage());
                System.exit(1);
            }
        }
        LOG.info("Done Extracting CSS Files");
    }

    private static void extractHtml(ClassLoader classLoader) {
        try {
            ClasspathExtractor.extractFile(classLoader, STATIC_FILES_DIR, INDEX_FILE);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Failed to extract static files{0}", ex.getMessage());
            // Without index.html the welcome page cannot be served, so startup stops with status
            // 1.
            System.exit(1);
        }
        LOG.info("Done Extracting Html Files");
    }

    private static void extractDlls(ClassLoader classLoader) {
        /*
        Extract Native files (dlls, ini, etc) configuration 
         */

        try {
            // Extract DLL Files
            for (String dllFile : DLL_FILES) {
                // One failing file stops the loop. The remaining files are not extracted and the
                // process exits with status 1.
                ClasspathExtractor.extractFile(classLoader, NATIVE_FILES_DIR, dllFile);
            }

            // extract the whole JNA files directory
            ClasspathExtractor.extractDirectory(JNA_FILES_DIR, WORKING_DIR + "/" + NATIVE_FILES_DIR, classLoader);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, "Error Extracting Native Libraries : {0}", ex.getMessage());
            System.exit(1);
        }
        LOG.info("Done Extracting Native Libraries");
    }

    private static void extractConfigurations(ClassLoader classLoader) {
        /*
        Extract Configuration files to the local computer (Rest Server)
         */
        for (String confFile : CONF_FILES) {
            try {
                ClasspathExtractor.extractFile(classLoader, CONF_FILES_DIR, confFile);
            } catch (IOException ex) {
                // Any failure to extract a configuration file ends the process with status 1.
                LOG.log(Level.SEVERE, "Error Extracting Configuration : {0}", ex.getMessage());
                System.exit(1);
            }
        }
        LOG.info("Done Extracting Configurations");
    }

    private static PopupMenu getPopupMenu() {
        PopupMenu rightClick = new PopupMenu();
        MenuItem exit = new MenuItem("Exit");
        exit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                displayTrayMessage("Webutils is shutting down");
                // Exiting runs the registered ShutdownHook.
                System.exit(0);
            }
        });
        rightClick.add(exit);
        return rightClick;
    }

    /**
     * Each call adds another stream handler to the root logger.
     */
    private static void checkRunMode() {
        /*
        Checks the runtime mode of execution and set the apporpriate configuration. 
         */
        // register a handler to logger so stream can be accessed
        registerStreamLogger();
        // Run mode is taken from the "mode" system property, development by default
        String runMode = System.getProperty("mode", "development");
        // Only "standalone" disables the databases and adds a file log. Any unrecognised value
        // behaves like "service".
        switch (runMode) {
            case "service":
                LOG.info("Running as service; databases are enabled");
                break;
            case "standalone":
                disableDatabases();
                LOG.info("Running standalone; databases are disabled");
                registerFileLogger();
                break;
            case "development":
                LOG.info("Running in development mode");
                break;
            default:
                LOG.info("Running in unkown mode; everything is enabled but caution is advised");
                break;
        }
        LOG.log(Level.INFO, "Running in directory {0}", System.getProperty("user.dir"));
    }

    private static void disableDatabases() {
        NitriteStoreService.getInstance().disable();
        DerbyStoreService.getInstance().disable();
    }

    private static void registerFileLogger() {
        try {
            Logger rootLogger = LogManager.getLogManager().getLogger("");
            // Create a file handler with one log file per day
            String pattern = "yyyy-MM-dd";
            SimpleDateFormat simpleDateFormat
                    = new SimpleDateFormat(pattern);
            String date = simpleDateFormat.format(new Date());
            // For example, logs/<yyyy-MM-dd>-bsn.log, one file per calendar day.
            String filename = "logs/" + date + "-bsn.log";
            LOG.log(Level.INFO, "Logging to file {0}", filename);
            // The handler is opened without append, so a second start on the same day replaces
            // that day's file. If the logs folder is missing, the IOException is caught below and
            // no file log is added.
            FileHandler fh = new FileHandler(filename);

            // Attached to the root logger, so records from every logger are written to the file.
            rootLogger.addHandler(fh);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
        } catch (IOException | SecurityException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static void startTrayIcon(ClassLoader classLoader) {
        if (SystemTray.isSupported()) {
            try {
                // Extract Tray Icon
                ClasspathExtractor.extractFile(classLoader, IMAGES_FOLDER, LOGO_IMAGE);
                try {
                    trayIcon = new TrayIcon(ImageIO.read(new File(IMAGES_FOLDER + "/" + LOGO_IMAGE)));
                    trayIcon.setImageAutoSize(true);
                    trayIcon.setToolTip("Milerel Web Utility is up an running");
                    trayIcon.setPopupMenu(getPopupMenu());
                    SystemTray.getSystemTray().add(trayIcon);
                    LOG.info("System tray loaded");
                } catch (AWTException | IOException ex) {
                    // Leaving trayIcon null makes displayTrayMessage do nothing, so startup
                    // continues without a tray.
                    trayIcon = null;
                    LOG.severe(ex.getMessage());
                    LOG.info("System tray Error");
                }
            } catch (IOException ex) {
                LOG.info("Cannot Load System Tray logo");
            }

        } else {
            LOG.info("System Tray is not supported");
        }
    }

    /**
     * This may be called at any time. It does nothing when the tray is unsupported or failed to
     * load.
     */
    public static void displayTrayMessage(String message) {
        if (trayIcon != null) {
            trayIcon.displayMessage(null, message, TrayIcon.MessageType.INFO);
        }
    }

    private static void registerStreamLogger() {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        rootLogger.addHandler(new StreamLogHandler());
    }

    private Main() {
        // Throwing here stops instances being created, even through reflection.
        throw new IllegalStateException("Main is a utility class");
    }

    public static void start(String[] args) {
        // call standard start method
        start();
    }

    public static void stop(String[] args) {
        // call standard stop method
        stop();
    }

    public static void main(String[] args) {
        start(args);
    }

    public static void cleanupRuntimeEnvironment() {
        // delete native files, static namespace, configuration, and logo
        FileUtils.deleteQuietly(new File(WORKING_DIR + "/" + NATIVE_FILES_DIR));
        // deleteQuietly ignores missing files, so this also works on a first run when nothing has
        // been extracted yet.
        FileUtils.deleteQuietly(new File(WORKING_DIR + "/" + STATIC_FILES_DIR));
        FileUtils.deleteQuietly(new File(WORKING_DIR + "/" + CONF_FILES_DIR));
        // Both the logo at the top of the working folder and the images folder are removed.
        FileUtils.deleteQuietly(new File(WORKING_DIR + "/" + LOGO_IMAGE));
        FileUtils.deleteQuietly(new File(WORKING_DIR + "/" + IMAGES_FOLDER));
        LOG.info("Cleaned native libs, static files, and configuration");
    }

    public static void prepareRuntimeEnvironment() {
        // Use the class loader that loaded the settings to extract the bundled resources
        ClassLoader classLoader = SettingsPersistence.getInstance().getClass().getClassLoader();

        // Load system tray ui
        startTrayIcon(classLoader);
        // The tray is started before extraction so progress messages can be shown while files are
        // extracted.
        displayTrayMessage("Webutils is starting up");

        // A runtime configuration section
        // Extract files timeconsuming
        extractDlls(classLoader);
        extractConfigurations(classLoader);
        extractJavascript(classLoader);
        extractCss(classLoader);
        extractHtml(classLoader);

        // Regardless of the existance of dlls or not, reset the path to include previously existed dlls
        String combinedPath = System.getProperty("java.library.path");
        // The extracted folder is appended, so directories already on the path are searched first.
        // On Windows "C:\lib" becomes "C:\lib;<WORKING_DIR>/dll".
        combinedPath += File.pathSeparator + WORKING_DIR + "/" + NATIVE_FILES_DIR;
        System.setProperty("java.library.path", combinedPath);
        // JNA reads its own property, so it gets the same combined value as java.library.path.
        System.setProperty("jna.library.path", combinedPath);
        LOG.log(Level.INFO, "Using Library Path : {0}", System.getProperty("java.library.path"));
        displayTrayMessage("Environment setup");

        // Reset the class loader's cached library paths so the new java.library.path is picked up
        try {
            // Clearing the cached sys_paths field makes the class loader rebuild its search list
            // from java.library.path on the next native library load. Without it, the path set
            // above would be ignored once any library had been loaded. Java 9 and later have no
            // such field and read the path given at start only; if the field cannot be set, the
            // process exits with -1.
            Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
            fieldSysPath.setAccessible(true);
            fieldSysPath.set(null, null);
        } catch (NoSuchFieldException e) {
            LOG.info("Library path is taken from the start command");
        } catch (IllegalAccessException e) {
            LOG.log(Level.SEVERE, "ReflectionsCrashed ", e);
            Runtime.getRuntime().exit(-1);
        }
    }

    /**
     * Configure and start the server.
     */
    public static void start() {
        // Each call to start() registers one more hook. The hook is what writes settings, closes
        // stores and releases the waiting server thread on exit.
        Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook()));
        LOG.log(Level.INFO, "Milerel Web Utility version {0} starting", GlobalConstants.getVersion());

        if (StationService.isUnix()) {
            LOG.info("Station is a Unix OS. This might cause issues");
        }

        // start the environemnt
        checkRunMode();
        // Cleanup runs before extraction, so every start begins from freshly extracted files
        // rather than leftovers from an earlier run.
        cleanupRuntimeEnvironment();
        prepareRuntimeEnvironment();

        // A runtime configuration section
        // Read settings after extracting the resources
        try {
            // A missing or unreadable settings file is not fatal; the server still starts.
            SettingsPersistence.getInstance().readSettings();
        } catch (IOException ex) {
            LOG.warning(ex.getMessage());
            LOG.info("Failed to read the settings file. File either does not exist or you do not have permission");
        }

        // Everything read now start server
        startServer();

    }

    public static void startServer() {
        try {
            // 1 - Configure the jetty server
            server = new Server(new QueuedThreadPool(128, 8));

            // Disable debug functions
            server.setDumpBeforeStop(false);
            server.setDumpAfterStart(false);

            // 3 - Register the API
            ServletContextHandler restApiHandler = new ServletContextHandler();
            ServletHolder restApiHolder = new ServletHolder(new ServletContainer());
            restApiHolder.setName("Jersey Rest API");
            // Set the directory where rest api classes exist
            restApiHolder.setInitParameter("jersey.config.server.provider.packages", "com.milerel.webutils.endpoints");
            restApiHolder.setInitParameter("jersey.config.server.provider.classnames", "org.glassfish.jersey.jackson.JacksonFeature");
            // Enable servlet asynchronosity for the rest api
            restApiHolder.setAsyncSupported(true);
            // Add the rest suppot to the servlet
            restApiHandler.addServlet(restApiHolder, "/*");

            // 2 - Register the static Resources (static/css/index.css) {html: static/index.html, css} etc
            ResourceHandler staticResourceHandler = new ResourceHandler();
            // Folder contents are never listed; only files and the welcome page are served.
            staticResourceHandler.setDirectoriesListed(false);
            // Use the default page as index html
            staticResourceHandler.setWelcomeFiles(new String[]{
                INDEX_FILE});
            // set the resource base as the static folder which contains the jquery, css, html files (/static/js/jquery.js)
            staticResourceHandler.setResourceBase("./" + STATIC_FILES_DIR);

            // Register multiple handler holders to the same server. So, it can service different resources
            handlers = new HandlerList();
            // Order matters here: handlers are tried in order until one handles the request
            handlers.addHandler(staticResourceHandler);
            handlers.addHandler(restApiHandler);
            server.setHandler(handlers);

            connector = new ServerConnector(server, new HttpConnectionFactory());
            connector.setAccepting(true);
            connector.setPort(8182);
            server.addConnector(connector);
            server.start();
            displayTrayMessage("Webutils is ready");
            // join() blocks until the server stops. The thread then waits until ShutdownHook calls
            // notifyAll on SERVICE_SYNC_OBJECT.
            server.join();
            synchronized (SERVICE_SYNC_OBJECT) {
                // Execution is stuck here until someone notifies the sync object
                SERVICE_SYNC_OBJECT.wait();
            }
            LOG.info("successfully shut down server");
        } catch (Exception ex) {
            LOG.severe(ex.getMessage());
        } finally {
            LOG.info("shut down Milerel Web Utility gracefully");
            displayTrayMessage("Webutils shut down");
        }
        // set all to null in this instance
        server = null;
        connector = null;
    }

    public static void stop() {
        // Exiting the JVM hands all cleanup to the shutdown hook; the server cannot be started
        // again in this process.
        System.exit(0);
    }

    public static String[] getDLL_FILES() {
        return DLL_FILES;
    }

    public static String[] getJAVASCRIPT_FILES() {
        return JAVASCRIPT_FILES;
    }

    public static String[] getCSS_FILES() {
        return CSS_FILES;
    }

    public static String getJNA_FILES_DIR() {
        return JNA_FILES_DIR;
    }

    public static String[] getCONF_FILES() {
        return CONF_FILES;
    }

    public static String getSTATIC_FILES_DIR() {
        return STATIC_FILES_DIR;
    }

    public static String getNATIVE_FILES_DIR() {
        return NATIVE_FILES_DIR;
    }

    public static String getCONF_FILES_DIR() {
        return CONF_FILES_DIR;
    }

    public static String getIMAGES_FOLDER() {
        return IMAGES_FOLDER;
    }

    public static String getJAVASCRIPT_FILES_DIR() {
        return JAVASCRIPT_FILES_DIR;
    }

    public static String getCSS_FILES_DIR() {
        return CSS_FILES_DIR;
    }

    public static String getINDEX_FILE() {
        return INDEX_FILE;
    }

    public static String getWORKING_DIR() {
        return WORKING_DIR;
    }

    public final static class ShutdownHook implements Runnable {

        /**
         * Only Main creates this hook.
         */
        private ShutdownHook() {
        }

        @Override
        public void run() {
            LOG.info("attempting to shut down");
            // Settings are written and stores are closed before the server is stopped.
            SettingsPersistence.getInstance().writeSettings();
            DerbyStoreService.getInstance().closeAllStorages();
            NitriteStoreService.getInstance().closeAllStorages();
            try {
                // Close the bankpos reader
                IBankPos bankPos = BankPosService.getInstance().getBankPos(ArabiBankPos.class);
                if (bankPos != null && bankPos instanceof ArabiBankPos) {
                    ((ArabiBankPos) bankPos).close();
                }
                // When the process exits before startServer has run, connector and server are
                // still null. The resulting exception is caught below, and the finally block still
                // cleans up.
                connector.setAccepting(false);
                connector.close();
                server.stop();
                try {
                    // Close COM library scanner in case it is open
                    if (ScannerService.getInstance().getWiaManager() != null) {
                        ScannerService.getInstance().getWiaManager().close();
                    }
                } catch (Exception ex) {
                    LOG.severe(ex.getMessage());
                }
            } catch (Exception ex) {
                LOG.severe(ex.getMessage());
            } finally {
                // This always runs, so extracted files are removed and the thread waiting in
                // startServer is released even if closing a device failed.
                cleanupRuntimeEnvironment();
                synchronized (SERVICE_SYNC_OBJECT) {
                    // Try to release the main thread if it is still running
                    SERVICE_SYNC_OBJECT.notifyAll();
                }
            }
        }
    }
}
