/*
 * Downloads one image by URL and decodes it into a Bitmap in process, then hands the result to a
 * BitmapListener in onPostExecute. Tasks queued for background work go through the static
 * pendingDecodes queue: enqueue gives each one priority 1, clearPending and releasePending act on
 * the whole queue, and each task removes itself in onPostExecute. process has to run before
 * onPostExecute, because it fills the bitmap and resultCode that onPostExecute delivers.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;
import android.graphics.Bitmap;
import android.util.Log;

import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;

import app.model.ApiResult;
import app.task1.CancellableTask;
import app.util2.AppLog;
import app.util2.ChunkBufferInputStream;
import app.util2.HttpClientHolder;
import app.util2.ImageFiles;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Queue;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 画像を非同期的に取得し、デコードするタスク
 */
public class BitmapLoadTask extends ApiTask {
    private static final String TAG = "o";

    /**
     * Shared by all instances, so it is touched by enqueue, by the static helpers and by every
     * task's onPostExecute.
     */
    private static Queue<CancellableTask> pendingDecodes = new ArrayDeque<>();

    public interface BitmapListener extends ApiTask.Callback {
        // bitmap listeners get the decoded image; the answer callback is optional for them
        @Override
        default void onResult(ApiResult.ResultCode result, String apiCode, NisAPIResponse response) {
        }

        /**
         * Receives the code set by process with the bitmap left in the field, which stays null
         * unless decoding returned an image.
         */
        void onResult(ApiResult.ResultCode resultCode, Bitmap btmap);
    }

    /**
     * Goes through cancelAll, while releasePending uses clear; both act on the same shared queue.
     */
    public static void clearPending() {
        CancellableTask.cancelAll(pendingDecodes);
    }

    /**
     * Every task added here gets priority 1 before it joins the shared queue.
     */
    public static void enqueue(BitmapLoadTask t) {
        t.setPriority(1);
        CancellableTask.enqueue(pendingDecodes, t);
    }

    public static void releasePending() {
        CancellableTask.clear(pendingDecodes);
    }

    private String url;
    private Bitmap bitmap;
    /**
     * Scratch buffer of 1024 bytes, handed to each decoder stream this task creates.
     */
    private byte[] readBuffer = new byte[1024];

    /**
     * Kept so the finally block in process can close it, even when decoding throws.
     */
    private ChunkBufferInputStream decoderStream;

    public BitmapLoadTask(String url) {
        this.url = url;
    }

    private ChunkBufferInputStream createDecoder(InputStream s) {
        // Locks on the task while the new stream is stored and returned.
        synchronized(this) {
            decoderStream = new ChunkBufferInputStream(s, readBuffer);
            return decoderStream;
        }
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            if (listener instanceof BitmapListener) {
                Bitmap bmap = bitmap;

                // Stop referencing the bitmap ourselves.
                bitmap = null;
                ((BitmapListener) listener).onResult(resultCode, bmap);
            }
            else {
                // The task still leaves the queue below, but nothing is delivered and the bitmap
                // stays referenced by the field.
                Log.w(TAG, "listenerの設定誤りの可能性があります");
            }
        }
        // Every completion, successful or not, removes this task from the shared queue.
        pendingDecodes.remove(this);
    }

    @Override
    protected boolean usesNetwork() {
        return false;
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException {
        // A malformed address throws MalformedURLException, an IOException, before any request is
        // made.
        URL serverUrl = new URL(this.url);

        Request httpRequest = new Request.Builder()
                .url(serverUrl)
                .get()
                .build();
        Response response = HttpClientHolder.getClient().newCall(httpRequest).execute();
        // The status is recorded before the body is read, so it is kept even when decoding fails.
        setHttpStatus(response.code());
        try {
            if (response.isSuccessful()) {
                // The body stream is wrapped in the buffered decoder stream, which is the stream
                // the finally block closes.
                bitmap = ImageFiles.decodeStream(createDecoder(response.body().byteStream()));
                this.resultCode = ApiResult.ResultCode.SUCCESS;
                return true;
            }
            else {
                // TODO 不明なステータスコード
                // TODO unknown StatusCode
                this.resultCode = ApiResult.ResultCode.ERROR_FATAL;
                AppLog.logError(this, "unknown Status Code:" + response.code());
                return false;
            }
        }
        catch(OutOfMemoryError e) {
            // TODO メモリ不足の場合
            Log.d(TAG, "メモリエラー: ", e);
        }
        finally {
            // Runs before any return in the try takes effect, so the decoder stream and the
            // response are closed on success, on an HTTP error and after an OutOfMemoryError.
            if(decoderStream != null) decoderStream.close();
            response.close();
        }

        // Reached only through the OutOfMemoryError catch, because both try branches return: the
        // result is ERROR_FATAL, and the log message repeats the HTTP code, which on this path is
        // a success code.
        this.resultCode = ApiResult.ResultCode.ERROR_FATAL;
        AppLog.logError(this, "unknown Status Code:" + response.code());
        return false;
    }
}
