/*
 * Sends a new comment for one media item. Once the server acknowledges it, the comment is copied
 * into the item's title and the item is saved to DataCache. process drives up to three attempts of
 * sendRequest, which PUTs the UpdateItemComment XML to an authenticated URL built from the body
 * and lets parseResponse read a 2xx or 3xx reply. The cache is written only inside parseResponse,
 * so a failed attempt leaves the local item unchanged. taskKey and matches combine the item key
 * with the comment text.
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
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

public class ItemCommentUpdateTask<U> extends ProgressTask<U> {
    private MediaItem item;
    private String comment;

    public ItemCommentUpdateTask(Handler listener, int what, U payload, Context context, MediaItem item, String comment) {
        super(listener, what, payload, context);
        this.item = item;
        this.comment = comment;
    }

    /**
     * The comment passes through XmlParsers.escapeXml before it goes into a quoted attribute; the
     * item key is inserted as it is.
     */
    private String buildRequestBody() {
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\r\n" +
                "<UpdateItemComment itemId=\"%s\" comment=\"%s\" />",
                item.getKey(), XmlParsers.escapeXml(comment, true));
    }

    /**
     * Item "K9" with comment "hi" yields "ItemCommentUpdateTask_K9_hi". The same item with another
     * comment gives a different key, and a null comment appears as the text "null".
     */
    public static String taskKey(MediaItem item, String comment) {
        return ItemCommentUpdateTask.class.getSimpleName() + "_" + item.getKey() + "_" + comment;
    }

    private void parseResponse(InputStream inputStream)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {

        XmlPullParser parser = XmlParsers.newParser(inputStream);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    // The first UpdateItemCommentRes start tag is taken as success. The task's own
                    // item object is changed and saved, not a fresh copy loaded from the cache.
                    if ("UpdateItemCommentRes".equals(tag)) {
                        item.setTitle(comment);
                        DataCache.saveItem(item, outputData);
                        return;
                    }
                    else if ("ErrorRes".equals(tag)) {
                        String errorCode = parser.getAttributeValue(null, "errcode");
                        throw new ErrorResponseException(errorCode);
                    }
                    break;
            }

            eventType = parser.next();
        }

        // A reply with neither element reaches the end of the document and lands here, and process
        // records this as -1.
        throw new NetworkErrorException("Unknown response");

    }

    private void sendRequest() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {

        try {

            String body = buildRequestBody();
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
                parseResponse(inStream);
            }
            else {
                throw new NetworkErrorException("HTTP Status Code:" + resCode);
            }

        }
        finally {
            // The session is closed whether the request succeeds, fails on status or throws while
            // parsing.
            session.close();
        }

    }

    public String getComment() {
        return comment;
    }

    public MediaItem getItem() {
        return item;
    }

    @Override
    public boolean matches(String key) {
        return taskKey(item, comment).equals(key);
    }

    @Override
    protected void process() {

        // Each attempt resets resultCode to 0. Success breaks out before handleError, so only
        // caught failures reach handleError and the stop-or-retry check.
        for (int i = 0; i < 3 && !isCancelled(); i++) {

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

                // A missing session token fails the attempt with code 107. This is not a stop
                // code, so the attempt is retried after two seconds.
                if (DataCache.getOpenSession().getSessionToken() == null)
                    throw new ErrorResponseException(107);

                sendRequest();

                break;

            }
            catch (ErrorResponseException e) {
                resultCode = e.getErrorCode();
                onError(e);
            }
            catch (SocketException | UnknownHostException e) {
                resultCode = -2;
                onError(e);
            }
            catch (Exception e) {
                resultCode = -1;
                onError(e);
            }
            catch (Error e) {
                resultCode = -3;
                onError(e);
            }

            handleError();

            // Codes -9, 16 and 108 end the loop. Other failures wait two seconds unless the task
            // is cancelled, for at most three attempts.
            if (resultCode != 0) {
                if (resultCode == -9 ||
                        resultCode == 16 ||
                        resultCode == 108) {
                    break;
                }
                else if (!isCancelled()) {
                    NetworkTask.sleepMillis(2000L);
                }
            }

        }

        // postResult runs once, whatever ended the loop.
        postResult();

    }

}
