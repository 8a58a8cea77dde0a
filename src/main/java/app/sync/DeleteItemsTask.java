/*
 * Deletes items on the server with a DeleteItems XML request sent by PUT and, on success,
 * refreshes the folder and the derived item lists in the local DataCache store. sendRequest and
 * parseResponse are static and take the session and both buffers as arguments; process passes the
 * task's own session, inputData and outputData. process wraps the request in up to three attempts,
 * with the same pre-checks, error codes and 2 second retry pause as DeleteFolderTask. postResult
 * is called once at the end.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.HttpSession;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DeleteItemsXMLリクエストを送信し、レスポンスを解析してDBを規正するタスクです。
 */
public class DeleteItemsTask<U> extends ProgressTask<U> {

    private MediaObject folder;
    /**
     * Sent as the itemIdList attribute; only its first entry goes into the key.
     */
    private String[] itemIds;

    public DeleteItemsTask(Handler handler, int postTime, U messageId, Context context, MediaObject folder, String[] itemIds) {
        super(handler, postTime, messageId, context);
        this.folder = folder;
        this.itemIds = itemIds;
    }

    /**
     * リクエストのXMLを作ります。
     *
     * @param itemIds
     * @return
     */
    private static String buildRequestXml(String[] itemIds) {
        // XmlParsers.joinIds joins the ids into one attribute value.
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                        "<DeleteItems itemIdList=\"%s\" />",
                XmlParsers.joinIds(itemIds)
        );      // end of String.format
    }

    /**
     * リクエストを送ります（ＨＴＴＰＳ通信）
     *
     * @throws NetworkErrorException
     * @throws IOException
     * @throws ErrorResponseException
     */
    public static void sendRequest(MediaObject folder, String[] itemIds,
                                   HttpSession session, byte[] readBuffer, byte[] writeBuffer)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        try {
            // リクエスト用のXMLを生成
            String outputXml = buildRequestXml(itemIds);

            // ネットワーク接続
            URL url = UrlFactory.getAuthenticatedUrl(outputXml);
            // The authenticated URL is built from the same XML that is sent as the PUT body.
            HttpURLConnection connection = session.openWithBody("PUT", url, outputXml);
            // HTTPステータスコードをチェック
            int responseCode = connection.getResponseCode();
            // Statuses 200 through 399 are accepted. Anything else throws NetworkErrorException,
            // which process records as -1.
            if (HttpURLConnection.HTTP_OK > responseCode || HttpURLConnection.HTTP_BAD_REQUEST <= responseCode) {
                throw new NetworkErrorException("HTTP Status Code:" + responseCode);
            }
            // レスポンスを解析
            parseResponse(folder, session.createInput(connection.getInputStream(), readBuffer), writeBuffer);

        } finally {
            // The session passed in is closed here whether the call returns or throws.
            session.close();
        }
    }

    /**
     * フォルダと先頭のアイテムIDからキーを作ります。
     *
     * @param folder
     * @param itemIds
     * @return
     */
    public static String buildKey(MediaObject folder, String[] itemIds) {
        // Example: folder key "F1" and ids {"a", "b"} give "DeleteItemsTask_F1_a". Two batches
        // that share a folder and a first id get the same key, and an empty id array throws
        // ArrayIndexOutOfBoundsException.
        return DeleteItemsTask.class.getSimpleName() + '_' + folder.getKey() + '_' + itemIds[0];
    }

    /**
     * レスポンスを解析します。
     *
     * @param is
     * @throws NetworkErrorException
     * @throws IOException
     * @throws ErrorResponseException
     */
    private static void parseResponse(MediaObject folder, InputStream is, byte[] writeBuffer)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        XmlPullParser parser = XmlParsers.newParser(is);
        // パースしながらキャッシュクリア
        int eventType = parser.getEventType();
        // Events are read until the first DeleteItemsRes or ErrorRes start tag. A document with
        // neither reaches the throw after the loop.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tag = null;
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    if ("DeleteItemsRes".equals(tag) ) {
                        // 処理結果
                        DatastoreHelper.replaceAndRefresh(folder, writeBuffer);
                        DatastoreHelper.replaceAndRefresh(DataCache.getAllItemList(writeBuffer), writeBuffer);
                        DatastoreHelper.replaceAndRefresh(DataCache.getSnapBridgeList(writeBuffer), writeBuffer);
                        DatastoreHelper.replaceAndRefresh(DataCache.getUnalbumedItemList(writeBuffer), writeBuffer);
                        // The shot-date, upload-date and model group lists are each deleted before
                        // being replaced and refreshed. The shared album list below is replaced
                        // and refreshed without a delete.
                        MediaObject shotList = DataCache.getShotDateGroupList(writeBuffer);
                        DataCache.deleteItem(shotList);
                        DatastoreHelper.replaceAndRefresh(shotList, writeBuffer);
                        MediaObject mediaList = DataCache.getUploadDateGroupList(writeBuffer);
                        DataCache.deleteItem(mediaList);
                        DatastoreHelper.replaceAndRefresh(mediaList, writeBuffer);
                        MediaObject modelList = DataCache.getModelGroupList(writeBuffer);
                        DataCache.deleteItem(modelList);
                        DatastoreHelper.replaceAndRefresh(modelList, writeBuffer);
                        DatastoreHelper.replaceAndRefresh(DataCache.getSharedAlbumList(writeBuffer), writeBuffer);

                        return;

                    } else if ("ErrorRes".equals(tag)) {
                        // エラーレスポンス
                        String code = parser.getAttributeValue(null, "errcode");
                        // The errcode attribute becomes the code that process stores as
                        // resultCode.
                        throw new ErrorResponseException(code);
                    }
                    break;
            }
            eventType = parser.next();          // タグを次へ進める
        }
        throw new NetworkErrorException("Unknown response");
    }

    public MediaObject getFolder() {
        return folder;
    }

    public String[] getItemIds() {
        return itemIds;
    }

    @Override
    public boolean matches(String path) {
        String key = buildKey(folder, itemIds);
        return key.equals(path);
    }

    @Override
    protected void process() {
        // ３回トライします
        for (int i = 0; i < 3 && !isCancelled(); i++) {
            // Reset on each attempt so that an earlier failure does not carry into the next.
            resultCode = 0;
            try {
                // 接続確認
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    // Both pre-checks break out of the loop from inside the try, so handleError
                    // and the retry sleep are skipped for them.
                    resultCode = -9; // キャンセルで終了
                    break;

                } else if (!ConnectivityReceiver.isConnected()) {
                    // 接続されていない場合終了する
                    resultCode = -2;
                    break;
                }

                if (null == DataCache.getOpenSession().getSessionToken()) {
                    // A missing session token is treated as server error 107 and is retried like
                    // any other code.
                    throw new ErrorResponseException(107);
                }

                // リクエスト送信
                sendRequest(folder, itemIds, session, inputData, outputData);
                break;

            } catch (ErrorResponseException e) {
                // サーバからのエラー
                resultCode = e.getErrorCode();
                onError(e);

            } catch (SocketException | UnknownHostException e) {
                // ネットワークエラー
                resultCode = -2;
                onError(e);

            } catch (Exception e) {
                resultCode = -1;
                onError(e);
            } catch (Error e) {
                resultCode = -3;
                onError(e);
            }
            // Called after each failed attempt; a successful attempt breaks out before reaching
            // it.
            handleError();

            if (0 != resultCode) {
                // 特定のエラーコードでリトライ中断
                if (-9 == resultCode || 16 == resultCode || 108 == resultCode) {
                    break;
                }
                if (!isCancelled()) {
                    NetworkTask.sleepMillis(2 * 1000);
                }
            }
        }

        // Runs once, however the loop ended.
        postResult();
    }
}
