/*
 * Gets a playable video URL for a PhotoItem by polling the video server's geturl endpoint until it
 * reports a final state, then reports resultCode and the last URL to one VideoUrlListener. Tasks
 * can be queued in the static pendingTasks queue through enqueue. onPostExecute calls clearPending
 * on that shared queue after each completion.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import album.model.PhotoItem;

import app.model.ApiResult;
import app.task1.CancellableTask;
import app.util2.HttpClientHolder;

import com.velviro.gadget.mypt.datastore.DataCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 動画URLを取得する為のタスク
 */
public class VideoUrlTask extends CancellableTask {

    /**
     * Shared by all instances.
     */
    private static Queue<CancellableTask> pendingTasks = new ArrayDeque<>();

    public static void enqueue(VideoUrlTask t) {
        CancellableTask.enqueue(pendingTasks, t);
    }

    public static void clearPending() {
        CancellableTask.clear(pendingTasks);
    }

    public interface VideoUrlListener {
        void onResult(ApiResult.ResultCode resultCode, String url);
    }

    private VideoUrlListener listener;
    private PhotoItem video;
    /**
     * Overwritten on each poll, so it holds the url from the last reply read.
     */
    private String resultUrl;

    public VideoUrlTask(PhotoItem video) {
        this.video = video;
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            listener.onResult(resultCode, resultUrl);
        }
        clearPending();
    }

    @Override
    protected boolean usesNetwork() {
        return true;
    }

    @Override
    protected boolean process()
            throws NetworkErrorException, IOException, JSONException {
        boolean done = false;

        // Polls until status 2 or any status other than 0 and 1. A non-successful HTTP response
        // ends polling.
        while(!done) {
            URL url = buildUrl(video);

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            Response response = HttpClientHolder.getClient().newCall(request).execute();
            setHttpStatus(response.code());

            if(response.isSuccessful()) {
                ResponseBody body = response.body();
                // The body is read line by line as UTF-8 and joined without line breaks before
                // JSON parsing; a missing status, rest or url key throws JSONException.
                BufferedReader reader = new BufferedReader(new InputStreamReader(body.byteStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                JSONObject result = new JSONObject(sb.toString());

                int status = result.getInt("status");
                int rest = result.getInt("rest");
                resultUrl = result.getString("url");

                switch (status) {
                case 0:
                case 1:
                    // 待つ
                    sleepForMillis(rest * 1000);
                    break;
                case 2:
                    resultCode = ApiResult.ResultCode.SUCCESS;
                    done = true;
                    break;
                default:
                    // Any other status stops polling without setting SUCCESS.
                    done = true;
                    break;
                }
            } else {
                done = true;
            }
            // Each poll's response is closed before the next request is sent.
            response.close();
        }

        // SUCCESS, set by status 2, is the only way to return true; every other ending is reported
        // as ERROR_FATAL.
        if(ApiResult.ResultCode.SUCCESS.equals(resultCode)) {
            return true;
        }

        resultCode = ApiResult.ResultCode.ERROR_FATAL;
        return false;
    }

    public URL buildUrl(PhotoItem video) throws MalformedURLException {
        String url;
        String id;
        String type;
        // The base URL goes directly before geturl, with no separator added.
        String format = "%sgeturl?item=%s&type=%s&size=360&prio=7";
        // isNms items use getLikeCount() as the id with type nms.mp4. Other items use getItemId() with
        // mp4, at size 720 for sphere items and 360 otherwise.
        if(video.isNms()) {
            id = video.getLikeCount();
            type = "nms.mp4";
        }
        else {
            id = video.getItemId();
            type = "mp4";
            //TODO とりあえず
            if(video.isSphere()) {
                format = "%sgeturl?item=%s&type=%s&size=720&prio=7";
            }
        }
        String baseUrl = DataCache.getOpenSession().getVideoServerUrl();
        // Example: a non-sphere item with id 42 gives the base URL followed by
        // geturl?item=42&type=mp4&size=360&prio=7.
        url = String.format(Locale.US, format, baseUrl, id, type);
        return new URL(url);
    }

    public void setListener(VideoUrlListener listener) {
        // Read in onPostExecute; without a listener the result is dropped.
        this.listener = listener;
    }
}
