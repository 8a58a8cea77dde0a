/*
 * Part of the photo service stand-in (see PhotoServiceStub): sharing. The share JSON requests of
 * the common URL (GetShareInfo, UpdateShareInfo, GetSinglePostUrl), short URLs (/api/ShortUrl and
 * /s/KEY), the share mails of the conf API, and the shared pages themselves (/share/KEY).
 */
package photoservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Shares {

    /** Fields of UpdateShareInfo that GetShareInfo gives back, with their values before any update. */
    private static final String[][] FIELDS = {
        {"info", ""}, {"download", "0"}, {"imageSize", "original"}, {"map", "0"}, {"design", "0"},
        {"layout", "0"}, {"initDisp", "0"}, {"gpsLogInfo", "0"}, {"exif", "0"}, {"expireSetting", "2"},
        {"credit", ""}};

    private static String str(JsonObject params, String name) {
        JsonElement value = params.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject answer(String name, JsonObject body) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        answer.add(name, body);
        return answer;
    }

    private static JsonObject code(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        return body;
    }

    /** Length of a day of share periods (setting photoservice.day, in seconds; to see a share end in a short run). */
    private static long dayMillis() {
        return Long.getLong("photoservice.day", 86400) * 1000;
    }

    /** Ends the album shares whose period is over, as the app's unshare does. Called with the state locked. */
    static void endExpired(State state) {
        long now = System.currentTimeMillis();
        for (State.Album album : state.albums.values()) {
            if (album.shareKey != null && album.shareEnds != 0 && now >= album.shareEnds) {
                album.shareKey = null;
                album.share.clear();
                album.shareEnds = 0;
            }
        }
    }

    /** The share requests of the JSON API; null for a request name it doesn't know. */
    static JsonObject json(State state, String name, JsonObject p) {
        switch (name) {
            case "GetShareInfo": {
                State.Album album = state.albums.get(str(p, "albumId"));
                if (album == null) {
                    return answer(name, code(NisApi.NOT_FOUND_ALBUM));
                }
                JsonObject body = code(NisApi.OK);
                for (String[] field : FIELDS) {
                    String key = field[0].equals("map") ? "mapInfo" : field[0].equals("exif") ? "exifInfo" : field[0];
                    body.addProperty(field[0], album.share.getOrDefault(key, field[1]));
                }
                body.addProperty("url", album.shareKey == null ? "" : state.baseUrl + "/share/" + album.shareKey);
                body.addProperty("shareStatus", album.shareKey == null ? "0" : "1");
                return answer(name, body);
            }
            case "UpdateShareInfo": {
                State.Album album = state.albums.get(str(p, "albumId"));
                if (album == null) {
                    return answer(name, code(NisApi.NOT_FOUND_ALBUM));
                }
                JsonObject body = code(NisApi.OK);
                if ("1".equals(str(p, "shareStatus"))) {
                    for (Map.Entry<String, JsonElement> entry : p.entrySet()) {
                        if (!entry.getKey().equals("albumId") && !entry.getKey().equals("shareStatus")) {
                            album.share.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                    if (album.shareKey == null) {
                        album.shareKey = State.token().substring(0, 12);
                    }
                    String expire = str(p, "expireSetting");
                    if (expire != null) {
                        // As the app names them: "0" 7 days, "1" 30 days, else no end; counted from now.
                        int days = expire.equals("0") ? 7 : expire.equals("1") ? 30 : 0;
                        album.shareEnds = days == 0 ? 0 : System.currentTimeMillis() + days * dayMillis();
                    }
                    String url = state.baseUrl + "/share/" + album.shareKey;
                    body.addProperty("url", url);
                    body.addProperty("embeddedUrl", url + "?embedded=1");
                } else {
                    album.shareKey = null;
                    album.share.clear();
                    album.shareEnds = 0;
                }
                return answer(name, body);
            }
            case "GetSinglePostUrl": {
                State.Item item = state.items.get(str(p, "itemId"));
                if (item == null) {
                    return answer(name, code("NSERO01203"));
                }
                if (item.shareKey == null) {
                    item.shareKey = State.token().substring(0, 12);
                }
                // A posted photo joins the account's album of posted photos, shared as a whole.
                State.Album posted = null;
                for (State.Album album : state.albums.values()) {
                    if (album.posted) {
                        posted = album;
                    }
                }
                if (posted == null) {
                    posted = new State.Album();
                    posted.id = state.newId("A");
                    posted.name = "Posted photos";
                    posted.posted = true;
                    posted.shareKey = State.token().substring(0, 12);
                    state.albums.put(posted.id, posted);
                }
                if (!posted.itemIds.contains(item.id)) {
                    posted.itemIds.add(item.id);
                }
                JsonObject body = code(NisApi.OK);
                String url = state.baseUrl + "/share/" + item.shareKey;
                body.addProperty("url", url);
                body.addProperty("embeddedUrl", url + "?embedded=1");
                return answer(name, body);
            }
            default:
                return null;
        }
    }

    /** POST /api/ShortUrl: destination=…&shorter_mode=0&userkey=… -> {"status":0,"key":short URL}. */
    static void shortUrl(State state, HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.form(exchange);
        JsonObject answer = new JsonObject();
        synchronized (state) {
            String destination = form.get("destination");
            if (destination == null || destination.isEmpty() || !state.shareToken.equals(form.get("userkey"))) {
                answer.addProperty("status", 1);
            } else {
                String key = null;
                for (Map.Entry<String, String> entry : state.shortUrls.entrySet()) {
                    // One short URL per destination.
                    if (entry.getValue().equals(destination)) {
                        key = entry.getKey();
                    }
                }
                if (key == null) {
                    key = Integer.toString(state.shortUrls.size() + 1, 36) + State.token().substring(0, 4);
                    state.shortUrls.put(key, destination);
                }
                // The app shows the key as the short URL itself.
                answer.addProperty("status", 0);
                answer.addProperty("key", state.baseUrl + "/s/" + key);
            }
        }
        Http.send(exchange, 200, "application/json; charset=UTF-8", answer.toString());
    }

    /** GET /s/KEY: redirect to the long URL. */
    static void redirect(State state, HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(3);
        String target;
        synchronized (state) {
            target = state.shortUrls.get(key);
        }
        if (target == null) {
            Http.send(exchange, 404, "text/plain", "no such short URL");
            return;
        }
        exchange.getResponseHeaders().set("Location", target);
        Http.send(exchange, 302, "text/plain", target);
    }

    /** GET /share/KEY: the shared album or item as a page of its images; /share/tweet?a=ID: one photo's page. */
    static void page(State state, HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(7);
        StringBuilder html = new StringBuilder("<html><body>");
        synchronized (state) {
            List<State.Item> items = null;
            String title = null;
            for (State.Album album : state.albums.values()) {
                if (key.equals(album.shareKey)) {
                    title = album.name;
                    items = state.albumItems(album);
                }
            }
            for (State.Item item : state.items.values()) {
                // /share/tweet?a=ID&…: the photo page the app builds for one item (mptpad.xml's tweetview)
                if (key.equals(item.shareKey) || key.equals("tweet") && item.id.equals(Http.query(exchange).get("a"))) {
                    title = item.title;
                    items = java.util.Collections.singletonList(item);
                }
            }
            if (items == null) {
                Http.send(exchange, 404, "text/plain", "not shared");
                return;
            }
            html.append("<h1>").append(Http.escape(title)).append("</h1>");
            for (State.Item item : items) {
                html.append("<img src=\"/media/").append(item.id).append("/640\" alt=\"")
                    .append(Http.escape(item.title)).append("\">");
            }
        }
        Http.send(exchange, 200, "text/html; charset=UTF-8", html.append("</body></html>").toString());
    }

    /** conf API SendShareMail.do: records the mail; {"statusCode":"0","faultCode":""}. */
    static JsonObject sendMail(State state, Map<String, String> form) {
        JsonObject answer = new JsonObject();
        String recipients = form.get("recipients");
        if (recipients == null || recipients.trim().isEmpty()) {
            answer.addProperty("statusCode", "1");
            answer.addProperty("faultCode", "E0001");
            return answer;
        }
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        state.sentMails.add(new String[] {form.get("itemId"), stamp, recipients,
            form.getOrDefault("subject", ""), form.getOrDefault("body", "")});
        answer.addProperty("statusCode", "0");
        answer.addProperty("faultCode", "");
        return answer;
    }

    /** conf API SendShareMailHistory.do: the mails sent for one item or album. */
    static JsonObject mailHistory(State state, Map<String, String> form) {
        JsonArray history = new JsonArray();
        for (String[] mail : state.sentMails) {
            if (mail[0] != null && mail[0].equals(form.get("itemId"))) {
                JsonObject one = new JsonObject();
                one.addProperty("sendDate", mail[1]);
                one.addProperty("recipients", mail[2]);
                one.addProperty("subject", mail[3]);
                one.addProperty("body", mail[4]);
                history.add(one);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("statusCode", 0);
        answer.addProperty("faultCode", "");
        answer.add("sendhistory", history);
        return answer;
    }
}
