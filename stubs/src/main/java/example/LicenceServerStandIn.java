// Stand-in for the vendor's licence server: it refuses every request.
package example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on 127.0.0.1 that answers every request with HTTP 403 and a refusal text naming
 * the refused action (the last part of the request path).
 */
public class LicenceServerStandIn {

    private final HttpServer server;

    private LicenceServerStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts on a free loopback port.
     */
    public static LicenceServerStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String action = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = ("The licence server refused the request '" + action + "'.").getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return new LicenceServerStandIn(server);
    }

    /**
     * The base URL for the setting lm.server.url.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
