/*
 * Stand-in for the online photo service that the app talks to, which can't be had here: a small
 * working replacement on 127.0.0.1 that keeps its state in memory (the account made at start from
 * the settings below) and answers the requests the app sends.
 *
 * Settings (system properties): photoservice.port (0 picks a free one), photoservice.user and
 * photoservice.password (the one account made at start), photoservice.paused (the account starts
 * paused), photoservice.maintenance (the service reports maintenance), photoservice.update (the
 * service tells the app to update from the store), photoservice.storage (the
 * plan's storage in bytes) and photoservice.seed (a count of generated photos put in the library at
 * start, see seed). Once started it sets
 * mypt.server.url, the setting that points the app's URLs at it.
 *
 * The request families each have a file: NisApi (JSON API), XmlApi (XML API, login, uploads,
 * images), ConfApi (conf API form posts), Shares (share settings, share URLs and mails), LoginPage
 * (the web login page that sends the phone back to the app with a mypt:// link); State
 * holds the data, Images makes the thumbnails, Http reads requests and sends answers.
 */
package photoservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class PhotoServiceStub {

    private final HttpServer server;
    private final State state;

    public PhotoServiceStub(int port, String user, String password) throws IOException {
        // Thumbnails are drawn without a display.
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        state = new State(user, password, "http://127.0.0.1:" + server.getAddress().getPort());
        NisApi nis = new NisApi(state);
        XmlApi xml = new XmlApi(state);
        ConfApi conf = new ConfApi(state);
        server.createContext("/", this::notFound);
        route("/nis/api/auth", "POST", nis::handle);
        route("/nis/api/common", "POST", nis::handle);
        route("/conf/api/", null, conf::handle);
        route("/conf/maintenance.xml", "GET", xml::maintenance);
        route("/conf/mptpad.xml", "GET", xml::sharePad);
        route("/api/GetAuthToken", "GET", xml::authToken);
        route("/api/OpenSession", "GET", xml::openSession);
        route("/api/getuamemberinfo", "POST", xml::memberInfo);
        route("/api/manage", "PUT", xml::manage);
        route("/api/manage/image", "GET", xml::albumPhoto);
        route("/api/upload", "POST", xml::upload);
        route("/api/ShortUrl", "POST", exchange -> Shares.shortUrl(state, exchange));
        route("/s/", "GET", exchange -> Shares.redirect(state, exchange));
        route("/share/", "GET", exchange -> Shares.page(state, exchange));
        route("/login/", null, exchange -> LoginPage.handle(state, exchange));
        route("/media/", "GET", xml::media);
        route("/video/", "GET", xml::video);
        // Daemon threads, so a stand-in left running does not keep the JVM alive.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "photoservice");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void route(String path, String method, HttpHandler handler) {
        server.createContext(path, exchange -> {
            if (Boolean.getBoolean("photoservice.log")) {
                System.out.println("photoservice: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
            synchronized (state) {
                Shares.endExpired(state);
            }
            try {
                if (method != null && !method.equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "text/plain", "use " + method);
                } else {
                    handler.handle(exchange);
                }
            } catch (RuntimeException | IOException e) {
                send(exchange, 500, "text/plain", "stand-in failed: " + e);
            } finally {
                exchange.close();
            }
        });
    }

    /** Starts a stand-in from the system properties and points the app at it; returns its URL. */
    public static String startFromSettings() throws IOException {
        PhotoServiceStub stub = new PhotoServiceStub(Integer.getInteger("photoservice.port", 0),
            System.getProperty("photoservice.user", "user@example.com"),
            System.getProperty("photoservice.password", "password"));
        stub.seed(Integer.getInteger("photoservice.seed", 0));
        String url = "http://127.0.0.1:" + stub.server.getAddress().getPort();
        System.setProperty("mypt.server.url", url);
        return url;
    }

    /**
     * Puts count generated photos (shot a day apart) in the library: a folder "Trips" holding the
     * album "Beach", the shared album "Family" at the root and an empty album "Empty"; the photos
     * go in turn to Beach, Family and no album; the Beach photos carry a camera and a position. Nothing is
     * made for a count of 0.
     */
    public void seed(int count) {
        if (count <= 0) {
            return;
        }
        synchronized (state) {
            State.Folder trips = state.addFolder("Trips");
            String[] albums = {state.addAlbum("Beach", trips.id).id, state.addAlbum("Family", null).id, null};
            state.albums.get(albums[1]).shareKey = State.token().substring(0, 12);
            state.addAlbum("Empty", null);
            long day = 24L * 60 * 60 * 1000;
            for (int i = 0; i < count; i++) {
                State.Item item = state.addItem(String.format("photo%03d.jpg", i + 1),
                    Images.generated(160, 120, 0x3050a0 + i * 0x0a0a0a), albums[i % 3]);
                item.shotDate = item.uploadDate - (count - i) * day;
                if (i % 3 == 0) {
                    // the Beach photos were shot by the sea with a camera that wrote its name and position
                    item.make = "Example";
                    item.model = "Example D1";
                    item.latitude = 35.3 - i * 0.01;
                    item.longitude = 139.5 + i * 0.01;
                }
            }
        }
    }

    /** The stand-in's base URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "no such request: " + exchange.getRequestURI());
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        Http.send(exchange, status, type, body);
    }
}
