/*
 * Sends a caption, a caption flag and a rating for one item to the server as a ModifyProps XML
 * request and checks for an acknowledgement. process guards and retries. sendRequest builds the
 * XML, PUTs it through the inherited session and checks the HTTP status. parseResponse succeeds on
 * the first ModifyPropsRes start tag and turns an ErrorRes into ErrorResponseException. Task
 * identity covers every argument, so two edits of the same item with different values are separate
 * tasks.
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
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaItem;
import app.model2.MediaObject;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

public class ModifyPropsTask<U> extends ProgressTask<U> {

    private MediaObject album;
    private MediaItem item;
    private String caption;
    private boolean captionFlag;
    private int rating;

    public ModifyPropsTask(Handler handler, int target, U attachment, Context context,
                           MediaObject album, MediaItem item, String caption, boolean captionFlag, int rating) {
        super(handler, target, attachment, context);
        this.album = album;
        this.item = item;
        this.caption = caption;
        this.captionFlag = captionFlag;
        this.rating = rating;
    }

    public String getCaption() {
        return caption;
    }

    public MediaItem getItem() {
        return item;
    }

    public MediaObject getAlbum() {
        return album;
    }

    public int getRating() {
        return rating;
    }

    public boolean isCaptionFlag() {
        return captionFlag;
    }

    // Format request xml
    private String buildRequestXml() {
        // Only the caption is escaped; %b writes "true" or "false". For example, captionFlag true
        // and rating 3 give value="true" and value="3".
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                        "<ModifyProps itemIdList=\"%s\">\r\n" +
                        "<property name=\"caption\" value=\"%s\" />\r\n" +
                        "<property name=\"captionFlag\" value=\"%b\" />\r\n" +
                        "<property name=\"rating\" value=\"%d\" />\r\n" +
                        "</ModifyProps>",
                item.getKey(),
                XmlParsers.escapeXml(caption, false),
                captionFlag,
                rating);
    }

    // Unique key of task
    public static String taskKey(MediaObject album, MediaItem item, String caption, boolean captionFlag, int rating) {
        // captionFlag is written as '1' or '0' and a null caption as "null", e.g.
        // "ModifyPropsTask_A_I_hi_1_3".
        return ModifyPropsTask.class.getSimpleName() + '_' + album.getKey() + '_' + item.getKey() +
                '_' + caption + '_' + (captionFlag ? '1' : '0') + '_' + rating;
    }

    @Override
    public boolean matches(String taskKey) {
        return taskKey(album, item, caption, captionFlag, rating).equals(taskKey);
    }

    private void sendRequest() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        try {
            String xml = buildRequestXml();

            // Request
            HttpURLConnection urlConnection = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(xml), xml);
            // Statuses below 200 or at 400 and above throw before the body is read.
            int responseCode = urlConnection.getResponseCode();
            if (200 > responseCode || responseCode >= 400) {
                throw new NetworkErrorException("HTTP Status Code:" + responseCode);
            }

            // Response
            parseResponse(session.createInput(urlConnection.getInputStream(), inputData));
        } finally {
            // Closed after every attempt, success or failure.
            session.close();
        }
    }

    // Check whether request was succeeded or failed
    private void parseResponse(InputStream is) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        XmlPullParser xpp = XmlParsers.newParser(is);

        int eventType = xpp.getEventType();
        while (true) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = xpp.getName();
                    // Returns at the start tag, so the rest of the body is not read; an ErrorRes
                    // carries its errcode, or -1 when that is not numeric.
                    if ("ModifyPropsRes".equals(tagName)) { return; }
                    else if ("ErrorRes".equals(tagName)) { throw new ErrorResponseException(xpp.getAttributeValue(null, "errcode")); }
                    break;
            }
            // END_DOCUMENT is seen once and then ends the loop, leading to the throw below.
            if (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
            } else {
                break;
            }
        }

        // No acknowledgement or error tag appeared, which counts as a retryable failure with code
        // -1.
        throw new NetworkErrorException("Unknown response");
    }

    @Override
    protected void process() {
        // Success and the busy or offline checks break before handleError, so only failed
        // attempts reach it, once each.
        for (int retry = 0; retry < 3; retry++) {
            // Check interrupt
            if (isCancelled()) { break; }

            // Send request; success and the early checks leave the loop at once
            resultCode = 0;
            try {
                // Maintenance gives -9, which is never retried.
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    resultCode = -9;
                    break;
                }
                if (!ConnectivityReceiver.isConnected()) {
                    // Offline gives -2 and leaves without a retry, while a SocketException also
                    // gives -2 but is retried.
                    resultCode = -2;
                    break;
                }
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    // Error 107 is caught below and retried like other server codes outside the
                    // no-retry list.
                    throw new ErrorResponseException(107);
                }
                sendRequest();
                break;
            } catch (ErrorResponseException e) {
                // The server's errcode, or -1 when it is absent or not numeric.
                resultCode = e.getErrorCode();
                onError(e);
            } catch (SocketException| UnknownHostException e) {
                resultCode = -2;
                onError(e);
            } catch (Exception e) {
                resultCode = -1;
                onError(e);
            } catch (Error e) {
                // An Error is caught too, giving -3 and another attempt.
                resultCode = -3;
                onError(e);
            }

            handleError();

            // Codes 16 and 108 end at once. Other codes sleep 2 s, including after the third
            // attempt, so three 107 failures cost three sleeps.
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

        // Delivered once with the final resultCode.
        postResult();
    }
}
