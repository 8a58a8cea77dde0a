/*
 * Asks the server for download URLs for several items at a chosen resolution. fetchDownloadUrls
 * builds a GetDownloadUrls XML request, PUTs it through the given HttpSession to an authenticated
 * URL and checks the HTTP status. It then parses the reply with parseUrls, which returns one entry
 * per downloadUrl element in document order. An ErrorRes reply or a reply that ends without its
 * closing tag becomes an exception.
 */
package app.sync;

import android.accounts.NetworkErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import api.nis.ProgressTask;
import app.model2.MediaObject;
import app.util2.HttpSession;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

public class GetDownloadUrlsTask<U> extends ProgressTask<U> {

    // Format request xml
    private static String buildRequestXml(MediaObject album, String[] items, int resolution) {
        // albumId carries the album key only when album is non-null and getFlags() equals 65548
        // exactly; in every other case the attribute is empty.
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                        "<GetDownloadUrls itemIdList=\"%s\" resolution=\"%s\" albumId=\"%s\" />",
                joinItemIds(items), resolutionName(resolution),
                album != null && album.getFlags() == 65548 ? album.getKey() : "");
    }

    // Static method for service
    public static String[] fetchDownloadUrls(MediaObject album, String[] items, int resolution, HttpSession session, byte[] rb, byte[] wb) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        // rb buffers the response; wb is not passed to parsing, and the session is closed in the
        // finally block below whatever happens.
        try {
            String xml = buildRequestXml(album, items, resolution);

            // Request
            HttpURLConnection urlConnection = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(xml), xml);
            int responseCode = urlConnection.getResponseCode();
            if (200 > responseCode || responseCode >= 400) {
                throw new NetworkErrorException("HTTP Status Code:" + responseCode);
            }

            // Response
            return parseUrls(session.createInput(urlConnection.getInputStream(), rb));
        } finally {
            session.close();
        }
    }

    /**
     * Joins the ids with commas and drops the trailing one, so {"a","b"} gives "a,b". A null or
     * empty array gives "", and a null element is written as "null".
     */
    private static String joinItemIds(String[] items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (String item: items) {
                sb.append(item).append(',');
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    /**
     * Values 1 to 5 map to server names; any other value, such as 0, yields an empty string, which
     * is still sent as resolution="".
     */
    private static String resolutionName(int resolution) {
        switch (resolution) {
            case 1: return "small";
            case 2: return "middle";
            case 3: return "screen";
            case 4: return "print";
            case 5: return "originaljpeg";
        }
        return "";
    }

    /**
     * Collects itemUrl from each downloadUrl tag; a tag without that attribute adds null. Returns
     * on the closing GetDownloadUrlsRes and throws on ErrorRes.
     */
    private static String[] parseUrls(InputStream is) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        XmlPullParser xpp = XmlParsers.newParser(is);

        ArrayList<String> urls = new ArrayList<>();
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xpp.getName();
                    if ("downloadUrl".equals(tagName)) {
                        urls.add(xpp.getAttributeValue(null, "itemUrl"));
                    } else if ("ErrorRes".equals(tagName)) {
                        throw new ErrorResponseException(xpp.getAttributeValue(null, "errcode"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = xpp.getName();
                    if ("GetDownloadUrlsRes".equals(tagName)) {
                        return urls.toArray(new String[0]);
                    }
                    break;
            }

            eventType = xpp.next();
        }

        // The document ended without GetDownloadUrlsRes.
        throw new NetworkErrorException("Unknown response");
    }

    protected GetDownloadUrlsTask() {
        // Passes no handler, what-code, attachment or context to ProgressTask.
        super(null, 0, null, null);
    }
}
