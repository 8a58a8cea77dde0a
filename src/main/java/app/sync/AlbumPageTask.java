/*
 * Fetches one page of an album's items from the server as XML and saves each item, plus the page
 * listing, into local storage. process() checks maintenance, connectivity and login state, then
 * calls the static requestItems. requestItems builds the XML request, sends it with PUT, checks
 * the HTTP status and passes the response stream to parseItems. parseItems fills one item per
 * itemInfo element, stores it as soon as that element closes, and commits the page listing only
 * when the closing GetAlbumItemsRes tag arrives. Failures set resultCode and are retried up to
 * three times with a two-second pause, and postResult then reports the outcome.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import api.request.PhotoItem;
import app.model2.MediaObject;
import app.util2.HttpSession;
import app.util2.PageWindowCache;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import app.broadcast.ConnectivityReceiver;
import com.velviro.gadget.mypt.datastore.DataCache;

/**
 * アルバムから指定のIndexの写真アイテムリストを取得して内部ストレージに保存する。
 * @param <STATUS> ステータス
 */
public class AlbumPageTask<STATUS> extends ProgressTask<STATUS> {

    /**
     * Position value sent to the server as from=page+1 and also handed to the page cache.
     */
    private int page;
    private int perPage;
    private MediaObject album;

    public AlbumPageTask(Handler handler, int action, STATUS status, Context context,
                         MediaObject album,
                         int page,
                         int perPage) {
        super(handler, action, status, context);
        this.album = album;
        this.page = page;
        this.perPage = perPage;
    }

    /**
     * The album key fills albumId, the album's URL value fills sortBy and its owner value fills
     * sortOrder. For example, page 0 with perPage 50 yields from="1" perPage="50". Locale.US keeps
     * the %d digits ASCII whatever the device locale.
     */
    private static String buildRequestXml(MediaObject album, int page, int perPage){
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<GetAlbumItems albumId=\"%s\" sortBy=\"%s\" sortOrder=\"%s\" needDate=\"createDate,shotDate\" needUrl=\"thumbUrl,smallUrl,mediumUrl,largeUrl,printUrl\" needProp=\"fileFormat,fileName,fileSize,motionSnapShot,resolution,rotate,type\" needExt=\"caption,rating,tag\" needGps=\"gps\" needExif=\"all\" from=\"%d\" perPage=\"%d\" needSphere=\"true\" />",
                album.getKey(), album.getUrl(), album.getOwner(),
                page+1, perPage);
    }

    public static void requestItems(MediaObject album,
                                                 int page,
                                                 int perPage,
                                                 HttpSession session,
                                                 byte [] inputData,
                                                 byte [] outputData) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        // アルバム・ステータスの項目を取得
        try {
            // The same XML text is used both to build the authenticated URL and as the PUT body.
            String path = buildRequestXml(album, page, perPage);
            URL authUrl = UrlFactory.getAuthenticatedUrl(path);
            HttpURLConnection conn = session.openWithBody("PUT", authUrl, path);
            int status = conn.getResponseCode();
            // Only 2xx and 3xx codes pass; for example 404 or 500 throws before any body is read.
            if (HttpURLConnection.HTTP_OK > status || status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new NetworkErrorException("HTTP Status Code:" + status);
            }
            InputStream response = session.createInput(conn.getInputStream(), inputData);
            parseItems(response, album, page, perPage, outputData);
        } finally {
            // Runs on success and on every thrown error, so the session is closed whether parsing
            // finished or threw.
            session.close();
        }
    }

    /**
     * Identifies a request by album key, page and page size. For example, key A1, page 2 and
     * perPage 50 give AlbumPageTask_A1_2_50, the string matches compares against.
     */
    public static String buildTaskKey(MediaObject album, int page, int perPage){
        return AlbumPageTask.class.getSimpleName()+"_"+album.getKey()+"_"+page+"_"+perPage;
    }

    private static void parseItems(InputStream in, MediaObject album,
                            int page,
                            int perPage,
                            byte [] outputData)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        XmlPullParser parser = XmlParsers.newParser(in);
        // Listを保存する
        PageWindowCache listAccess = new PageWindowCache(album, 0, page, outputData);
        // 解析
        PhotoItem item = null;
        // item holds the entry being built. Child tags such as itemProp or itemGps are read into
        // it only while it is non-null, that is, between an itemInfo start tag and its end tag,
        // and are ignored elsewhere.
        for (int type = parser.getEventType(); type!=XmlPullParser.END_DOCUMENT; type=parser.next()){
            switch(type){
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    // アイテム情報
                    if ("itemInfo".equals(name)) {
                        item = PhotoItem.fromXml(parser);
                    }else if (item!=null && "itemProp".equals(name)) {
                        item.readFileInfo(parser);
                    } else if (item!=null && "itemDate".equals(name)) {
                        item.readDates(parser);
                    } else if (item!=null && "itemUrl".equals(name)) {
                        item.readThumbUrls(parser);
                    } else if (item!=null && "itemExif".equals(name)) {
                        item.readCameraInfo(parser);
                    } else if (item!=null && "itemExtInfo".equals(name)) {
                        item.readCaptionAndRating(parser);
                    } else if (item!=null && "itemGps".equals(name)) {
                        item.readLocationAndHidden(parser);
                    }
                    // エラー処理
                    else if ("ErrorRes".equals(name)) {
                        // An ErrorRes element aborts parsing with its errcode attribute. Items
                        // already written by DataCache.saveItem stay written, but the page listing
                        // is not flushed.
                        String errcode = parser.getAttributeValue(null, "errcode");
                        throw new ErrorResponseException(errcode);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    // アイテム情報
                    if (item!=null && "itemInfo".equals(name)) {
                        // Each finished item is written to storage and added to the page listing,
                        // then item is cleared so later child tags are not applied to it.
                        DataCache.saveItem(item, outputData);
                        listAccess.addFolder(item, outputData);
                        item = null;
                    } else if ("GetAlbumItemsRes".equals(name)) {
                        // 保存を確定
                        listAccess.flushAll(outputData);
                        // This return is the only successful exit, so the listing is flushed only
                        // when the response's closing root tag was seen.
                        return;
                    }
                    break;
            }
        }
        // Reached when the document ends without a GetAlbumItemsRes end tag, such as a truncated
        // or unexpected response.
        throw new NetworkErrorException("Unknown response");
    }

    public int getPage(){
        return page;
    }

    public MediaObject getAlbum(){
        return album;
    }

    public int getPerPage(){
        return perPage;
    }

    @Override
    public boolean matches(String taskKey){
        return buildTaskKey(this.album, this.page, this.perPage).equals(taskKey);
    }

    @Override
    protected void process() {
        // Each attempt starts with resultCode 0, and the loop also stops as soon as the task is
        // cancelled.
        for (int retry = 0; retry < 3 && !isCancelled(); retry++) {
            resultCode = 0;
            try {
                // 転送中？
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    // Maintenance and offline states leave the loop at once with -9 or -2,
                    // skipping handleError and the retry pause.
                    resultCode = -9;
                    break;
                }
                // オフライン？
                if (!ConnectivityReceiver.isConnected()) {
                    resultCode = -2;
                    break;
                }
                // 未ログイン？
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    // A missing session token is raised as error 107 so it takes the same catch
                    // path as a server error.
                    throw new ErrorResponseException(107);
                }

                // アルバム・ステータスの項目を取得
                requestItems(album, page, perPage, this.session, this.inputData, this.outputData);
                // Success leaves the loop with resultCode still 0, skipping handleError.
                break;
            } catch (ErrorResponseException e) {
                resultCode = e.getErrorCode();
                onError(e);
            } catch(SocketException|UnknownHostException e){
                // Socket and unknown-host failures map to -2 and, unlike the offline check, are
                // retried.
                this.resultCode = -2;
                onError(e);
            } catch (Exception e) {
                // Any other exception becomes -1 and is retried.
                resultCode = -1;
                onError(e);
            }

            // エラー発生時の処理
            this.handleError();
            // リトライ抑制対象のエラーなら処理を中断
            if (this.resultCode==0) {
                // 処理継続
            } else if (this.resultCode==-9 || this.resultCode==16 ||
                    this.resultCode==108) {
                // リトライ抑制対象のエラーは諦める
                break;
            } else {
                // 処理を一時停止して再試行
                if(!this.isCancelled()){
                    // Codes -9, 16 and 108 end the loop without a pause. Any other nonzero code
                    // waits two seconds, even after the third attempt, so three failures add six
                    // seconds of waiting.
                    NetworkTask.sleepMillis(2000L);
                }
            }
        }
        // 進捗状況をメッセージで通知
        postResult();
    }

}
