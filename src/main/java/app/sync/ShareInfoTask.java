/*
 * process makes up to three attempts. Each attempt checks maintenance, connectivity and the open
 * session's token, then sends either a mail-history request (fallback) or an album-type request,
 * and finally the GetShareInfo POST. parseShareInfo reloads the item's entry through
 * DataCache.loadList, copies the reply fields onto it and writes it back with DataCache.saveList,
 * so the fetched settings live in DataCache rather than in the task. errorCode is a string that
 * starts each attempt at the success value "NSSCS00001". The outcome is posted once through
 * postResult after the loop.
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
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.HttpSession;
import app.util2.ServerUrls;
import com.velviro.gadget.mypt.datastore.DataCache;
import net.ellazo.ShareMailHistoryTask;

/**
 * Fetches share settings for one media item and stores them in the cached copy of that item. The
 * outcome is posted through postResult once the attempts end.
 */
public class ShareInfoTask<U> extends ProgressTask<U> {

    /**
     * Simple class name, an underscore, then the item key: item key "A1" gives "ShareInfoTask_A1".
     * matches compares against this, so two tasks for the same item produce equal keys.
     */
    public static String cacheKey(MediaObject item) {
        return ShareInfoTask.class.getSimpleName() + "_" + item.getKey();
    }

    private MediaObject shareItem;
    /**
     * When true, the mail-history request is sent instead of the album-type request before share
     * info is fetched.
     */
    private boolean fallback;

    public ShareInfoTask(Handler handler, int message, U extra,
                         Context ctx, MediaObject item, boolean fb) {
        super(handler, message, extra, ctx);
        shareItem = item;
        fallback = fb;
    }

    public MediaObject getShareItem() {
        return shareItem;
    }

    public boolean isFallback() {
        return fallback;
    }

    @Override
    public boolean matches(String cacheKey) {
        return cacheKey(shareItem).equals(cacheKey);
    }

    @Override
    protected void process() {
        final int maxTry = 3;
        for (int i = 0; i < maxTry && !isCancelled(); i++) {
            // Reset to the success code every attempt; any other value at the end of the attempt
            // marks it as failed.
            errorCode = "NSSCS00001";
            try {
                // Maintenance and offline set their codes and break right away, which also skips
                // handleError and the pause.
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    errorCode = "NSERO90001";
                    break;
                }
                if (!ConnectivityReceiver.isConnected()) {
                    errorCode = "OFFLINE_ERROR";
                    break;
                }
                // A missing session token throws inside the try, so the catches below record it
                // like any other failure.
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    throw new ErrorResponseException(107);
                }
                if (fallback) {
                    // メール履歴
                    new ShareMailHistoryTask(context, shareItem);
                    ShareMailHistoryTask.sendMailHistory(shareItem, session, inputData, outputData);
                }
                else {
                    // アルバム種別取得
                    new AlbumTypeTask(context, shareItem).requestAlbumType(shareItem, session, inputData, outputData);
                }
                // 共有情報取得
                fetchShareInfo(shareItem, session, inputData, outputData);
                // Success path: the break skips handleError and the pause.
                break;
            }
            catch (UnknownHostException e) {
                errorCode = "OFFLINE_ERROR";
                onError(e);
            }
            catch (ServerStatusException e) {
                errorCode = e.getReason();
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
            // Reached only after an exception. handleError runs; the maintenance code or any of
            // the listed server reasons stops retrying, and any other code waits two seconds
            // before the next attempt.
            handleError();
            if (!errorCode.equals("NSSCS00001")) {
                if (errorCode.equals("NSERO90001") ||
                        errorCode.equals("NSSYS00701") ||
                        errorCode.equals("NSSYS01101") ||
                        errorCode.equals("NSERO01307") ||
                        errorCode.equals("NSERO01302") ) {
                    break;
                }

                // 次の試行までの時間待ち
                if (!isCancelled()) {
                    NetworkTask.sleepMillis(2000L);
                }
            }
        }

        // メッセージ通知
        postResult();
    }

    /**
     * Posts the form body to the common endpoint and parses the reply. Statuses outside 200–399
     * throw NetworkErrorException, which process records as "ERROR". The open uses the session
     * parameter while the close uses the field; process passes the field, so both refer to the
     * same session.
     */
    private void fetchShareInfo(MediaObject item,
                                HttpSession session, byte[] buf, byte[] o_buf)
            throws NetworkErrorException, IOException, ServerStatusException, JSONException {
        try {
            String body = buildRequestBody(item.getKey());
            HttpURLConnection urlc = session.openWithBody("POST",
                    ServerUrls.getNisCommonUrl(), body);
            int status = urlc.getResponseCode();
            if (200 <= status && status < 400) {
                InputStream in = session.createInput(urlc.getInputStream(), buf);
                parseShareInfo(in, item, o_buf);
                return;
            }
            else {
                throw new NetworkErrorException("HTTP Status Code:" + status);
            }
        }
        finally {
            this.session.close();
        }
    }

    /**
     * The JSON text is parsed by JSONObject and serialized again, then URL-encoded in UTF-8 after
     * "jsondata=". Key "A1" becomes
     * jsondata=%7B%22GetShareInfo%22%3A%7B%22albumId%22%3A%22A1%22%7D%7D.
     */
    private static String buildRequestBody(String entryKey)
            throws UnsupportedEncodingException, JSONException {
        JSONObject json = new JSONObject(String.format(Locale.US,
                "{ \"GetShareInfo\": { \"albumId\":\"%s\" } }", entryKey));
        return "jsondata=" + URLEncoder.encode(json.toString(), "UTF-8");
    }

    /**
     * Reads the reply as a stream. A top-level "status" of "systemError", or a GetShareInfo "code"
     * other than the success code, throws ServerStatusException carrying that value, which process
     * then uses as errorCode. "1" strings become true, numeric fields go through Integer.parseInt
     * (a non-numeric value throws NumberFormatException), and unknown fields are skipped.
     */
    private static void parseShareInfo(InputStream in, MediaObject original,
                                       byte[] buf)
            throws IOException, ServerStatusException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        // The entry is reloaded by flags and key, so the update lands on the stored copy and not
        // on the caller's object.
        MediaObject item = DataCache.loadList(original.getFlags(), original.getKey());
        try {
            reader.beginObject();
            // These flags record whether "download", "info" and "credit" appeared, so that absent
            // fields get the defaults set after the inner loop.
            boolean download = false;
            boolean creator = false;
            boolean update = false;
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("status")) {
                    String value = reader.nextString();
                    if (value.equals("systemError")) {
                        throw new ServerStatusException("systemError");
                    }
                } else if (key.equals("GetShareInfo")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String field = reader.nextName();
                        if (field.equals("code")) {
                            String value = reader.nextString();
                            if (!value.equals("NSSCS00001")) {
                                throw new ServerStatusException(value);
                            }
                        } else if (field.equals("info")) {
                            creator = true;
                            item.setCreator(reader.nextString());
                        } else if (field.equals("download")) {
                            download = true;
                            item.setPrivate("1".equals(reader.nextString()));
                        } else if (field.equals("imageSize")) {
                            item.setOwner(reader.nextString());
                        } else if (field.equals("map")) {
                            item.setStarred("1".equals(reader.nextString()));
                        } else if (field.equals("url")) {
                            item.setCaptionValue(reader.nextString());
                        } else if (field.equals("shareStatus")) {
                            item.setOrientation(Integer.parseInt(reader.
                                    nextString()));
                        } else if (field.equals("design")) {
                            item.setRotation(Integer.parseInt(reader.nextString()));
                        } else if (field.equals("layout")) {
                            item.setCount(Integer.parseInt(reader.nextString()));
                        } else if (field.equals("initDisp")) {
                            item.setDeleted("1".equals(reader.nextString()));
                        } else if (field.equals("gpsLogInfo")) {
                            item.setPlayable("1".equals(reader.nextString()));
                        } else if (field.equals("exif")) {
                            item.setShared("1".equals(reader.nextString()));
                        } else if (field.equals("expireSetting")) {
                            item.setDuration(Integer.parseInt(reader.nextString()));
                        } else if (field.equals("credit")) {
                            update = true;
                            item.setPath(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    // Without "download" the entry becomes private with owner "original"; without
                    // "info" the creator is cleared; without "credit" the path is cleared.
                    if (!download) {
                        item.setPrivate(true);
                        item.setOwner("original");
                    }
                    if (!creator) {
                        item.setCreator("");
                    }
                    if (!update) {
                        item.setPath("");
                    }
                    reader.endObject();
                    // Saved only after the whole GetShareInfo object has been read; an exception
                    // partway through leaves the stored entry unsaved.
                    DataCache.saveList(item, buf);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } finally {
            reader.close();
        }
    }
}
