/*
 * Runs a worker loop that takes download requests from a shared queue, fetches each image over
 * HTTP and stores it, reporting start and completion through a listener. For each request,
 * processRequest chooses storage by platform level. Below Android Q it writes to a temporary file
 * and then the final cache file, and asks the media scanner to index the result. On Q and later it
 * inserts a MediaStore row first and streams into that row's Uri. Each request gets up to three
 * attempts with a two-second pause between them, and resultCode plus filePath carry the outcome to
 * onComplete.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

import album.model.PhotoItem;
import api.nis.NetworkTask;
import app.broadcast.ConnectivityReceiver;
import app.util2.CacheStore;
import app.util2.DateUtil;
import app.util2.DebugLog;
import app.util2.ImageFiles;
import app.util2.TwoLockQueue;
import com.velviro.gadget.mypt.datastore.DataCache;

public class ImageDownloadTask extends NetworkTask {

    /**
     * Callbacks invoked from process: onStart before each request, and onComplete after it unless
     * the task has been cancelled.
     */
    public interface Listener {

        void onStart(ImageDownloadTask r, DownloadRequest request);

        void onComplete(ImageDownloadTask r, DownloadRequest request, String filePath);
    }

    /**
     * One queued download: the url to fetch, plus a key and photo that identify it. A request
     * whose key and photo are both null makes process leave its loop.
     */
    public static class DownloadRequest extends TwoLockQueue.QueueItem
    {
        private String key;
        private PhotoItem photo;
        private String url;

        public DownloadRequest(String key, PhotoItem photo, String url) {
            this.key = key;
            this.photo = photo;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public String getKey() {
            return key;
        }

        public PhotoItem getPhoto() {
            return photo;
        }
    }

    /**
     * Passed to CacheStore.newImageFile to choose where the below-Q files are created.
     */
    private int storageType;
    /**
     * Shared with whoever enqueues requests; process blocks on take until an item arrives.
     */
    private TwoLockQueue<DownloadRequest> queue;
    private Listener listener;
    /**
     * Result path for the current request. It is reset to null before each one, so a failed
     * request reports null, and processRequest can tell that an inserted MediaStore row was never
     * filled.
     */
    private String filePath;

    protected ImageDownloadTask(Context ctx, int type,
                                TwoLockQueue<DownloadRequest> q, Listener l) {
        super(ctx);
        storageType = type;
        queue = q;
        listener = l;
    }

    /**
     * Streams the GET response body into a MediaStore Uri. Any status from 200 through 399 counts
     * as success; other statuses throw NetworkErrorException, which processRequest's generic
     * Exception catch records as -1 and retries. The session is closed in finally either way, so
     * each attempt opens a new connection.
     */
    private void downloadToUri(URL url, Uri uri)
            throws NetworkErrorException, IOException {
        try {
            HttpURLConnection urlc = session.open("GET", url);
            int status = urlc.getResponseCode();
            if (200 <= status && status < 400) {
                InputStream in = session.createInput(urlc.getInputStream(), inputData);
                ImageFiles.copyToUri(in, outputData, uri, urlc.getContentLength());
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
     * Same flow as downloadToUri, but copies into tmpFile and file through ImageFiles.copyToFile,
     * for devices below Android Q. The response's content length is passed through to the copy.
     */
    private void downloadToFile(URL url, File tmpFile, File file)
            throws NetworkErrorException, IOException {
        try {
            HttpURLConnection urlc = session.open("GET", url);
            int status = urlc.getResponseCode();
            if (200 <= status && status < 400) {
                InputStream in = session.createInput(urlc.getInputStream(), inputData);
                ImageFiles.copyToFile(in, outputData, tmpFile, file, urlc.getContentLength());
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
     * The single timestamp taken here names both cache files and the MediaStore display name,
     * giving img_ followed by the 17-digit yyyyMMddHHmmssSSS stamp and .jpg. On Q and later the
     * row is inserted before any attempt, and it is deleted at the end if no attempt set filePath.
     */
    private void processRequest(DownloadRequest req) throws MalformedURLException {
        URL url = new URL(req.getUrl());
        Date downloadDate = new Date();
        File tmpFile = CacheStore.newImageFile(downloadDate, storageType, true);
        File file = CacheStore.newImageFile(downloadDate, storageType, false);
        Uri uriImageForSave = null;
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentValues valuesImage = new ContentValues();
        String downloadFileName = String.format("img_%s.jpg", DateUtil.formatWithPattern(downloadDate, "yyyyMMddHHmmssSSS", false));
        valuesImage.put(MediaStore.Images.Media.DISPLAY_NAME, downloadFileName);
        valuesImage.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Only Q and later insert a row; below Q uriImageForSave stays null, so the cleanup at the
        // end never runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uriImageForSave = context.getContentResolver().insert(contentUri, valuesImage);
        }
        final int maxTry = 3;
        for (int i = 0; i < maxTry && !isCancelled(); i++) {
            resultCode = 0;
            try {
                // 写真ファイルが取得できているかチェック
                if (file != null && tmpFile != null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                    // Maintenance (-9) and offline (-2) skip the download but still reach the
                    // break below, so they end the attempts at once without retrying.
                    if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                        resultCode = -9;
                    }
                    else if (!ConnectivityReceiver.isConnected()) {
                        resultCode = -2;
                    }
                    else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            downloadToFile(url, tmpFile, file);
                        } else {
                            downloadToUri(url, uriImageForSave);
                        }
                    }
                    // Only an attempt that finished without an error code gets here. If the task
                    // was cancelled meanwhile, the final file is removed and filePath stays null.
                    if (resultCode == 0) {
                        if (isCancelled()) {
                            // ダウンロード中にキャンセルが呼ばれた場合、すべて削除し終了する
                            if (file != null) {
                                file.delete();
                            }
                            break;
                        } else {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                                filePath = file.getAbsolutePath();
                            }
                            else {
                                // On Q and later filePath is the Uri's path component, not a
                                // file-system path.
                                filePath = uriImageForSave.getPath();
                            }
                        }
                    }
                } else {
                    resultCode = -5;
                }
                // Every path through the try block that does not throw ends the attempts, whether
                // it succeeded or set an error code.
                break;
            }
            catch (FileNotFoundException e) {
                if (CacheStore.getPublicAvailable() == 0) {
                    resultCode = -4;
                } else {
                    resultCode = -5;
                }
                onError(e);
                break;
            }
            catch (SocketException | UnknownHostException e){
                resultCode = -2;
                onError(e);
            }
            catch (EOFException e) {
                resultCode = -1;
                onError(e);
            }
            catch (IOException e) {
                resultCode = -4;
                onError(e);
                break;
            }
            catch (Exception e) {
                resultCode = -1;
                onError(e);
            }
            catch (Error e) {
                resultCode = -3;
                onError(e);
            }

            // Only reached after a failed attempt that did not break. Unless the failure was
            // connectivity (-2), the service status is queried, and a result of -9 ends the
            // attempts.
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
        // On Q and later, a row that never received a filePath because every attempt failed, was
        // skipped or was cancelled is removed.
        if (uriImageForSave != null && filePath == null) {
            context.getContentResolver().delete(uriImageForSave, null, null);
        }
    }

    /**
     * Consumes requests until the task is cancelled or a request with null key and null photo
     * arrives. Each request gets onStart, then either error -7 for an empty url or a video photo,
     * or processRequest. Exceptions are turned into resultCode, so one bad request does not end
     * the loop, and onComplete receives filePath.
     */
    @Override
    protected void process() {

        while (!isCancelled()) {
            DownloadRequest req = null;
            try {
                req = queue.take();
                // Logs the key if present, else the photo's item id, else "null".
                DebugLog.logDebug(this, "queue.take():" + ((req.getKey() != null) ? req.getKey() :
                        ((req.getPhoto() != null) ? req.getPhoto().getItemId() : "null")));
                if (req.getKey() == null && req.getPhoto() == null) {
                    break;
                }
                listener.onStart(this, req);
                // Cleared here so a previous request's path is never reported for this one.
                filePath = null;
                if (TextUtils.isEmpty(req.getUrl()) || req.getPhoto().isVideo()) {
                    throw new ErrorResponseException(-7);
                }
                else {
                    processRequest(req);
                }
            }
            catch (ErrorResponseException e) {
                resultCode = e.getErrorCode();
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
            // After cancellation, onComplete is not called for the request just taken.
            if (!isCancelled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                }
                listener.onComplete(this, req, filePath);
            }
        }
    }
}
