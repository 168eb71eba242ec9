/*
 * Downloads an update manifest as a JSON array, then each file it lists to a local path. doUpdate
 * submits an UpdateCallable to a shared single-thread executor, so updates run one at a time. The
 * callable blocks on the manifest Future, then on each file download in manifest order, and
 * returns true only when none of them failed. All requests share one AsyncHttpClient set to follow
 * redirects, with responses handled by DownloadMonitor and ManifestDownloadMonitor.
 */
package com.milerel.webutils.updater;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.AsyncHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.HttpResponseBodyPart;
import org.asynchttpclient.HttpResponseStatus;
import org.asynchttpclient.Response;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class Updater {

    private String from;
    private String to;
    private String serviceUrl;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(1);
    private static final AsyncHttpClient CLIENT = Dsl.asyncHttpClient(Dsl.config().setFollowRedirect(true));

    public Updater(String from, String to, String serviceUrl) throws Exception {
        this.from = from;
        this.to = to;
        this.serviceUrl = serviceUrl;
    }

    private class UpdateCallable implements Callable<Boolean> {

        private final ArrayList<Future> runningDownloads;

        public UpdateCallable() {
            this.runningDownloads = new ArrayList<>();
        }

        @Override
        public Boolean call() {
            try {
                // Blocks on the manifest request, and a failed request or an unparsable body
                // surfaces here as ExecutionException.
                JSONArray manifest = downloadManifest(from, to, serviceUrl).get();
                update(manifest);
            } catch (InterruptedException | ExecutionException | CompletionException ex) {
                Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
            return true;
        }

        //update the local file structure based on the manifest
        public void update(JSONArray manifest) {
            // Entries download one at a time in array order, and the first failure stops the loop.
            // For example, with entries A, B and C where B answers 404, A is replaced, B's
            // destination is left truncated and C is untouched.
            manifest.forEach(fileDetails -> {
                // Each entry must be an object holding string fileUrl and fileDestination values,
                // and any other shape throws ClassCastException, which is not caught here.
                JSONObject file = (JSONObject) fileDetails;
                try {
                    downloadFile((String) file.get(FILE_URL), (String) file.get(FILE_DESTINATION)).get();
                } catch (InterruptedException | ExecutionException ex) {
                    throw new CompletionException(ex);
                }
            });
        }

        private Future<Void> downloadFile(String fileUrl, String destination) {
            return CLIENT.prepareGet(fileUrl)
                    .execute(new DownloadMonitor(fileUrl, destination));
        }

        private class DownloadMonitor implements AsyncHandler<Void> {

            private FileOutputStream fileOutputStream;
            private String fileUrl;
            private String destination;
            private File destinationFile;

            public DownloadMonitor(String fileUrl, String destination) {
                this.fileUrl = fileUrl;
                this.destination = destination;
                this.destinationFile = new File(destination);
                if (!this.destinationFile.exists() && this.destinationFile.getParentFile() != null) {
                    this.destinationFile.getParentFile().mkdirs();
                }
                try {
                    // Opening the stream truncates an existing destination at once, before any
                    // response arrives, so a request that later fails leaves an empty file.
                    this.fileOutputStream = new FileOutputStream(this.destinationFile);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            @Override
            public AsyncHandler.State onStatusReceived(HttpResponseStatus status) throws Exception {
                // Any status other than 200 fails the download with this IOException, which
                // reaches update through get.
                if (status.getStatusCode() != 200) {
                    throw new IOException(fileUrl + " answered " + status.getStatusCode() + " " + status.getStatusText());
                }
                return AsyncHandler.State.CONTINUE;
            }

            @Override
            public AsyncHandler.State onHeadersReceived(HttpHeaders headers) throws Exception {
                // On a Location header, a new request with its own monitor reopens the destination
                // and this one is aborted. The new request's Future is not kept.
                if (headers.contains("Location")) {
                    this.fileUrl = headers.get("Location");
                    downloadFile(fileUrl, destination);
                    return AsyncHandler.State.ABORT;
                }
                return AsyncHandler.State.CONTINUE;
            }

            @Override
            public AsyncHandler.State onBodyPartReceived(HttpResponseBodyPart bodyPart) throws Exception {
                // Each part is written at the stream's current position, so parts land in arrival
                // order.
                this.fileOutputStream.getChannel().write(bodyPart.getBodyByteBuffer());
                return AsyncHandler.State.CONTINUE;
            }

            /**
             * Closes the stream on failure so the partly written file is released.
             */
            @Override
            public void onThrowable(Throwable throwable) {
                try {
                    this.fileOutputStream.close();
                } catch (IOException ex) {
                    Logger.getLogger(Updater.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            @Override
            public Void onCompleted() throws Exception {
                this.fileOutputStream.close();
                return null;
            }
        }
    }

    public Future<Boolean> doUpdate() {
        return EXECUTOR.submit(new UpdateCallable());
    }

    public Future<JSONArray> downloadManifest(String from, String to, String serviceUrl) {
        // Only serviceUrl is requested, and from and to are held by the monitor just to pass on
        // when following a Location header.
        return CLIENT.prepareGet(serviceUrl)
                .execute(new ManifestDownloadMonitor(from, to));
    }

    private class ManifestDownloadMonitor extends AsyncCompletionHandler<JSONArray> {

        String from;
        String to;

        public ManifestDownloadMonitor(String from, String to) {
            this.from = from;
            this.to = to;
        }

        @Override
        public AsyncHandler.State onStatusReceived(HttpResponseStatus status) throws Exception {
            return super.onStatusReceived(status);
        }

        @Override
        public AsyncHandler.State onHeadersReceived(HttpHeaders headers) throws Exception {
            // Same redirect handling as DownloadMonitor: a new request is started and this one
            // aborted.
            if (headers.contains("Location")) {
                String redirect = headers.get("Location");
                downloadManifest(from, to, redirect);
                return AsyncHandler.State.ABORT;
            }
            return super.onHeadersReceived(headers);
        }

        @Override
        public AsyncHandler.State onBodyPartReceived(HttpResponseBodyPart bodyPart) throws Exception {
            return super.onBodyPartReceived(bodyPart);
        }

        /**
         * Does nothing, so failures are not logged here and show only where the Future is read.
         */
        @Override
        public void onThrowable(Throwable throwable) {
        }

        @Override
        public JSONArray onCompleted(Response response) throws Exception {
            // The whole body is parsed as one JSON value and cast to an array, for example
            // [{"fileUrl": "u", "fileDestination": "lib/a.jar"}]. A ParseException or a non-array
            // value fails the Future.
            String responseBody = response.getResponseBody();
            return (JSONArray) new JSONParser().parse(responseBody);
        }
    }
    /**
     * Keys that update reads from each manifest entry.
     */
    private static final String FILE_URL = "fileUrl";
    private static final String FILE_DESTINATION = "fileDestination";

}
