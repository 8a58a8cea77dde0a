/*
 * Requests a key for a destination from the short-URL endpoint and keeps it in resultKey for
 * whoever reads the task after postResult. process makes up to three attempts with a two-second
 * pause between them. resultCode ends as 0 on success, -9 for maintenance (local state or the
 * service status check), -2 for connectivity, -1 for other exceptions and -3 for Errors.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.util2.UrlFactory;
import com.velviro.gadget.mypt.datastore.DataCache;

public class ShareKeyTask<U> extends ProgressTask<U> {

    /**
     * The expression starts with a String, so the '_' chars are appended as text: destination
     * "abc" with shorten true gives "ShareKeyTask_abc_1".
     */
    public static String cacheKey(String destination, boolean shorten) {
        return ShareKeyTask.class.getSimpleName() + '_' + destination + '_' + (shorten ? '1' : '0');
    }

    private String destination;
    private boolean shortened;
    /**
     * Set only when the server reports status 0; otherwise it stays null.
     */
    private String resultKey;

    public ShareKeyTask(Handler handler, int message, U extra,
                        Context ctx, String dest, boolean shorten) {
        super(handler, message, extra, ctx);
        destination = dest;
        shortened = shorten;
    }

    public String getDestination() {
        return destination;
    }

    public String getResultKey() {
        return resultKey;
    }

    public boolean isShortened() {
        return shortened;
    }

    @Override
    public boolean matches(String cacheKey) {
        return cacheKey(destination, shortened).equals(cacheKey);
    }

    @Override
    protected void process() {
        final int maxTry = 3;
        // Maintenance, offline and a successful request each break immediately; only exceptions
        // reach the service status check and the pause.
        for (int i = 0; i < maxTry && !isCancelled(); i++) {
            resultCode = 0;
            try {
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    resultCode = -9;
                    break;
                }
                else if (!ConnectivityReceiver.isConnected()) {
                    resultCode = -2;
                    break;
                }
                else {
                    requestKey();
                    break;
                }
            }
            catch (SocketException | UnknownHostException e){
                resultCode = -2;
                onError(e);
            }
            catch (Exception e) {
                resultCode = -1;
                onError(e);
            }
            catch (Error e) {
                resultCode = -3;
                onError(e);
            }

            // After a failure that was not about connectivity, a service status of -9 ends the
            // retries.
            if (resultCode != -2) {
                if (ServiceStatusTask.checkServiceStatus(session, inputData) == -9) {
                    resultCode = -9;
                    break;
                }
            }

            // 次の試行までの時間待ち
            if (!isCancelled()) {
                NetworkTask.sleepMillis(2000L);
            }
        }
        postResult();
    }

    /**
     * Parameters are kept in insertion order, joined with & and UTF-8 URL-encoded. Destination "a
     * b" gives "destination=a+b&shorter_mode=0&userkey=" followed by the encoded share token.
     */
    private String buildRequestBody() throws UnsupportedEncodingException
    {
        // POSTリクエストのクエリ文字列部をエンコード
        Map<String, String> params = new LinkedHashMap<>();
        params.put("destination", destination);
        params.put("shorter_mode", "0");
        params.put("userkey", DataCache.getUserInfo().getShareToken());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * POSTs the body to the short-URL endpoint. Statuses 200–399 go on to parseKey; others throw
     * NetworkErrorException, which process records as -1 and retries. The session is closed in
     * finally.
     */
    private void requestKey() throws NetworkErrorException, IOException, JSONException {
        try {
            String body = buildRequestBody();
            HttpURLConnection urlc = session.openWithBody("POST",
                    UrlFactory.getShortUrl(), body);
            int status = urlc.getResponseCode();
            if (200 <= status && status < 400) {
                BufferedReader reader = session.createReader(urlc.getInputStream(), "UTF-8");
                resultKey = parseKey(reader);
                return;
            }
            else {
                throw new NetworkErrorException("HTTP Status Code:" + status);
            }
        }
        finally {
            session.close();
        }
    }

    /**
     * Joins all lines into one string, dropping the line breaks, and parses it as JSON. Status 0
     * returns "key"; any other status throws NetworkErrorException, and a missing field throws
     * JSONException, both retried as -1.
     */
    private String parseKey(BufferedReader reader)
            throws NetworkErrorException, IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        JSONObject json = new JSONObject(sb.toString());

        if (json.getInt("status") == 0) {
            return json.getString("key");
        }
        else {
            throw new NetworkErrorException("status=" + json.getInt("status"));
        }
    }
}
