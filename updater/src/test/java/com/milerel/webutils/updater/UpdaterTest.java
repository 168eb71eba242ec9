/*
 * Tests the updater by running Main as a separate JVM whose working folder is run, with the
 * manifest URL passed in the serviceURL property. The wrapper stub is put on PATH, and all output
 * goes to run/updater.log. Other tests call Updater directly: downloadManifest and doUpdate return
 * futures that the tests wait on for up to 10 seconds. UpdateServer serves the folder built by
 * files(), and its served() list shows which paths were requested. The helpers at the end poll
 * files with 30 second deadlines and put the updater log into their failure messages.
 */
package com.milerel.webutils.updater;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.UpdateServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The updater as it runs at the station: its own process watching tmp.props in its working folder, the update
 * server stand-in, and the service wrapper stand-in (stubs/bin/MilerelWebUtils.exe) on the PATH.
 */
class UpdaterTest {

    /**
     * The wrapper stub writes each command it receives to this file in the run folder, for example
     * //SS and then //RS for MilerelWebUtils. If the file is absent, the service was never stopped
     * or restarted.
     */
    private static final String WRAPPER_LOG = "MilerelWebUtils.log";

    @TempDir
    Path dir;

    @Test
    void anotherVersionStopsDownloadsEveryFileAndRestartsTheSameVersionNothing() throws Exception {
        Path served = files();
        Path run = Files.createDirectories(dir.resolve("run"));
        try (UpdateServer server = UpdateServer.start(0, served, null)) {
            Process updater = startUpdater(run, server.manifestUrl());
            try {
                // Here preferredVersion equals currentVersion (1.0.0), so the updater only logs
                // that it is skipping the update. Nothing may be requested from the server, and
                // the wrapper must not be called.
                writeUntilLogged(run, "skipping update", () -> writeTmpProps(run, "1.0.0"));
                assertEquals(List.of(), server.served());
                assertFalse(Files.exists(run.resolve(WRAPPER_LOG)));

                // The watcher has already reported a change, so a single write is enough here.
                writeTmpProps(run, "1.0.1");
                await(run.resolve(WRAPPER_LOG), "//RS");
                // The service must be stopped and then restarted, once each and in that order.
                assertEquals(List.of("//SS MilerelWebUtils", "//RS MilerelWebUtils"), Files.readAllLines(run.resolve(WRAPPER_LOG)));
                assertTrue(log(run).contains("Update Completed"), log(run));
                // The bytes are compared directly, so any line ending or encoding change made
                // while downloading the text file or the binary one would fail the test.
                for (String file : List.of("app.txt", "lib/x.bin")) {
                    assertArrayEquals(Files.readAllBytes(served.resolve(file)), Files.readAllBytes(run.resolve(file)), file);
                }
            } finally {
                // Forcing the child JVM down in finally keeps a failed assertion from leaving it
                // running against the temp folder.
                updater.destroyForcibly();
            }
        }
    }

    @Test
    void manifestIsReadFromTheServedJsonAlsoWhenRedirected() throws Exception {
        try (UpdateServer server = UpdateServer.start(0, files(), null)) {
            JSONArray manifest = new Updater("1.0.0", "1.0.1", server.manifestUrl())
                    .downloadManifest("1.0.0", "1.0.1", server.manifestUrl()).get(10, TimeUnit.SECONDS);
            assertEquals(2, manifest.size());
            JSONObject first = (JSONObject) manifest.get(0);
            assertEquals(server.fileUrl("app.txt"), first.get("fileUrl"));
            assertEquals("app.txt", first.get("fileDestination"));
            // movedUrl makes the server answer with a redirect, and the manifest reached through
            // it must equal the one fetched directly.
            assertEquals(manifest, new Updater("1.0.0", "1.0.1", server.manifestUrl())
                    .downloadManifest("1.0.0", "1.0.1", server.movedUrl(server.manifestUrl())).get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void manifestNotJsonFailsTheUpdateWithoutDownloads() throws Exception {
        try (UpdateServer server = UpdateServer.start(0, files(), null)) {
            // The manifest URL points at app.txt, which is not JSON. doUpdate completes with
            // false, and the only request made is for that file.
            assertFalse(new Updater("1.0.0", "1.0.1", server.fileUrl("app.txt")).doUpdate().get(10, TimeUnit.SECONDS));
            assertEquals(List.of("/files/app.txt"), server.served());
        }
    }

    @Test
    void redirectedFileIsInstalledAndAMissingFileFailsTheUpdateAllOnOneClient() throws Exception {
        Path served = files();
        Path run = dir.resolve("run");
        try (UpdateServer server = UpdateServer.start(0, served, null)) {
            Path moved = served.resolve("moved.json");
            // The destination is an absolute path under run, which this test never creates, so the
            // install itself must leave app.txt there.
            Files.writeString(moved, manifest(server.movedUrl(server.fileUrl("app.txt")), run.resolve("app.txt")));
            assertTrue(new Updater("1.0.0", "1.0.1", server.fileUrl("moved.json")).doUpdate().get(10, TimeUnit.SECONDS));
            assertArrayEquals(Files.readAllBytes(served.resolve("app.txt")), Files.readAllBytes(run.resolve("app.txt")));

            Files.writeString(served.resolve("missing.json"), manifest(server.fileUrl("none.txt"), run.resolve("none.txt")));
            assertFalse(new Updater("1.0.0", "1.0.1", server.fileUrl("missing.json")).doUpdate().get(10, TimeUnit.SECONDS));
            // After the failed download none.txt exists but is empty, so the body of the server's
            // error response was not written into it.
            assertEquals("", Files.readString(run.resolve("none.txt")), "the error page is not installed");
        }
        // This counts threads across the whole test JVM. Exactly one AsyncHttpClient timer is
        // expected, so every Updater created here shares one HTTP client.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("AsyncHttpClient-timer")).count());
    }

    @Test
    void propsWithoutVersionsIsLoggedAndSigtermEndsTheUpdater() throws Exception {
        Path run = Files.createDirectories(dir.resolve("run"));
        // The props written below carry no versions, so this service URL is never contacted.
        Process updater = startUpdater(run, "http://localhost:1/none");
        try {
            // Only stationId is written, with no preferredVersion or currentVersion, and the
            // updater must log a format problem.
            writeUntilLogged(run, "problem with the format", () -> Files.writeString(run.resolve("tmp.props"), "stationId=7\n"));
            assertFalse(Files.exists(run.resolve(WRAPPER_LOG)));
            // destroy asks for a normal termination, which is SIGTERM on Unix. waitFor then checks
            // that the process really ends within 10 seconds.
            updater.destroy();
            assertTrue(updater.waitFor(10, TimeUnit.SECONDS), "the updater hangs on SIGTERM");
        } finally {
            updater.destroyForcibly();
        }
    }

    /** A manifest of one file. */
    @SuppressWarnings("unchecked")
    private static String manifest(String fileUrl, Path destination) {
        // fileUrl and fileDestination are the keys the updater reads from each manifest entry, as
        // the redirect test checks.
        JSONObject file = new JSONObject();
        file.put("fileUrl", fileUrl);
        file.put("fileDestination", destination.toString());
        JSONArray manifest = new JSONArray();
        manifest.add(file);
        return manifest.toJSONString();
    }

    /** A folder to serve: a text file and a binary one in a sub folder. */
    private Path files() throws IOException {
        // This creates served/lib. resolveSibling places app.txt in served itself, beside lib.
        Path served = Files.createDirectories(dir.resolve("served/lib"));
        // nanoTime gives the content a different value on each run, so a copy left over from an
        // earlier run cannot match.
        Files.writeString(served.resolveSibling("app.txt"), "version 1.0.1 " + System.nanoTime());
        // The bytes include 0, 255, LF and CR, which a text-mode transfer would alter.
        Files.write(served.resolve("x.bin"), new byte[]{0, 1, 2, (byte) 255, 10, 13});
        return served.getParent();
    }

    private static Process startUpdater(Path run, String serviceUrl) throws IOException {
        // The child uses the same java binary and class path as the test. Its working folder is
        // run, so Main watches run/tmp.props, and stderr is merged into updater.log.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-DserviceURL=" + serviceUrl, "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .directory(run.toFile()).redirectErrorStream(true).redirectOutput(run.resolve("updater.log").toFile());
        // stubs/bin is found from basedir (or the current folder) and placed first on PATH, so the
        // stub is found before anything else with the same name.
        Path wrapper = Path.of(System.getProperty("basedir", "."), "..", "stubs", "bin").toAbsolutePath().normalize();
        builder.environment().put("PATH", wrapper + File.pathSeparator + System.getenv("PATH"));
        return builder.start();
    }

    /** Writes tmp.props as the service's stationService set does. */
    private static void writeTmpProps(Path run, String preferredVersion) throws IOException {
        // currentVersion is always 1.0.0, so only preferredVersion decides whether an update is
        // needed.
        Properties props = new Properties();
        props.setProperty("preferredVersion", preferredVersion);
        props.setProperty("currentVersion", "1.0.0");
        try (OutputStream out = Files.newOutputStream(run.resolve("tmp.props"))) {
            props.store(out, null);
        }
    }

    /**
     * This interface exists because Runnable cannot throw IOException, and the writes passed in
     * here can.
     */
    private interface Write {
        void run() throws IOException;
    }

    /** The watcher notes the file's time when it starts: write until the log shows a change seen. */
    private static void writeUntilLogged(Path run, String text, Write write) throws Exception {
        // The log is checked before each write, and the writes repeat once a second for up to 30
        // seconds. A timeout fails the test with the log's contents.
        for (long end = System.currentTimeMillis() + 30000; !log(run).contains(text); Thread.sleep(1000)) {
            assertTrue(System.currentTimeMillis() < end, log(run));
            write.run();
        }
    }

    private static String log(Path run) throws IOException {
        Path log = run.resolve("updater.log");
        // This returns an empty string until the child process has created the log.
        return Files.exists(log) ? Files.readString(log) : "";
    }

    private static void await(Path file, String text) throws Exception {
        // The file is polled every 200 ms for up to 30 seconds. A file that does not exist yet
        // counts as not containing the text.
        for (long end = System.currentTimeMillis() + 30000; !(Files.exists(file) && Files.readString(file).contains(text)); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "no " + text + " in " + file + "\n" + log(file.getParent()));
        }
    }
}
