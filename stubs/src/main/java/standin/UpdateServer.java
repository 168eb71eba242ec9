/*
 * Stand-in for the update server that the updater's serviceURL points at: an HTTP server on localhost
 * that serves the update manifest of a folder and the files it lists.
 * Run: java -cp stubs/target/stubs-1.0.0.jar standin.UpdateServer [port] [folder] [destinationRoot]
 * (defaults 8195, the current folder, none).
 *
 * GET /updater/v1/update  the manifest: a JSON array with one {"fileUrl":…,"fileDestination":…} for
 *                         every file under the folder; the destination is the file's path relative to
 *                         the folder, under destinationRoot when given.
 * GET /files/PATH         the content of the file PATH of the folder (404 when there is none).
 * GET /moved/PATH         a redirect (302) to /PATH.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class UpdateServer implements Closeable {

    public static final int DEFAULT_PORT = 8195;
    public static final String MANIFEST_PATH = "/updater/v1/update";
    public static final String FILES_PATH = "/files/";
    public static final String MOVED_PATH = "/moved";

    private final HttpServer server;
    private final Path folder;
    private final String destinationRoot;
    private final List<String> served = new CopyOnWriteArrayList<>();

    private UpdateServer(int port, Path folder, String destinationRoot) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.destinationRoot = destinationRoot;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(MANIFEST_PATH, exchange -> answer(exchange, 200, manifest().getBytes(StandardCharsets.UTF_8)));
        server.createContext(FILES_PATH, this::serveFile);
        server.createContext(MOVED_PATH + "/", exchange -> {
            String target = base() + exchange.getRequestURI().getPath().substring(MOVED_PATH.length());
            exchange.getResponseHeaders().set("Location", target);
            answer(exchange, 302, ("Moved to " + target + "\n").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    /**
     * Starts serving the folder.
     *
     * @param port            the port on localhost (0 for any free one)
     * @param folder          the folder whose files make the update
     * @param destinationRoot the folder the manifest puts the files under, or null for relative destinations
     * @return the running server, stopped by close()
     */
    public static UpdateServer start(int port, Path folder, String destinationRoot) throws IOException {
        return new UpdateServer(port, folder, destinationRoot);
    }

    public String manifestUrl() {
        return base() + MANIFEST_PATH;
    }

    public String fileUrl(String relativePath) {
        return base() + FILES_PATH + relativePath;
    }

    /** The same URL of this server by way of a redirect. */
    public String movedUrl(String url) {
        return base() + MOVED_PATH + url.substring(base().length());
    }

    /** The paths of the requests answered so far, oldest first. */
    public List<String> served() {
        return served;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private String manifest() throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).sorted().map(file -> {
                String relative = folder.relativize(file).toString().replace('\\', '/');
                String destination = destinationRoot == null ? relative : destinationRoot + "/" + relative;
                return "{\"fileUrl\":" + Json.quote(fileUrl(relative)) + ",\"fileDestination\":" + Json.quote(destination) + "}";
            }).collect(Collectors.joining(",", "[", "]"));
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(FILES_PATH.length())).normalize();
        if (file.startsWith(folder) && Files.isRegularFile(file)) {
            answer(exchange, 200, Files.readAllBytes(file));
        } else {
            answer(exchange, 404, ("No file " + file + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        served.add(exchange.getRequestURI().getPath());
        Http.send(exchange, status, null, body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path folder = Path.of(args.length > 1 ? args[1] : ".");
        UpdateServer server = start(port, folder, args.length > 2 ? args[2] : null);
        System.out.println("Update server: manifest of " + server.folder + " at " + server.manifestUrl());
    }
}
