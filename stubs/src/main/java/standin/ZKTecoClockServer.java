/*
 * Stand-in for a ZKTeco time attendance server's REST API on localhost. It holds the punches it is
 * given (from a file at start, or addTransaction in-process) and answers from them:
 *
 *   POST /api-token-auth/          {"username":…,"password":…} gives {"token":…} for the right user
 *                                  and password, else 400 {"non_field_errors":[…]}.
 *   GET  /iclock/api/transactions/ with "Authorization: Token <t>" gives
 *                                  {"count","next","previous","data":[{"id","emp_code","punch_time",
 *                                  "punch_state"}]}, one page at a time (page, page_size), filtered
 *                                  by emp_code, punch_state, start_time and end_time (inclusive,
 *                                  "yyyy-MM-dd HH:mm:ss"); other parameters are ignored. "next" is
 *                                  the next page's URL, or null on the last page.
 *
 * Run: java -cp stubs.jar standin.ZKTecoClockServer port userName password transactionsFile [pageSize]
 * The file has one punch a line: emp_code,yyyy-MM-dd HH:mm:ss,punch_state (0 check in, 1 check
 * out, 2 break out, 3 break in, 4 overtime in, 5 overtime out).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ZKTecoClockServer implements Closeable {

    public static final int DEFAULT_PAGE_SIZE = 10;

    private final HttpServer server;
    private final String userName;
    private final String password;
    private final int pageSize;
    /** Each punch as {emp_code, punch_time, punch_state}, in the order given. */
    private final List<String[]> transactions = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    private ZKTecoClockServer(int port, String userName, String password, int pageSize) throws IOException {
        this.userName = userName;
        this.password = password;
        this.pageSize = pageSize;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api-token-auth/", this::tokenAuth);
        server.createContext("/iclock/api/transactions/", this::transactions);
        server.start();
    }

    /** Starts listening on localhost:port (0 picks a free port). */
    public static ZKTecoClockServer start(int port, String userName, String password, int pageSize) throws IOException {
        return new ZKTecoClockServer(port, userName, password, pageSize);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void addTransaction(String empCode, String punchTime, String punchState) {
        transactions.add(new String[]{empCode, punchTime, punchState});
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: standin.ZKTecoClockServer port userName password transactionsFile [pageSize]");
            System.exit(2);
        }
        int pageSize = args.length > 4 ? Integer.parseInt(args[4]) : DEFAULT_PAGE_SIZE;
        ZKTecoClockServer clock = start(Integer.parseInt(args[0]), args[1], args[2], pageSize);
        for (String line : Files.readAllLines(Path.of(args[3]), StandardCharsets.UTF_8)) {
            String[] fields = line.split(",", 3);
            if (fields.length == 3) {
                clock.addTransaction(fields[0].trim(), fields[1].trim(), fields[2].trim());
            }
        }
        System.out.println("ZKTeco clock stand-in listening on " + clock.server.getAddress() + " with "
                + clock.transactions.size() + " transactions");
    }

    private void tokenAuth(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"detail\":\"Method \\\"" + exchange.getRequestMethod() + "\\\" not allowed.\"}");
            return;
        }
        String body = Http.body(exchange);
        if (userName.equals(Json.value(body, "username")) && password.equals(Json.value(body, "password"))) {
            byte[] bytes = new byte[20];
            random.nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            tokens.add(token);
            send(exchange, 200, "{\"token\":" + Json.quote(token) + "}");
        } else {
            send(exchange, 400, "{\"non_field_errors\":[\"Unable to log in with provided credentials.\"]}");
        }
    }

    private void transactions(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"detail\":\"Method \\\"" + exchange.getRequestMethod() + "\\\" not allowed.\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) {
            send(exchange, 401, "{\"detail\":\"Authentication credentials were not provided.\"}");
            return;
        }
        if (!authorization.startsWith("Token ") || !tokens.contains(authorization.substring(6).trim())) {
            send(exchange, 401, "{\"detail\":\"Invalid token.\"}");
            return;
        }
        Map<String, String> params = Http.form(exchange.getRequestURI().getRawQuery());
        int page;
        int size;
        try {
            page = Integer.parseInt(params.getOrDefault("page", "1"));
            size = Integer.parseInt(params.getOrDefault("page_size", String.valueOf(pageSize)));
        } catch (NumberFormatException ex) {
            send(exchange, 404, "{\"detail\":\"Invalid page.\"}");
            return;
        }

        // positions in a snapshot of the punches: a punch's id is its position + 1
        List<String[]> all = List.copyOf(transactions);
        List<Integer> matching = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            String[] punch = all.get(i);
            if (matches(params, "emp_code", punch[0]) && matches(params, "punch_state", punch[2])
                    && (!params.containsKey("start_time") || punch[1].compareTo(params.get("start_time")) >= 0)
                    && (!params.containsKey("end_time") || punch[1].compareTo(params.get("end_time")) <= 0)) {
                matching.add(i);
            }
        }
        int pages = Math.max(1, (matching.size() + size - 1) / Math.max(1, size));
        if (page < 1 || size < 1 || page > pages) {
            send(exchange, 404, "{\"detail\":\"Invalid page.\"}");
            return;
        }

        StringBuilder data = new StringBuilder();
        for (int i = (page - 1) * size; i < Math.min(matching.size(), page * size); i++) {
            String[] punch = all.get(matching.get(i));
            data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(matching.get(i) + 1)
                    .append(",\"emp_code\":").append(Json.quote(punch[0]))
                    .append(",\"punch_time\":").append(Json.quote(punch[1]))
                    .append(",\"punch_state\":").append(Json.quote(punch[2])).append('}');
        }
        send(exchange, 200, "{\"count\":" + matching.size()
                + ",\"next\":" + (page < pages ? Json.quote(pageUrl(exchange, params, page + 1)) : "null")
                + ",\"previous\":" + (page > 1 ? Json.quote(pageUrl(exchange, params, page - 1)) : "null")
                + ",\"msg\":\"\",\"code\":0,\"data\":[" + data + "]}");
    }

    private static boolean matches(Map<String, String> params, String name, String value) {
        return !params.containsKey(name) || params.get(name).equals(value);
    }

    /** This request's URL with its page parameter set to the given page. */
    private static String pageUrl(HttpExchange exchange, Map<String, String> params, int page) {
        StringBuilder url = new StringBuilder("http://").append(exchange.getRequestHeaders().getFirst("Host"))
                .append(exchange.getRequestURI().getPath()).append('?');
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!"page".equals(param.getKey())) {
                url.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8)).append('&');
            }
        }
        return url.append("page=").append(page).toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        Http.send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
