/*
 * Fetches one page of an album's items from the server as XML and stores each item in DataCache
 * and in a PageWindowCache. process checks maintenance, connectivity and the session token, then
 * calls fetchItems. fetchItems PUTs a GetAllItems request and streams the reply through
 * parseItems. parseItems builds a PhotoItem for each itemInfo element, fills it from the child
 * elements and saves it when the element closes. It flushes the page cache at the closing
 * GetAllItemsRes.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import api.request.PhotoItem;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.HttpSession;
import app.util2.PageWindowCache;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

public class GetAllItemsTask<U> extends ProgressTask<U> {

    private MediaObject album;
    /**
     * Zero-based page start; the request sends from + 1.
     */
    private int from;
    private int perPage;

    public GetAllItemsTask(Handler handler, int target, U attachment, Context context,
                           MediaObject album, int from, int perPage) {
        super(handler, target, attachment, context);
        this.album = album;
        this.from = from;
        this.perPage = perPage;
    }

    // Format request xml
    private static String buildRequestXml(MediaObject album, int from, int perPage) {
        // sortBy and sortOrder are filled from album.getUrl() and album.getOwner(). With from 0
        // and perPage 50 the tag carries from="1" perPage="50".
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                        "<GetAllItems sortBy=\"%s\" sortOrder=\"%s\" " +
                        "needDate=\"createDate,shotDate\" " +
                        "needUrl=\"thumbUrl,smallUrl,mediumUrl,largeUrl,printUrl\" " +
                        "needProp=\"fileFormat,fileName,fileSize,motionSnapShot,resolution,rotate,type\" " +
                        "needExt=\"caption,rating,tag\" " +
                        "needGps=\"gps\" " +
                        "needExif=\"all\" " +
                        "from=\"%d\" perPage=\"%d\" needSphere=\"true\" />",
                album.getUrl(), album.getOwner(), from+1, perPage);
    }

    // Static method for service
    public static void fetchItems(MediaObject album, int from, int perPage, HttpSession session, byte[] rb, byte[] wb) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        try {
            String xml = buildRequestXml(album, from, perPage);

            // Request
            HttpURLConnection urlConnection = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(xml), xml);
            int responseCode = urlConnection.getResponseCode();
            // Statuses below 200 or at 400 and above throw before the response is parsed.
            if (200 > responseCode || responseCode >= 400) {
                throw new NetworkErrorException("HTTP Status Code:" + responseCode);
            }

            // Response
            parseItems(session.createInput(urlConnection.getInputStream(), rb), album, from, perPage, wb);
        } finally {
            // Closed even when parsing throws, so each attempt in process opens the session again.
            session.close();
        }
    }

    // Unique key of task
    public static String taskKey(MediaObject album, int from, int perPage) {
        // Uses the album's string form, not getKey, so keys match only when album.toString()
        // gives the same text.
        return GetAllItemsTask.class.getSimpleName() + '_' + album + '_' + from + '_' + perPage;
    }

    public int getFrom() {
        return from;
    }

    public MediaObject getAlbum() {
        return album;
    }

    public int getPerPage() {
        return perPage;
    }

    @Override
    public boolean matches(String taskKey) {
        return taskKey(album, from, perPage).equals(taskKey);
    }

    private static void parseItems(InputStream is, MediaObject album, int from, int perPage, byte[] b) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        XmlPullParser xpp = XmlParsers.newParser(is);
        // One cache per response, started at the requested from and sharing the b buffer with the
        // item saves.
        PageWindowCache cache = new PageWindowCache(album, 0, from, b);

        int eventType = xpp.getEventType();
        String tagName;
        // Holds the item being built. Child tags seen while it is null, before the first itemInfo
        // or between items, are ignored.
        PhotoItem item = null;

        while (true) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = xpp.getName();
                    if ("itemInfo".equals(tagName)) {
                        item = PhotoItem.fromXml(xpp);
                    } else if (item != null && "itemProp".equals(tagName)) {
                        item.readFileInfo(xpp);
                    } else if (item != null && "itemDate".equals(tagName)) {
                        item.readDates(xpp);
                    } else if (item != null && "itemUrl".equals(tagName)) {
                        item.readThumbUrls(xpp);
                    } else if (item != null && "itemExif".equals(tagName)) {
                        item.readCameraInfo(xpp);
                    } else if (item != null && "itemExtInfo".equals(tagName)) {
                        item.readCaptionAndRating(xpp);
                    } else if (item != null && "itemGps".equals(tagName)) {
                        item.readLocationAndHidden(xpp);
                    } else if ("ErrorRes".equals(tagName)) {
                        // An ErrorRes anywhere ends parsing. A missing or non-numeric errcode
                        // becomes error code -1.
                        throw new ErrorResponseException(xpp.getAttributeValue(null, "errcode"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = xpp.getName();
                    if (item != null && "itemInfo".equals(tagName)) {
                        // An item is stored only when its itemInfo closes, so one cut off by the
                        // end of the stream is not saved.
                        DataCache.saveItem(item, b);
                        cache.addFolder(item, b);
                        item = null;
                    } else if ("GetAllItemsRes".equals(tagName)) {
                        // Reached only on the closing GetAllItemsRes. Items saved before an error
                        // or a truncated stream stay in DataCache, but the page cache is not
                        // flushed.
                        cache.flushAll(b);
                        return;
                    }
                    break;
            }

            // END_DOCUMENT passes through the switch once and then exits the loop, falling through
            // to the throw.
            if (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
            } else {
                break;
            }
        }

        // The document ended without GetAllItemsRes, so the reply is treated as a failure and
        // retried like other exceptions.
        throw new NetworkErrorException("Unknown response");
    }

    @Override
    protected void process() {
        for (int retry = 0; retry < 3; retry++) {
            // Check interrupt
            if (isCancelled()) { break; }

            // Send request; success and the early checks leave the loop at once
            resultCode = 0;
            try {
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    resultCode = -9;
                    break;
                }
                if (!ConnectivityReceiver.isConnected()) {
                    resultCode = -2;
                    break;
                }
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    // A missing token is raised as server error 107. It is caught below and, not
                    // being in the no-retry list, is tried again.
                    throw new ErrorResponseException(107);
                }
                // session, inputData and outputData are inherited from ProgressTask; fetchItems
                // closes the session after every attempt.
                fetchItems(album, from, perPage, session, inputData, outputData);
                break;
            } catch (ErrorResponseException e) {
                // The server's errcode becomes the result code, or -1 when it is absent or not
                // numeric.
                resultCode = e.getErrorCode();
                onError(e);
            } catch (SocketException | UnknownHostException e) {
                // Socket and DNS failures give -2 like the offline check, but unlike it they are
                // retried.
                resultCode = -2;
                onError(e);
            } catch (Exception e) {
                resultCode = -1;
                onError(e);
            }

            // Only failed attempts get here, because success and every early check break out
            // first.
            handleError();

            // Codes 16 and 108 stop at once. For example, three failures with 107 make three
            // handleError calls and three 2 s sleeps, the last sleep after the final attempt.
            if (resultCode != 0) {
                // Will not retry in case of below errors
                if (resultCode == -9 ||
                        resultCode == 16 ||
                        resultCode == 108) {
                    break;
                }

                // Wait for interval before retry
                if (!isCancelled()) {
                    NetworkTask.sleepMillis(2000L);
                }
            }
        }

        // Delivered once with the final resultCode: 0 on success, otherwise the last failure's
        // code.
        postResult();
    }
}
