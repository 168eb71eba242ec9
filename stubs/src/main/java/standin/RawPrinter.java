/*
 * Stand-in for a receipt printer's raw TCP port (AppSocket/JetDirect, 9100), the device that the raw
 * CUPS queue (socket://localhost:9100) sends to and whose cash drawer the service pops: it keeps the
 * bytes of every connection, one connection being one job.
 * Run: java -cp stubs/target/stubs-1.0.0.jar standin.RawPrinter [port]   (default 9100; prints each
 * job as hex on a line of its own).
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class RawPrinter implements Closeable {

    public static final int DEFAULT_PORT = 9100;

    private final ServerSocket server;
    private final List<byte[]> jobs = new CopyOnWriteArrayList<>();
    private final Consumer<byte[]> onJob;

    private RawPrinter(int port, Consumer<byte[]> onJob) throws IOException {
        this.onJob = onJob;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread accepter = new Thread(this::accept, "raw-printer-" + port);
        accepter.setDaemon(true);
        accepter.start();
    }

    /**
     * Starts listening on localhost.
     *
     * @param port the port (0 for any free one)
     * @return the running printer, stopped by close()
     */
    public static RawPrinter start(int port) throws IOException {
        return new RawPrinter(port, job -> { });
    }

    /** The jobs received so far, oldest first, each the bytes of one connection. */
    public List<byte[]> jobs() {
        return jobs;
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                byte[] job = in.readAllBytes();
                jobs.add(job);
                onJob.accept(job);
            } catch (IOException ex) {
                // closed, or the sender broke off: the next connection is a new job
            }
        }
    }

    static String hex(byte[] bytes) {
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new RawPrinter(port, job -> System.out.println(hex(job)));
        System.out.println("raw printer listening on localhost:" + port);
        Thread.currentThread().join();
    }
}
