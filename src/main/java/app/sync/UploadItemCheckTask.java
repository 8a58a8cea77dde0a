/*
 * Asks the server whether one local file is already known and returns the item id it reports. The
 * static checkUpload uses the caller's session and buffers. It PUTs a CheckUploadItems request,
 * built from the file's name, size and timestamps, to an authenticated URL derived from that body,
 * and hands a 2xx or 3xx body to parseResponse. The session is closed in finally, whatever the
 * outcome.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import api.nis.ProgressTask;
import app.model3.LocalMediaItem;
import app.util2.DateUtil;
import app.util2.HttpSession;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

public class UploadItemCheckTask<U> extends ProgressTask<U> {

    /**
     * Passes no handler, payload or context. checkUpload is static and needs no instance.
     */
    protected UploadItemCheckTask() {
        super(null, 0, null, null);
    }

    public static String checkUpload(LocalMediaItem item, HttpSession session, byte[] inputData, byte[] outputData)
        throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {

        try {

            String body = buildRequestBody(item);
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
                return parseResponse(inStream);
            }
            else {
                throw new NetworkErrorException("HTTP Status Code:" + resCode);
            }

        }
        finally {
            session.close();
        }

    }

    /**
     * The single item always carries idx 1, and its name is escaped for the attribute. The create
     * and modify times are treated as milliseconds since the epoch, as new Date(long) expects,
     * before they are formatted with the yyyy-MM-dd kk:mm:ss.SSS pattern.
     */
    private static String buildRequestBody(LocalMediaItem item) {

        return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\r\n" +
                "<CheckUploadItems>" +
                "<items>" +
                "<item idx=\"1\" fileName=\"%s\" fileSize=\"%d\" fileCreateDate=\"%s\" fileModifyDate=\"%s\" />" +
                "</items>" +
                "</CheckUploadItems>",
                XmlParsers.escapeXml(item.getName(), false), item.getFileSize(),
                DateUtil.formatWithPattern(new Date(item.getCreateDate()), "yyyy-MM-dd kk:mm:ss.SSS", true),
                DateUtil.formatWithPattern(new Date(item.getModifiedTime()), "yyyy-MM-dd kk:mm:ss.SSS", true)
        );

    }

    /*
     * Returns the item id of the first reported item, cut at the first comma.
     */
    private static String parseResponse(InputStream inputStream)
        throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {

        XmlPullParser parser = XmlParsers.newParser(inputStream);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    // Only the first item element is read, because this branch returns; later
                    // items are never reached.
                    if ("item".equals(tag)) {
                        String itemId = parser.getAttributeValue(null, "itemId");
                        // A null or empty itemId is returned unchanged. For example, "abc,def"
                        // becomes "abc", and "abc" stays "abc".
                        if (!TextUtils.isEmpty(itemId)) {
                            int idx = itemId.indexOf(',');
                            if (idx != -1) {
                                itemId = itemId.substring(0, idx);
                            }
                        }
                        return itemId;
                    }
                    else if ("ErrorRes".equals(tag)) {
                        // An ErrorRes element that comes before any item throws with its errcode.
                        // A document with neither element ends in NetworkErrorException.
                        String errorCode = parser.getAttributeValue(null, "errcode");
                        throw new ErrorResponseException(errorCode);
                    }
                    break;
            }

            eventType = parser.next();

        }

        throw new NetworkErrorException("Unknown response");

    }

}
