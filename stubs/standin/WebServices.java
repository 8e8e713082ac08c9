// Stand-in for the web services outside the app (the product search service, Google Places and
// Directions, the payment gateways): one small HTTP server on this machine, at the address the
// setting Constants.WEB_SERVICES names. Tests and the start command start it.
package standin;

import com.solrino.modules.constants.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebServices {

    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        URI uri = URI.create(Constants.WEB_SERVICES);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/search", new Search());
        server.createContext("/maps/api/place", new Places());
        server.createContext("/maps/api/directions", new Directions());
        server.createContext("/payments", new Payments());
        server.start();
    }

    /** The running server, so that a test can answer a path in its own way. */
    public static HttpServer server() {
        return server;
    }

    /** The query parameters of a request, URL-decoded. */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) params.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
