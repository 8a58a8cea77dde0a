/*
 * Sends one request that sets an album's share status, retrying on failure, and reports the
 * outcome through the inherited errorCode. process runs up to three attempts. Each attempt checks
 * maintenance, connectivity and the session token, then calls sendRequest. sendRequest posts the
 * URL-encoded JSON from buildRequestBody to the common URL and hands a 2xx or 3xx body to
 * parseResponse. parseResponse reports a server-side failure by throwing ServerStatusException,
 * whose reason process records as the error code. taskKey and matches build an identity string
 * from the album key alone.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.ServerUrls;
import com.velviro.gadget.mypt.datastore.DataCache;

public class AlbumShareUpdateTask<U> extends ProgressTask<U> {

    /**
     * The album whose key is sent as albumId. It is also the only input to taskKey.
     */
    private MediaObject album;

    public AlbumShareUpdateTask(Handler handler, int what, U payload, Context context, MediaObject album) {
        super(handler, what, payload, context);
        this.album = album;
    }

    /**
     * The formatted text is parsed into a JSONObject and serialised again before encoding, so text
     * that does not parse fails here with JSONException before any connection is opened. The
     * result is a form field named jsondata, with shareStatus fixed at "0" and an empty imageSize.
     */
    private String buildRequestBody() throws UnsupportedEncodingException, JSONException {
        return "jsondata=" + URLEncoder.encode(new JSONObject(String.format(Locale.US,
                "{ \"UpdateShareInfo\": { \"albumId\":\"%s\", \"shareStatus\": \"0\", \"imageSize\": \"\" } }",
                album.getKey())
        ).toString(), "UTF-8");
    }

    /**
     * For an album key "A1" this yields "AlbumShareUpdateTask_A1", so two tasks for the same album
     * produce equal keys.
     */
    public static String taskKey(MediaObject album) {
        return AlbumShareUpdateTask.class.getSimpleName() + "_" + album.getKey();
    }

    /**
     * Streams the top-level object. It throws ServerStatusException when status is "systemError"
     * or when UpdateShareInfo carries any code other than "NSSCS00001". An object with neither key
     * returns normally and counts as success.
     */
    private void parseResponse(InputStream inStream)
            throws IOException, ServerStatusException {
        JsonReader reader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("status")) {
                    String status = reader.nextString();
                    if (status.equals("systemError")) {
                        throw new ServerStatusException("systemError");
                    }
                }
                else if (name.equals("UpdateShareInfo")) {

                    reader.beginObject();
                    while (reader.hasNext()) {
                        String innerName = reader.nextName();
                        if (innerName.equals("code")) {
                            String code = reader.nextString();
                            if (!code.equals("NSSCS00001")) {
                                throw new ServerStatusException(code);
                            }
                        }
                        else {
                            // Other members of UpdateShareInfo are skipped so the reader stays
                            // positioned on the next name.
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                }
                else {
                    // Unknown top-level members are skipped whole, including nested objects or
                    // arrays.
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        finally {
            // Closing in finally releases the stream even when a status check throws partway
            // through the object.
            reader.close();
        }
    }

    private void sendRequest() throws NetworkErrorException, IOException, ServerStatusException, JSONException {
        try {

            String body = buildRequestBody();
            HttpURLConnection conn = session.openWithBody(
                    "POST",
                    ServerUrls.getNisCommonUrl(),
                    body
            );

            // Check the response code
            int resCode = conn.getResponseCode();
            // Any 2xx or 3xx status goes to the parser. Anything else, for example 500, becomes a
            // NetworkErrorException, which process records as "ERROR".
            if (200 <= resCode && resCode < 400) {
                // Parse the JSON
                InputStream inStream = session.createInput(conn.getInputStream(), inputData);
                parseResponse(inStream);
            }
            else {
                throw new NetworkErrorException("HTTP Status Code:" + resCode);
            }

        }
        finally {
            // The session is closed on every path, including parse failures and error statuses,
            // before process decides whether to retry.
            session.close();
        }
    }

    public MediaObject getAlbum() {
        return album;
    }

    @Override
    public boolean matches(String key) {
        return taskKey(album).equals(key);
    }

    @Override
    protected void process() {

        // A successful sendRequest breaks out before handleError, so handleError runs only after a
        // caught failure.
        for (int i = 0; i < 3 && !isCancelled(); i++) {

            errorCode = "NSSCS00001";

            try {

                // Maintenance and being offline end the loop at once with their own codes,
                // skipping handleError and any retry.
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    errorCode = "NSERO90001";
                    break;
                }

                if (!ConnectivityReceiver.isConnected()) {
                    errorCode = "OFFLINE_ERROR";
                    break;
                }

                if (DataCache.getOpenSession().getSessionToken() == null)
                    throw new ErrorResponseException(107);

                sendRequest();

                break;

            }
            catch (ServerStatusException e) {
                // The server-supplied code replaces the generic one, so handleError and the stop
                // check below see it.
                errorCode = e.getReason();
                onError(e);
            }
            catch (SocketException | UnknownHostException e) {
                errorCode = "OFFLINE_ERROR";
                onError(e);
            }
            catch (Exception e) {
                errorCode = "ERROR";
                onError(e);
            }
            catch (Error e) {
                errorCode = "MEMORY_ERROR";
                onError(e);
            }

            handleError();

            // Three codes stop retrying at once. Any other failure waits two seconds unless the
            // task is cancelled, then loops, for at most three attempts.
            if (!errorCode.equals("NSSCS00001")) {
                if (errorCode.equals("NSERO90001") ||
                        errorCode.equals("NSSYS00701") ||
                        errorCode.equals("NSSYS01101")) {
                    break;
                }
                else if (!isCancelled()) {
                    NetworkTask.sleepMillis(2000L);
                }
            }

        }

        // postResult runs once, after success, a stop code, cancellation or the third failure.
        postResult();

    }

}
