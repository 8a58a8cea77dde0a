/*
 * Fetches one page of root items for a folder with a GetRootItems XML request sent by PUT, storing
 * each item in the local DataCache store as it is parsed. One constructor asks for any window by
 * offset and page size. The other asks for the first 1200 items and clears the folder's stored
 * list at once, in the constructor. process makes up to three attempts with maintenance,
 * connectivity and session-token checks, and sendRequest checks the HTTP status. parseResponse
 * builds one PhotoItem per itemInfo element, saves each as its element closes and flushes the page
 * cache at the end.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import api.request.PhotoItem;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.PageWindowCache;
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
 * GetRootItemsXMLリクエストを送信してDBを更新するバックグランドタスクです。
 */
public class GetRootItemsTask<U> extends ProgressTask<U> {

    private MediaObject folder;
    /**
     * Set only by the first-page constructor; it is null for tasks built with an offset.
     */
    private MediaObject parentFolder;
    /**
     * Zero-based position of the first item; the request sends it as a one-based from value.
     */
    private int offset;
    private int perPage;

    public GetRootItemsTask(Handler handler, int postTime, U messageId, Context context, MediaObject folder, int offset, int perPage) {
        super(handler, postTime, messageId, context);
        this.folder = folder;
        this.offset = offset;
        this.perPage = perPage;
    }

    /**
     * 先頭ページを取得します。フォルダの内容はクリアされます。
     *
     * @param handler
     * @param postTime
     * @param messageId
     * @param context
     * @param parentFolder
     * @param folder
     */
    public GetRootItemsTask(Handler handler, int postTime, U messageId, Context context, MediaObject parentFolder, MediaObject folder) {
        super(handler, postTime, messageId, context);
        this.parentFolder = parentFolder;
        this.folder = folder;
        this.offset = 0;
        // 1200 is the same page size that buildKey uses, so this task matches buildKey(folder).
        this.perPage = 1200;

        // The folder is refreshed and saved on the thread that creates the task, before process
        // ever runs.
        folder.refresh();
        DataCache.saveList(folder);
    }

    /**
     * リクエストのXMLを作ります。
     *
     * @return
     */
    private String buildRequestXml() {
        // sortBy comes from folder.getUrl() and sortOrder from folder.getOwner(). Example: offset
        // 0 and perPage 1200 give from="1" perPage="1200", and offset 1200 gives from="1201".
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                        "<GetRootItems sortBy=\"%s\" sortOrder=\"%s\" needDate=\"createDate,shotDate\" needUrl=\"thumbUrl,smallUrl,mediumUrl,largeUrl,printUrl\" needProp=\"fileFormat,fileName,fileSize,motionSnapShot,resolution,rotate,type\" needExt=\"caption,rating,tag\" needGps=\"gps\" needExif=\"all\" from=\"%d\" perPage=\"%d\" needSphere=\"true\" />",
                folder.getUrl(),
                folder.getOwner(),
                offset + 1,
                perPage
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
            // Statuses 200 through 399 are accepted. Any other status throws
            // NetworkErrorException, which process records as -1.
            if (HttpURLConnection.HTTP_OK > responseCode || HttpURLConnection.HTTP_BAD_REQUEST <= responseCode) {
                throw new NetworkErrorException("HTTP Status Code:" + responseCode);
            }
            // レスポンスを解析
            parseResponse(session.createInput(connection.getInputStream(), inputData));

        } finally {
            // Closed whether the call returns or throws.
            session.close();
        }
    }

    /**
     * キーを作ります。
     *
     * @param folder 対象フォルダ
     * @return キー
     */
    public static String buildKey(MediaObject folder) {
        // Same key as buildPagedKey(folder, 0, 1200), which is the first-page constructor's key.
        return buildPagedKey(folder, 0, 1200);
    }

    /**
     * キーを作ります。
     *
     * @param folder  対象フォルダ
     * @param offset  開始位置
     * @param perPage 1ページの件数
     * @return キー
     */
    public static String buildPagedKey(MediaObject folder, int offset, int perPage) {
        // Example: folder key "F1", offset 0 and perPage 1200 give "GetRootItemsTask_F1_0_1200".
        return GetRootItemsTask.class.getSimpleName() + "_" + folder.getKey() + "_" + offset + "_" + perPage;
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
        PageWindowCache cache = new PageWindowCache(folder, 0, offset, outputData);
        PhotoItem photoItem = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tag = null;
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    // The total count is applied only on the first page. rootItemCount must be
                    // present and numeric, or parseInt throws NumberFormatException, which process
                    // records as -1.
                    if ("GetRootItemsRes".equals(tag) && 0 == offset) {
                        // 処理結果
                        DatastoreHelper.updateFromPosition(folder, 0, outputData);
                        int totalCount = Integer.parseInt(parser.getAttributeValue(null, "rootItemCount"));
                        DatastoreHelper.updateFromPosition(folder, totalCount, outputData);

                    } else if ("itemInfo".equals(tag)) {
                        // A new PhotoItem starts at each itemInfo, and the child tags below fill
                        // it only while one is open.
                        photoItem = PhotoItem.fromXml(parser);

                    } else if (null != photoItem && "itemProp".equals(tag)) {
                        photoItem.readFileInfo(parser);

                    } else if (null != photoItem && "itemDate".equals(tag)) {
                        photoItem.readDates(parser);

                    } else if (null != photoItem && "itemUrl".equals(tag)) {
                        photoItem.readThumbUrls(parser);

                    } else if (null != photoItem && "itemExif".equals(tag)) {
                        photoItem.readCameraInfo(parser);

                    } else if (null != photoItem && "itemExtInfo".equals(tag)) {
                        photoItem.readCaptionAndRating(parser);

                    } else if (null != photoItem && "itemGps".equals(tag)) {
                        photoItem.readLocationAndHidden(parser);

                    } else if ("ErrorRes".equals(tag)) {
                        // エラーレスポンス
                        String code = parser.getAttributeValue(null, "errcode");
                        throw new ErrorResponseException(code);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    // Closing itemInfo saves the item, adds it to the page cache and clears
                    // photoItem, so child tags outside an itemInfo are ignored.
                    if (null != photoItem && "itemInfo".equals(tag)) {
                        // 単体データ保存
                        DataCache.saveItem(photoItem, outputData);
                        cache.addFolder(photoItem, outputData);
                        photoItem = null;

                    } else if ("GetRootItemsRes".equals(tag)) {
                        // キャッシュ保存
                        cache.flushAll(outputData);
                        return;
                    }
                    break;
            }
            eventType = parser.next();          // タグを次へ進める
        }
        throw new NetworkErrorException("Unknown response");
    }

    public int getOffset() {
        return offset;
    }

    public MediaObject getFolder() {
        return folder;
    }

    public MediaObject getParentFolder() {
        return parentFolder;
    }

    public int getPerPage() {
        return perPage;
    }

    @Override
    public boolean matches(String path) {
        // Compares against the paged key built from this task's folder, offset and perPage.
        String key = buildPagedKey(folder, offset, perPage);
        return key.equals(path);
    }

    @Override
    protected void process() {
        // ３回トライします
        for (int i = 0; i < 3 && !isCancelled(); i++) {
            resultCode = 0;
            try {
                // 接続確認
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    // Both pre-checks break out of the loop from inside the try, skipping
                    // handleError and the retry sleep.
                    resultCode = -9; // キャンセルで終了
                    break;

                } else if (!ConnectivityReceiver.isConnected()) {
                    // 接続されていない場合終了する
                    resultCode = -2;
                    break;
                }

                if (null == DataCache.getOpenSession().getSessionToken()) {
                    // A missing session token is treated as server error 107 and is retried.
                    throw new ErrorResponseException(107);
                }

                // リクエスト送信
                sendRequest();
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
                // Only Exception is caught here, so an Error thrown during an attempt leaves
                // process without reaching postResult.
                resultCode = -1;
                onError(e);
            }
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

        // Reached after any ending of the loop other than an Error.
        postResult();
    }
}
