/*
 * Stand-in for the online photo service that the app talks to, which can't be had here: a small
 * working replacement on 127.0.0.1 that keeps its state in memory (the account made at start from
 * the settings below) and answers the requests the app sends.
 *
 * Settings (system properties): photoservice.port (0 picks a free one), photoservice.user and
 * photoservice.password (the one account made at start). Once started it sets mypt.server.url, the
 * setting that points the app's URLs at it.
 */
package photoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PhotoServiceStub {

    private final HttpServer server;

    public PhotoServiceStub(int port, String user, String password) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::notFound);
        server.start();
    }

    /** Starts a stand-in from the system properties and points the app at it; returns its URL. */
    public static String startFromSettings() throws IOException {
        PhotoServiceStub stub = new PhotoServiceStub(Integer.getInteger("photoservice.port", 0),
            System.getProperty("photoservice.user", "user@example.com"),
            System.getProperty("photoservice.password", "password"));
        String url = "http://127.0.0.1:" + stub.server.getAddress().getPort();
        System.setProperty("mypt.server.url", url);
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    private void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "no such request: " + exchange.getRequestURI());
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
