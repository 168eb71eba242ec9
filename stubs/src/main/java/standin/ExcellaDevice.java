/*
 * Stand-in for the Excella and Excella STX network check readers: an HTTP server on localhost that
 * feeds one check (standin.CheckDocument) per read request and answers with its code line and JPEG
 * front and back images. Run: java -cp stubs.jar standin.ExcellaDevice [port] (default 8190).
 *
 * Excella:      GET  /read?imaging=1&color=COL24&endorse=TEXT
 * Excella STX:  POST /stx/read with the same parameters as an application/x-www-form-urlencoded body
 *
 * imaging=0 leaves the images out, color other than COL24 gives grey images, and endorse (optional)
 * is printed on the back. The answer is text/plain, one key=value per line:
 * micr=CODE LINE, format=jpeg, front=BASE64, back=BASE64.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public final class ExcellaDevice {

    public static final int DEFAULT_PORT = 8190;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Excella stand-in listening on " + server.getAddress());
    }

    /**
     * Starts the device on 127.0.0.1; port 0 takes a free one (server.getAddress().getPort()).
     * server.stop(0) ends it.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/read", exchange -> answer(exchange, "GET", exchange.getRequestURI().getRawQuery()));
        server.createContext("/stx/read", exchange -> answer(exchange, "POST", Http.body(exchange)));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String method, String form) throws IOException {
        if (!method.equals(exchange.getRequestMethod())) {
            send(exchange, 405, "only " + method + " is allowed here\n");
            return;
        }
        Map<String, String> params = Http.form(form);
        boolean imaging = !"0".equals(params.getOrDefault("imaging", "1"));
        boolean color = "COL24".equalsIgnoreCase(params.getOrDefault("color", "COL24"));
        String endorse = params.get("endorse");

        CheckDocument check = CheckDocument.feed();
        String codeLine = check.e13b();
        StringBuilder body = new StringBuilder("micr=").append(codeLine).append('\n');
        if (imaging) {
            Base64.Encoder encoder = Base64.getEncoder();
            body.append("format=jpeg\n")
                    .append("front=").append(encoder.encodeToString(CheckDocument.encode(check.front(codeLine, color), "jpeg"))).append('\n')
                    .append("back=").append(encoder.encodeToString(CheckDocument.encode(check.back(endorse, color), "jpeg"))).append('\n');
        }
        System.out.println(exchange.getRequestURI().getPath() + " read " + codeLine + (endorse != null ? ", endorsed: " + endorse : ""));
        send(exchange, 200, body.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        Http.send(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
