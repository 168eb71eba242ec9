/*
 * Runs a socat process that joins two pseudo-terminals, linked as A and B inside a new temporary
 * folder, so a test can talk to a serial port without hardware. The constructor waits for the
 * links to appear. close stops the process and then removes the links and the folder.
 */
package com.milerel.webutils;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A pty pair from socat (pty,raw,echo=0,link=A pty,raw,echo=0,link=B) in a fresh folder: the
 * service opens {@link #a()}, a stand-in device opens {@link #b()}.
 */
public final class SocatPair implements AutoCloseable {

    private final Path dir;
    private final Process socat;

    public SocatPair() throws Exception {
        dir = Files.createTempDirectory("pty");
        // a() and b() only resolve names under dir, so they already work here, before the links
        // exist.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a(), "pty,raw,echo=0,link=" + b())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // This polls up to 100 times at 50 ms each, which gives socat about five seconds.
        for (int i = 0; i < 100 && !(Files.exists(dir.resolve("A")) && Files.exists(dir.resolve("B"))); i++) {
            Thread.sleep(50);
        }
        if (!Files.exists(dir.resolve("B"))) {
            // This stops socat and removes the folder before throwing, so a failed start leaves
            // nothing behind.
            close();
            throw new IllegalStateException("socat did not make the pty links in " + dir);
        }
    }

    public String a() {
        return dir.resolve("A").toString();
    }

    public String b() {
        return dir.resolve("B").toString();
    }

    @Override
    public void close() throws Exception {
        socat.destroy();
        // This waits for socat to exit before the links are deleted.
        socat.waitFor();
        Files.deleteIfExists(dir.resolve("A"));
        Files.deleteIfExists(dir.resolve("B"));
        // The folder goes last, because deleteIfExists fails on a folder that is not empty.
        Files.deleteIfExists(dir);
    }
}
