/*
 * Starts the updater by registering a PropsFileCallback on tmp.props in the working folder through
 * FileChangeListener, and stop ends the process with status 0. A one-thread executor and the Java
 * home and working folder are captured when the class loads and handed out through getters for
 * other code to share.
 */
package com.milerel.webutils.updater;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class Main {

    /**
     * With one thread, tasks submitted through getService run one after another in the order they
     * were submitted.
     */
    private static final ExecutorService SERVICE = Executors.newFixedThreadPool(1);
    private static final Logger LOG = Logger.getLogger(Main.class.getName());
    private static final String JAVA_HOME = System.getProperty("java.home");
    private static final String CURRENT_DIR = System.getProperty("user.dir");
    private static final String TMP_PROPS = "tmp.props";

    public static void main(String args[]) {
        start(args);
    }

    public static void start(String[] args) {
        start();
    }

    public static void start() {
        // The path is built from user.dir at call time, so the watched file is tmp.props directly
        // inside the process's working folder.
        File file = new File(System.getProperty("user.dir") + "/" + TMP_PROPS);
        FileChangeListener.addListener(file, new PropsFileCallback());
    }

    public static void stop(String[] args) {
        stop();
    }

    public static void stop() {
        System.exit(0);
    }

    public static ExecutorService getService() {
        return SERVICE;
    }

    public static String getJavaHome() {
        return JAVA_HOME;
    }

    public static String getCurrentDir() {
        return CURRENT_DIR;
    }
}
