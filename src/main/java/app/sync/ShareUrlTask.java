/*
 * Requests a share URL for one item from the common server endpoint and records the returned image
 * URL and share link on the ShareSettings object. process() checks maintenance, connectivity and
 * login, then requestShareUrl posts a form-encoded JSON body. parseResponse reads the JSON reply
 * and refreshes the stored library and shared album lists once a URL arrives. When the item's
 * format is none, a mail is sent after the URL is obtained. Outcomes are kept as string codes in
 * errorCode, retried up to three times with a two-second pause, and reported through postResult.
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
import app.model.ShareSettings;
import app.util2.DatastoreHelper;
import app.util2.ServerUrls;
import app.broadcast.ConnectivityReceiver;
import com.velviro.gadget.mypt.datastore.DataCache;
import net.ellazo.ShareMailRequest;

/**
 * 共有URLの取得。
 * @param <STATUS> ステータス
 */
public class ShareUrlTask<STATUS> extends ProgressTask<STATUS> {

    private ShareSettings item;
    /**
     * Set only when parseResponse returned a URL; otherwise it stays null.
     */
    private String shareUrl;

    public ShareUrlTask(Handler handler, int action, STATUS status, Context context, ShareSettings item) {
        super(handler, action, status, context);
        this.item = item;
    }

    private String buildRequestBody() throws UnsupportedEncodingException, org.json.JSONException {
        final String albumName = "";
        // The original URL fills itemId and albumName is always empty. Parsing the formatted text
        // as a JSONObject makes a value containing a double quote throw JSONException instead of
        // sending malformed JSON.
        String jsonData = new JSONObject(String.format(Locale.US, "{\"GetSinglePostUrl\": {\"itemId\":\"%s\", \"albumName\":\"%s\"} }", item.getOriginalUrl(), albumName)).toString();
        // Sent as a single jsondata form field, URL-encoded as UTF-8.
        String param = "jsondata=" + URLEncoder.encode(jsonData, "UTF-8");
        return param;
    }

    public static String buildTaskKey(ShareSettings item){
        // For example, ShareUrlTask_ followed by the item's original URL; matches compares against
        // this.
        return ShareUrlTask.class.getSimpleName()+"_"+item.getOriginalUrl();
    }

    private String parseResponse(InputStream in) throws NetworkErrorException, IOException, ServerStatusException {
        JsonReader reader = new android.util.JsonReader(new InputStreamReader(in, "UTF-8"));
        String imageUrl = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Only the value systemError of a top-level status field fails the request; other
                // status values are ignored.
                if(name.equals("status")){
                    String val = reader.nextString();
                    if(val.equals("systemError")){
                        throw new ServerStatusException("systemError");
                    }
                } else if (name.equals("GetSinglePostUrl")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equals("code")) {
                            String code = reader.nextString();
                            // Any code other than NSSCS00001 throws with that code, which process
                            // stores in errorCode.
                            if (!code.equals("NSSCS00001")){
                                throw new ServerStatusException(code);
                            }
                        } else if (name.equals("url")) {
                            imageUrl = reader.nextString();
                            item.setImageUrl(imageUrl);
                        } else if (name.equals("embeddedUrl")) {
                            item.setShareLink(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    // Returns as soon as the nested object ends with a url, without reading the
                    // rest of the outer object; the finally block still closes the reader.
                    if (imageUrl!=null){
                        // 共有用の内部ストレージ側のデータも更新しておく
                        DatastoreHelper.replaceAndRefresh(DataCache.getLibraryList(this.outputData), this.outputData);
                        DatastoreHelper.replaceAndRefresh(DataCache.getSharedAlbumList(this.outputData), this.outputData);
                        return imageUrl;
                    }
                    // With no url in the nested object, scanning continues with later fields.
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } finally {
            reader.close();
        }

        // Reached when no GetSinglePostUrl object carried a url.
        throw new NetworkErrorException("Unknown response");
    }

    private void requestShareUrl() throws NetworkErrorException, IOException, ServerStatusException, JSONException {
        {
            try {
                String body = buildRequestBody();
                HttpURLConnection conn = this.session.openWithBody("POST", ServerUrls.getNisCommonUrl(), body);
                int status = conn.getResponseCode();
                // Only 2xx and 3xx pass; any other status throws before the body is read.
                if (HttpURLConnection.HTTP_OK > status || status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw new NetworkErrorException("HTTP Status Code:" + status);
                }
                InputStream in = this.session.createInput(conn.getInputStream(), this.inputData);
                this.shareUrl = parseResponse(in);
            } finally {
                // Closes the session on success and on failure.
                this.session.close();
            }
        }

    }

    public ShareSettings getItem() { return this.item; }

    public String getShareUrl() { return this.shareUrl; }

    @Override
    public boolean matches(String taskKey){
        return buildTaskKey(this.item).equals(taskKey);
    }

    @Override
    protected void process() {
        for (int retry=0; retry<3 && !isCancelled(); retry++) {
            // NSSCS00001 is the value the loop treats as no error, and each attempt starts from
            // it.
            errorCode = "NSSCS00001";
            try {
                // 転送中？
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    // Maintenance and offline states end the loop at once, skipping handleError
                    // and the pause.
                    errorCode = "NSERO90001";
                    break;
                }
                // オフライン？
                if (!ConnectivityReceiver.isConnected()) {
                    errorCode = "OFFLINE_ERROR";
                    break;
                }
                // 未ログイン？
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    throw new ErrorResponseException(107);
                }
                // 共有画像のURLを取得
                requestShareUrl();
                // メールで共有する場合
                if (this.item.isFormatNone()) {
                    // A mail failure goes to the catch blocks, so the next attempt requests the
                    // URL again before retrying the mail.
                    new ShareMailRequest<STATUS>(this.context, this.item).sendMail(this.session, this.inputData);
                }
                break;
            } catch (ServerStatusException e) {
                errorCode = e.getReason();
                onError(e);
            } catch(SocketException|UnknownHostException e){
                errorCode = "OFFLINE_ERROR";
                onError(e);
            } catch (Exception e) {
                errorCode = "ERROR";
                onError(e);
            } catch (Error err) {
                // Errors such as OutOfMemoryError are recorded as MEMORY_ERROR and retried.
                errorCode = "MEMORY_ERROR";
                onError(err);
            }

            // エラー発生時の処理
            this.handleError();
            // リトライ抑制対象のエラーなら処理を中断
            if (errorCode.equals("NSSCS00001")) {
                // 処理継続
            } else if (errorCode.equals("NSERO90001") ||
                    errorCode.equals("NSSYS00701") || errorCode.equals("NSSYS01101") ||
                    errorCode.equals("NSERO01202") || errorCode.equals("NSERO01203")) {
                // リトライ抑制対象のエラーは諦める
                break;
            } else {
                // 処理を一時停止して再試行
                if(!this.isCancelled()){
                    // Five codes, maintenance included, stop without a pause. Any other code waits
                    // two seconds, even after the last attempt.
                    NetworkTask.sleepMillis(2000L);
                }
            }
        }
        // 進捗状況をメッセージで通知
        postResult();
    }

}
