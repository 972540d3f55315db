// Stand-in for the webhook receiver and the GeoIP service: a loopback-only HTTP server that prints and keeps
// every POST it receives and answers GET /geoip/ADDRESS from its own small table of loopback ranges.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * Each POST body is printed, answered with 200 and no body, then added to RECEIVED only after the
 * exchange closes, so a client can get its reply before the body appears there. A GET outside the
 * three-range table, or for a malformed address, gets 404 with no body.
 */
public final class HttpStandin {
    public static final List<String> RECEIVED = new CopyOnWriteArrayList<>();
    private static final String[][] RANGES = {
        {"127.0.0.0", "127.0.0.127", "Netherlands", "NL"},
        {"127.0.0.128", "127.0.0.255", "Japan", "JP"},
        {"127.0.1.0", "127.0.1.255", "Brazil", "BR"}};

    private HttpStandin() {}

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("HTTP stand-in listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            var path = exchange.getRequestURI().getPath();
            var status = 404;
            var answer = "";
            String body = null;
            if (exchange.getRequestMethod().equals("POST")) {
                body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("[webhook " + path + "] " + body);
                status = 200;
            } else if (path.startsWith("/geoip/")) {
                var address = number(path.substring(7));
                for (var range : RANGES) if (address >= number(range[0]) && address <= number(range[1])) { status = 200; answer = "{\"country\":\"" + range[2] + "\",\"countryCode\":\"" + range[3] + "\"}"; }
            }
            var bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            if (body != null) RECEIVED.add(body);
        });
        server.start();
        return server;
    }

    private static long number(String address) {
        var parts = address.split("\\.");
        if (parts.length != 4) return -1;
        var value = 0L;
        try { for (var part : parts) value = value * 256 + Integer.parseInt(part); } catch (NumberFormatException exception) { return -1; }
        return value;
    }
}
