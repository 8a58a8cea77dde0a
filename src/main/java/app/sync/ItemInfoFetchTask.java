/*
 * Fetches full metadata for the items named by a key string and saves each returned item to
 * DataCache. The static fetchInfo is the entry point and uses the caller's HttpSession and
 * buffers. It PUTs a GetItemsInfo request to an authenticated URL built from the body, passes a
 * 2xx or 3xx body to parseResponse, and closes the session afterwards. parseResponse builds one
 * PhotoItem per itemInfo element from its nested child elements and saves it when that element
 * closes.
 */
package app.sync;

import android.accounts.NetworkErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import api.nis.ProgressTask;
import api.request.PhotoItem;
import app.util2.HttpSession;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

public class ItemInfoFetchTask<U> extends ProgressTask<U> {

    /**
     * Passes no handler, payload or context. The work is done by static methods, which need no
     * instance.
     */
    protected ItemInfoFetchTask() {
        super(null, 0, null, null);
    }

    /**
     * The key goes verbatim into itemIdList. The other attributes request dates, URLs, file
     * properties, extended info, GPS and all EXIF data, which parseResponse reads back from the
     * matching child elements.
     */
    private static String buildRequestBody(String key) {
        return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\r\n" +
                        "<GetItemsInfo "
                        + "itemIdList=\"%s\" "
                        + "needDate=\"createDate,shotDate\" "
                        + "needUrl=\"thumbUrl,smallUrl,mediumUrl,largeUrl,printUrl\" "
                        + "needProp=\"fileFormat,fileName,fileSize,motionSnapShot,resolution,rotate,type\" "
                        + "needExt=\"caption,rating,tag\" "
                        + "needGps=\"gps\" "
                        + "needExif=\"all\" "
                        + "/>",
                key
        );
    }

    /**
     * The session passed in is closed in finally on every path. A caller cannot count on it still
     * being open after this returns or throws.
     */
    public static void fetchInfo(String key, HttpSession session, byte[] inputData, byte[] outputData)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {

        try {

            String body = buildRequestBody(key);
            HttpURLConnection conn = session.openWithBody(
                    "PUT",
                    UrlFactory.getAuthenticatedUrl(body),
                    body
            );

            // Check the response code
            int resCode = conn.getResponseCode();
            if (200 <= resCode && resCode < 400) {
                // Parse the XML
                InputStream inStream = session.createInput(conn.getInputStream(), inputData);
                parseResponse(inStream, outputData);
            }
            else {
                throw new NetworkErrorException("HTTP Status Code:" + resCode);
            }

        }
        finally {
            session.close();
        }

    }

    private static void parseResponse(InputStream inputStream, byte[] outputData)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {

        XmlPullParser parser = XmlParsers.newParser(inputStream);

        // Holds the item being built. It is null outside an itemInfo element, so child elements
        // that appear there are ignored.
        PhotoItem item = null;

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if ("itemInfo".equals(tag)) {
                        item = PhotoItem.fromXml(parser);
                    }
                    else if (null != item && "itemProp".equals(tag)) {
                        item.readFileInfo(parser);
                    }
                    else if (null != item && "itemDate".equals(tag)) {
                        item.readDates(parser);
                    }
                    else if (null != item && "itemUrl".equals(tag)) {
                        item.readThumbUrls(parser);
                    }
                    else if (null != item && "itemExif".equals(tag)) {
                        item.readCameraInfo(parser);
                    }
                    else if (null != item && "itemExtInfo".equals(tag)) {
                        item.readCaptionAndRating(parser);
                    }
                    else if (null != item && "itemGps".equals(tag)) {
                        item.readLocationAndHidden(parser);
                    }
                    else if ("ErrorRes".equals(tag)) {
                        String errorCode = parser.getAttributeValue(null, "errcode");
                        throw new ErrorResponseException(errorCode);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    String name = parser.getName();
                    // Closing itemInfo saves the finished item and clears it, so the next itemInfo
                    // starts fresh.
                    if (null != item && "itemInfo".equals(name)) {
                        DataCache.saveItem(item, outputData);
                        item = null;
                    }
                    else if ("GetItemsInfoRes".equals(name)) {
                        return;
                    }
                    break;
            }

            eventType = parser.next();
        }

        throw new NetworkErrorException("Unknown response");

    }

}
