/*
 * Loads one image as a Bitmap, either for a single item at a chosen size and orientation or for
 * one thumbnail slot of a list entry. It reads the image from the disk cache when a cached file
 * exists and otherwise downloads it. Item tasks take their URL from the item, and list tasks take
 * it from the entry's thumbnail URL at the given index. When caching is enabled, a download is
 * decoded while it is written to the cache under a lock per cache path, and the file is kept only
 * if CacheStore.tryReserve accepts its size. All instances share one static queue that enqueue,
 * cancelAll and onPostExecute maintain, and the decoded bitmap is handed to a BitmapListener.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;
import android.graphics.Bitmap;
import android.util.Log;

import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;

import app.model.ApiResult;
import app.model2.MediaItem;
import app.model2.MediaObject;
import app.util2.AppLog;
import app.util2.CacheStore;
import app.util2.ChunkBufferInputStream;
import app.util2.HttpClientHolder;
import app.util2.ImageFiles;

import album.model.ListItem;
import album.model.PhotoItem;

import api.request.BaseListItem;

import app.task1.CancellableTask;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ThumbUrl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 画像を取得するタスク。
 */
public class ImageLoadTask extends ApiTask {

    /**
     * 取得元の情報（一覧）
     */
    private MediaObject album;

    /**
     * 取得元の情報（アイテム）
     */
    private MediaItem source;

    /**
     * 画像のindex
     */
    private int index;

    /**
     * サイズ種別
     */
    private PhotoItem.ImageSize size;

    /**
     * 画像方向
     */
    private PhotoItem.Orientation kind;

    /**
     * 取得先URL
     */
    private URL url;

    /**
     * 取得結果：画像データ
     */
    private Bitmap bitmap;

    /**
     * 読み取りバッファ
     */
    private byte[] readBuffer = new byte[1024];

    /**
     * ファイル保存・デコード時の追加バッファ
     */
    private byte[] decodeBuffer = new byte[1024];

    /**
     * 読み取け中のダウンロードストリーム
     */
    private ChunkBufferInputStream decodeStream;

    /**
     * API通信のキュー
     */
    private static Deque<CancellableTask> pendingTasks = new ArrayDeque<>();
    /**
     * ログ表示のためのタグ
     */
    private static final String TAG = "k";

    /**
     * コンストラクタ（アイテム用）
     *
     * @param item 画像を取得するアイテム情報
     * @param size 画像サイズ
     */
    public ImageLoadTask(PhotoItem item, PhotoItem.ImageSize size) {
        // The item task keeps a request-side item built from the item id alone, and the cache
        // lookups in process() are keyed on that object together with size and orientation.
        source = new api.request.PhotoItem(item.getItemId());
        this.size = size;
        this.kind = item.getOrientation();
        this.index = 0;
        try {
            // A malformed URL leaves url null. process() then serves the image from cache if it
            // can and otherwise finishes with SUCCESS and no bitmap.
            url = new URL(item.getImageUrl(this.size, this.kind));
        } catch (MalformedURLException e) {
            // URLが不正な場合は取得しない
        }
    }

    /**
     * コンストラクタ（一覧用）
     */
    public ImageLoadTask(ListItem listItem, int i) {
        index = i;
        // The object type code keeps this default for any list type other than Folder and
        // SharedAlbum, which get their own codes. The code is passed with the list key to
        // BaseListItem.createForType.
        int objectType = 65548;
        switch (listItem.getType()) {
            case Folder:
                objectType = 65547;
                break;
            case SharedAlbum:
                objectType = 65562;
                break;
        }
        album = BaseListItem.createForType(objectType, listItem.getKey());
        // List tasks always load the Small size and leave kind unset, because process() uses the
        // index cache file for them and never reads kind.
        size = PhotoItem.ImageSize.Small;
        try {
            // The thumbnail entry at the given index supplies its getUrl320240 value, and a
            // missing entry or a missing URL leaves url null.
            ThumbUrl thumbUrl = (ThumbUrl) listItem.getThumbUrls().get(index);
            if (thumbUrl != null) {
                String urlValue = thumbUrl.getUrl320240();
                url = urlValue != null ? new URL(urlValue) : null;
            }
        } catch (MalformedURLException e) {
            // URLが不正な場合は取得しない
        }
    }

    public static void cancelAll() {
        // Delegates to CancellableTask.cancelAll with the queue shared by all image tasks.
        CancellableTask.cancelAll(pendingTasks);
    }

    /**
     * タスクをキューに入れる。
     */
    public static void enqueue(ImageLoadTask task) {
        // Image loads enter the shared queue at priority 1.
        task.setPriority(1);
        CancellableTask.enqueue(pendingTasks, task);
    }

    private ChunkBufferInputStream wrapStream(InputStream source) {
        // The lock on this task guards the swap of decodeStream, which process() closes in its
        // finally block. Every wrap reuses the same readBuffer, so one task must not decode two
        // streams at once.
        synchronized (this) {
            decodeStream = new ChunkBufferInputStream(source, readBuffer);
            return decodeStream;
        }
    }

    @Override
    protected void onPostExecute() {
        // The listener is copied to a local before the checks, so the instanceof test and the call
        // use the same object.
        ApiTask.Callback listener = this.listener;
        if (listener != null) {
            if (listener instanceof BitmapListener) {
                Bitmap result = this.bitmap;
                // The bitmap field is cleared before the callback, so the task no longer holds the
                // image once the listener owns it.
                this.bitmap = null;
                ((BitmapListener) listener).onResult(resultCode, result);
            } else {
                Log.w(TAG, "listenerの設定誤りの可能性があります");
            }
        }
        // The task is removed from the shared queue whether or not a listener is set.
        removeFromQueue(pendingTasks);
    }

    @Override
    protected boolean isRetryable() {
        return true;
    }

    /**
     * 画像取得
     */
    @Override
    protected boolean process() throws NetworkErrorException, IOException {
        // The disk cache is used only when the app settings enable it. Item tasks use the item file
        // path and list tasks use the index file for their thumbnail position.
        File itemCache = null;
        if (source != null) {
            if (DataCache.getAppSettings().isCacheEnabled()) {
                itemCache = CacheStore.getItemFile(source, size.getValue(), kind.getValue(), false);
            }
        } else {
            if (album != null && DataCache.getAppSettings().isCacheEnabled()) {
                itemCache = CacheStore.getIndexFile(album.getFlags(), album.getKey(), false, index, false);
            }
        }
        // A cached file takes precedence over the network and is decoded with sampling instead of
        // being downloaded again.
        if (itemCache != null && itemCache.exists()) {
            bitmap = ImageFiles.decodeSampled(itemCache);
            resultCode = ApiResult.ResultCode.SUCCESS;
        } else if (url != null) {
            Request request = new Request.Builder().url(url).get().build();
            Response response = HttpClientHolder.getClient().newCall(request).execute();
            try {
                // If checkHttpCode throws, the response is closed here because the try block
                // below, whose finally also closes it, has not been entered yet.
                checkHttpCode(response.code());
            } catch (Throwable t) {
                response.close();
                throw t;
            }
            try {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    // ファイル保存ありの判定
                    File cacheFile = null;
                    // The second lookup, with its last flag true, gives the file the download is
                    // written to, while itemCache is the final cache path handed along with it.
                    if (itemCache != null) {
                        if (source != null) {
                            cacheFile = CacheStore.getItemFile(source, size.getValue(), kind.getValue(), true);
                        } else if (album != null) {
                            cacheFile = CacheStore.getIndexFile(album.getFlags(), album.getKey(), false, index, true);
                        }
                        // A download is saved to a file only when a cache path was resolved.
                        // contentLength is -1 when the server sends no length.
                        // One download at a time per cache file: another would delete and rename
                        // the same temporary file under this one.
                        synchronized (itemCache.getPath().intern()) {
                            bitmap = ImageFiles.downloadAndDecode(wrapStream(body.byteStream()), decodeBuffer, cacheFile, itemCache, body.contentLength());
                        }
                    } else {
                        // Without a cache path, the stream is decoded straight into a Bitmap and
                        // nothing is written to disk.
                        bitmap = ImageFiles.decodeStream(wrapStream(body.byteStream()));
                    }
                    // The cache size is checked after writing. tryReserve gets the file's length,
                    // and a refused reservation deletes the file while the decoded bitmap is still
                    // returned.
                    if (itemCache != null) {
                        // 予約。不可の場合はキャッシュのファイルを削除する。
                        if (!CacheStore.tryReserve(itemCache.length())) {
                            itemCache.delete();
                        }
                    }
                    resultCode = ApiResult.ResultCode.SUCCESS;
                    return true;
                } else {
                    resultCode = ApiResult.ResultCode.ERROR_FATAL;
                    AppLog.logError(this, "unknown Status Code:" + response.code());
                }
            } catch (OutOfMemoryError oom) {
                // An OutOfMemoryError while decoding is caught, so a too-large image fails this
                // task with ERROR_FATAL and a false return instead of propagating the error.
                Log.d("GetImageLogic", "メモリエラー", oom);
                resultCode = ApiResult.ResultCode.ERROR_FATAL;
                AppLog.logError(this, "unknown Status Code:" + response.code());
            } catch (SocketException se) {
                // SocketException is caught before IOException, its superclass, and the compiler
                // requires that order. Both cases end with ERROR_FATAL and a false return.
                Log.d("GetImageLogic", "SocketException", se);
                resultCode = ApiResult.ResultCode.ERROR_FATAL;
                AppLog.logError(this, "unknown Status Code:" + response.code());
            } catch (IOException te) {
                Log.d("GetImageLogic", "IOException", te);
                resultCode = ApiResult.ResultCode.ERROR_FATAL;
                AppLog.logError(this, "unknown Status Code:" + response.code());
            } finally {
                // The finally block closes the response and the wrapped stream on every path out
                // of the try, including the return true.
                response.close();
                if (decodeStream != null) {
                    decodeStream.close();
                }
            }
        } else {
            // With no URL and no cached file there is nothing to load, so the task reports SUCCESS
            // with a null bitmap.
            resultCode = ApiResult.ResultCode.SUCCESS;
            return true;
        }
        return false;
    }

    /**
     * BitmapListener turns the generic response callback into a no-op default, so implementers
     * write only the Bitmap variant that onPostExecute calls.
     */
    public interface BitmapListener extends Callback {
        // bitmap listeners get the decoded image; the answer callback is optional for them
        @Override
        default void onResult(ApiResult.ResultCode result, String apiCode, NisAPIResponse response) {
        }

        void onResult(ApiResult.ResultCode resultCode, Bitmap bm);
    }

}
