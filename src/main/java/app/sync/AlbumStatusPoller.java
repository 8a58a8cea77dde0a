/*
 * Polls a JSON status endpoint for one album until the server reports completion, then stores the
 * URL it returns as the album's new key. process runs the maintenance, connectivity and
 * session-token checks and makes up to three attempts. Each attempt calls pollUntilFinished, which
 * loops GET requests and lets parseResponse set the shared pollStatus, pollRest and url fields.
 * onPost saves the album only when resultCode is 0.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import com.velviro.gadget.mypt.datastore.DataCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaItem;
import app.util2.UrlFactory;

public class AlbumStatusPoller<U> extends ProgressTask<U> {
    private MediaItem album;
    /**
     * Last status value read by parseResponse; pollUntilFinished branches on it.
     */
    private int pollStatus;
    /**
     * Seconds to wait before the next poll, taken from the response's rest value.
     */
    private int pollRest;
    /**
     * URL from the latest response; onPost writes it into the album's key.
     */
    private String url;

    protected AlbumStatusPoller(Handler handler, int what, U uiParam, Context context, MediaItem album) {
        super(handler, what, uiParam, context);
        this.album = album;
    }

    /**
     * The tag is the simple class name, an underscore and the album key, so key abc gives
     * AlbumStatusPoller_abc. onPost replaces the key with url, so after a successful run the same
     * album object yields a different tag.
     */
    public static String buildTag(MediaItem album) {
        return AlbumStatusPoller.class.getSimpleName() + "_" + album.getKey();
    }

    // 完了・失敗・キャンセルまでステータスを問い合わせる
    private void pollUntilFinished() throws NetworkErrorException, IOException, JSONException {
        while (!this.isCancelled()) {
            try {
                // Each round opens a new connection, and the finally block closes the session
                // after every round, including rounds that continue or break.
                HttpURLConnection httpConn = session.open("GET", UrlFactory.getVideoUrl(this.album));

                int statusCode = httpConn.getResponseCode();
                // Any 2xx or 3xx status is read as JSON; anything else throws and ends polling for
                // this attempt.
                if (200 <= statusCode && statusCode < 400) {
                    InputStream inStream = httpConn.getInputStream();
                    BufferedReader in = session.createReader(inStream, "UTF-8");
                    this.parseResponse(in);
                } else {
                    throw new NetworkErrorException("HTTP Status Code:" + statusCode);
                }
                
                // Status 2 leaves resultCode at the 0 that process set, so the run counts as a
                // success.
                if (this.pollStatus == 2) {
                    break;
                } else if (this.pollStatus == 0 || this.pollStatus == 1) {
                    // Waits pollRest seconds before polling again; for example, rest 5 sleeps 5000
                    // ms.
                    NetworkTask.sleepMillis(this.pollRest * 1000);
                    continue;
                } else if (this.pollStatus == 9 || this.pollStatus == 10 ||
                    this.pollStatus == 11 || this.pollStatus == 12) {
                    // Statuses 9 to 12 end polling normally with -11. No exception is thrown, so
                    // process breaks without retrying or calling handleError.
                    this.resultCode = -11;
                    break;
                } else {
                    // Any other status throws, which process maps to -1 and may retry.
                    throw new NetworkErrorException("status=" + this.pollStatus);
                }
            } finally {
                session.close();
            }
        }
    }

    private void parseResponse(BufferedReader inStream)
            throws IOException, JSONException {
        // Lines are joined without separators; outside JSON strings a line break is only
        // whitespace.
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = inStream.readLine())!= null){
            sb.append(line);
        }
        JSONObject json = new JSONObject(sb.toString());
        // getInt and getString throw JSONException when a key is missing, so every response must
        // carry status, rest and url.
        this.pollStatus = json.getInt("status");
        this.pollRest = json.getInt("rest");
        this.url = json.getString("url");
    }

    public MediaItem getAlbum() {
        return this.album;
    }

    @Override
    public boolean matches(String tag) {
        return buildTag(this.album).equals(tag);
    }

    @Override
    protected void process() {
        // Up to three attempts. Each one first resets resultCode, so a code from a failed attempt
        // does not carry over.
        for (int tryCount = 0; tryCount < 3; tryCount++) {
            if (this.isCancelled()) {
                break;
            }
            this.resultCode = 0;
            try {
                // 転送状態の確認
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    // Maintenance and lost connectivity break out before handleError is reached,
                    // so neither is retried.
                    this.resultCode = -9;
                    break;
                }
                // 通信環境の確認
                if (false == ConnectivityReceiver.isConnected()) {
                    this.resultCode = -2;
                    break;
                }
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    // A missing session token becomes error code 107 through the catch below, and
                    // is then handled and retried like other errors.
                    throw new ErrorResponseException(107);
                }
                this.pollUntilFinished();
                break;
            } catch (ErrorResponseException ex) {
                this.resultCode = ex.getErrorCode();
                this.onError(ex);
            } catch (SocketException | UnknownHostException ex) {
                this.resultCode = -2;
                this.onError(ex);
            } catch (Exception ex) {
                this.resultCode = -1;
                this.onError(ex);
            } catch (Error ex) {
                this.resultCode = -3;
                this.onError(ex);
            }
            // エラーハンドリング
            this.handleError();
            // After handleError, any nonzero code other than -9, 16 and 108 waits two seconds and
            // tries again; after the third failure the last code is posted. For example, a
            // SocketException on the first try gives -2, a 2 s pause and a second try.
            if (this.resultCode != 0) {
                if (this.resultCode == -9 ||
                        this.resultCode == 16 ||
                        this.resultCode == 108 ) {
                    break;
                }
                if (!this.isCancelled()) {
                    // 2秒スリープ
                    NetworkTask.sleepMillis(2000);
                }
            }
        }
        // ホストアクティビティにメッセージを送信
        this.postResult();
    }

    @Override
    protected void onPost() {
        if (this.resultCode == 0) {
            // The returned url replaces the album key before the album is saved with outputData.
            album.setKey(this.url);

            DataCache.saveItem(this.album, outputData);
        }
    }
}
