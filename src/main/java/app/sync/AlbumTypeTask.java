/*
 * Asks the server for an album's item listing through a JSON POST and keeps only its albumType
 * value, writing it to the cache store. requestAlbumType builds a form-encoded body, sends it
 * through the given HttpSession, rejects bad HTTP statuses and passes the response stream to
 * parseAlbumType. parseAlbumType reads the stream token by token with JsonReader. Server-reported
 * failures surface as ServerStatusException, carrying either "systemError" or the returned code.
 * The session is closed on every path.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import api.nis.NetworkTask;
import app.model2.MediaObject;
import app.util2.HttpSession;
import app.util2.ServerUrls;
import com.velviro.gadget.mypt.datastore.DataCache;

public class AlbumTypeTask extends NetworkTask {

    /**
     * Set by the constructor and read only by matches; requestAlbumType works on the album passed
     * as its own argument.
     */
    private MediaObject album;

    public AlbumTypeTask(Context context, MediaObject album) {
        super(context);
        this.album = album;
    }

    // Request body (JSON string)
    private static String buildRequestBody(String albumId) throws UnsupportedEncodingException, JSONException {
        // JSONObject parses the formatted text and toString writes it out again, so text that is
        // not valid JSON raises JSONException here before anything is sent.
        String jsonData = String.format(Locale.US,
                "{ \"GetAlbumItems\": { \"albumId\":\"%s\", \"sortBy\":\"shotDate\", \"sortOrder\":\"asc\" } }",
                albumId);
        // UTF-8 form encoding turns braces, quotes and colons into %XX escapes and spaces into
        // '+', fitting a body whose single field is jsondata.
        return "jsondata=" + URLEncoder.encode(new JSONObject(jsonData).toString(), "UTF-8");
    }

    // Unique key of task
    public static String taskKey(MediaObject album) {
        return AlbumTypeTask.class.getSimpleName() + '_' + album.getKey();
    }

    @Override
    public boolean matches(String taskKey) {
        return taskKey(album).equals(taskKey);
    }

    /**
     * rb is handed to session.createInput for reading the response. A normal return does not prove
     * albumType was stored, because the parser can reach the end of the JSON without finding it.
     */
    public void requestAlbumType(MediaObject album, HttpSession session, byte[] rb, byte[] wb) throws NetworkErrorException, IOException, ServerStatusException, JSONException {
        try {
            String body = buildRequestBody(album.getKey());
            HttpURLConnection urlConnection = session.openWithBody(
                    "POST", ServerUrls.getNisCommonUrl(), body);
            int responseCode = urlConnection.getResponseCode();
            // Only 200 to 399 pass; for example 404 or 500 throws NetworkErrorException with the
            // code in its message, and the body is not read.
            if (200 > responseCode || responseCode >= 400) {
                throw new NetworkErrorException("HTTP Status Code:" + responseCode);
            }

            // Response
            parseAlbumType(session.createInput(urlConnection.getInputStream(), rb), album, wb);
        } finally {
            // Runs after success and after any exception, so each call uses the session for
            // exactly one request.
            session.close();
        }
    }

    /**
     * Walks the top-level object. A status of "systemError" aborts. Inside GetAllItems, a code
     * other than the success code throws. Inside album, the first albumType is stored and the
     * method returns at once. Every other name has its value skipped, so unknown fields do not
     * break the walk.
     */
    private static void parseAlbumType(InputStream is, MediaObject album, byte[] b) throws IOException, ServerStatusException {
        JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("status")) {
                    if (reader.nextString().equals("systemError")) {
                        throw new ServerStatusException("systemError");
                    }
                } else if (name.equals("GetAlbumItems")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if (key.equals("code")) {
                            String code = reader.nextString();
                            if (!code.equals("NSSCS00001")) {
                                throw new ServerStatusException(code);
                            }
                        } else if (key.equals("album")){
                            reader.beginObject();
                            while (reader.hasNext()) {
                                if (reader.nextName().equals("albumType")) {
                                    // albumType arrives as a JSON string and goes through
                                    // Integer.parseInt; a non-numeric value throws
                                    // NumberFormatException. Returning here means any status or
                                    // code that comes later in the response is never examined.
                                    DataCache.getCacheStore().updateAlbumType(album.getKey(), Integer.parseInt(reader.nextString()));
                                    return;
                                } else {
                                    reader.skipValue();     // skip a value
                                }
                            }
                            reader.endObject();
                        } else {
                            reader.skipValue();     // skip a value
                        }
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();     // skip a value
                }
            }
            reader.endObject();
        } finally {
            // Also runs on the early return, closing the reader and the stream under it.
            reader.close();
        }
    }
}
