/*
 * Deletes a folder on the server with a DeleteFolder XML request sent by PUT, then removes the
 * matching entries from the local DataCache store. process makes up to three attempts. Each
 * attempt checks maintenance, connectivity and the session token before calling sendRequest, which
 * builds the XML, checks the HTTP status and hands the body to parseResponse. parseResponse clears
 * the cache only after it sees a DeleteFolderRes element. An ErrorRes element, or a response with
 * neither element, becomes an exception that process turns into a result code, and postResult is
 * called once after the loop.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import album.model.AlbumList;
import album.model.ListItem;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DeleteFolderXMLリクエストを送信し、レスポンスを解析してDBを規正するタスクです。
 * <p>
 * InParam DeleteFolderXML
 *         folderId フォルダＩＤ
 *         delAlbums 含まれるアルバムを削除するか
 * <p>
 * OutParam 特になし
 */
public class DeleteFolderTask<U> extends ProgressTask<U> {

    private MediaObject folder;
    /**
     * Sent as delAlbums; it also decides which albums are dropped from the cache.
     */
    private boolean deleteAlbums;
    private boolean deleteItems;

    public DeleteFolderTask(Handler handler, int postTime, U messageId, Context context, MediaObject folder, boolean deleteAlbums, boolean deleteItems) {
        super(handler, postTime, messageId, context);
        this.folder = folder;
        this.deleteAlbums = deleteAlbums;
        this.deleteItems = deleteItems;
    }

    /**
     * リクエストのXMLを作ります。
     *
     * @return
     */
    private String buildRequestXml() {
        // Example: folder key "F1", deleteAlbums true and deleteItems false give <DeleteFolder
        // folderId="F1" delAlbums="true" delItems="false" /> after the XML declaration line.
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                        "<DeleteFolder folderId=\"%s\" delAlbums=\"%s\" delItems=\"%s\" />",
                folder.getKey(),
                deleteAlbums ? "true" : "false",
                deleteItems ? "true" : "false"
        );      // end of String.format
    }

    /**
     * リクエストを送ります（ＨＴＴＰＳ通信）
     *
     * @throws NetworkErrorException
     * @throws IOException
     * @throws ErrorResponseException
     */
    private void sendRequest() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        try {
            // リクエスト用のXMLを生成
            String outputXml = buildRequestXml();

            // ネットワーク接続
            URL url = UrlFactory.getAuthenticatedUrl(outputXml);
            // The authenticated URL is built from the same XML that is sent as the PUT body.
            HttpURLConnection connection = session.openWithBody("PUT", url, outputXml);
            // HTTPステータスコードをチェック
            int responseCode = connection.getResponseCode();
            // Statuses 200 through 399 are accepted. A 404, for example, throws
            // NetworkErrorException, which process records as -1.
            if (HttpURLConnection.HTTP_OK > responseCode || HttpURLConnection.HTTP_BAD_REQUEST <= responseCode) {
                throw new NetworkErrorException("HTTP Status Code:" + responseCode);
            }
            // レスポンスを解析
            parseResponse(session.createInput(connection.getInputStream(), inputData));

        } finally {
            // The session is closed in every case, including when the status check or parsing
            // throws.
            session.close();
        }
    }

    /**
     * キーを作ります。
     *
     * @return
     */
    public static String buildKey(MediaObject folder, boolean deleteAlbums, boolean deleteItems) {
        // Example: folder key "F1", deleteAlbums true and deleteItems false give
        // "DeleteFolderTask_F1_1_0".
        return DeleteFolderTask.class.getSimpleName() + '_' + folder.getKey() + '_' + (deleteAlbums ? '1' : '0') + '_' + (deleteItems ? '1' : '0');
    }

    /**
     * レスポンスを解析します。
     *
     * @param is
     * @throws NetworkErrorException
     * @throws IOException
     * @throws ErrorResponseException
     */
    private void parseResponse(InputStream is) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        XmlPullParser parser = XmlParsers.newParser(is);
        // パースしながらキャッシュクリア
        int eventType = parser.getEventType();
        // Events are read until the first DeleteFolderRes or ErrorRes start tag, and other tags
        // are skipped. A document with neither reaches the throw after the loop.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if ("DeleteFolderRes".equals(tag)) {
                        // 処理結果
                        DataCache.getCacheStore().deleteAlbumRack(folder.getKey());
                        if (deleteItems) {
                            // For each album listed under the folder, its children are removed,
                            // and the album entry itself only when albums are deleted too.
                            Iterator<AlbumList> iterator = DataCache.getCacheStore().getChildAlbums(folder.getKey(), 0).iterator();
                            while (iterator.hasNext()) {
                                ListItem album = iterator.next();
                                DataCache.getCacheStore().deleteItemsInAlbum(album.getKey());
                                if (deleteAlbums) {
                                    DataCache.getCacheStore().deleteAlbum(album.getKey());
                                }
                            }
                        }
                        if (deleteAlbums) {
                            DataCache.getCacheStore().deleteChildAlbums(folder.getKey());
                        }
                        // Returning at the first DeleteFolderRes ends parsing without reading the
                        // rest of the document.
                        return;
                    } else if ("ErrorRes".equals(tag)) {
                        // エラーレスポンス
                        String code = parser.getAttributeValue(null, "errcode");
                        // The errcode attribute becomes the error code that process stores as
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

    public boolean isDeleteAlbums() {
        return deleteAlbums;
    }

    public boolean isDeleteItems() {
        return deleteItems;
    }

    @Override
    public boolean matches(String path) {
        String key = buildKey(folder, deleteAlbums, deleteItems);
        return key.equals(path);
    }

    @Override
    protected void process() {
        // ３回トライします
        for (int i = 0; i < 3 && !isCancelled(); i++) {
            // Reset on each attempt so that an earlier failure does not carry into this one.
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
                    // other codes.
                    throw new ErrorResponseException(107);
                }

                // リクエスト送信
                sendRequest();
                // On success the loop ends with resultCode 0, and handleError is not called.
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
            // Runs after every failed attempt that did not break from inside the try.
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

        // Runs once, whichever way the loop ended.
        postResult();
    }
}
