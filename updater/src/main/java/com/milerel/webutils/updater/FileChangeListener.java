/*
 * Polls files for modification and hands each changed file to a callback. Each addListener call
 * wraps the file and callback in a FileChangeWatcher and schedules it on one shared single-thread
 * scheduler, so all watchers run one after another and a slow callback delays every other file's
 * check.
 */
package com.milerel.webutils.updater;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class FileChangeListener{
   private static final ScheduledExecutorService SERVICE = Executors.newScheduledThreadPool(1);

    public interface FileChangeCallback{
        void onChange(File input) throws Exception;
    }

    static private class FileChangeWatcher implements Runnable{
        private final File file;
        private final FileChangeCallback callback;
        private Long lastModified;
        private static final Logger LOG = Logger.getLogger(FileChangeWatcher.class.getName());

        public FileChangeWatcher(File file, FileChangeCallback callback){
            this.file = file;
            // The timestamp at registration is the baseline, so an existing file triggers nothing
            // until it is modified again.
            this.lastModified = file.lastModified();
            this.callback = callback;
        }

        @Override
        public void run() {

            if (this.file.lastModified() > this.lastModified) {
                try {
                    if(file.exists()){
                        // Stored before the callback runs, so a callback that throws is not
                        // retried until the timestamp changes again.
                        this.lastModified = this.file.lastModified();
                        this.callback.onChange(this.file);
                    }
                } catch (Exception ex) {
                    // Catching here keeps the task scheduled, since an exception escaping run
                    // would cancel all later runs.
                    LOG.severe(ex.getMessage());
                }
            }
        }
    }


    public FileChangeListener() {
    }

    public static void addListener(File input, FileChangeCallback callback) {
        // The first check runs at once, then every 5 seconds.
        SERVICE.scheduleAtFixedRate(new FileChangeWatcher(input, callback), 0, 5, TimeUnit.SECONDS);
    }

    public void addListener(File input, FileChangeCallback callback,Long time, TimeUnit timeUnit){
        SERVICE.scheduleAtFixedRate(new FileChangeWatcher(input, callback), 0, time, timeUnit);

    }
}
