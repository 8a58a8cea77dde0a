/*
 * Fetches the server comment for one media item and stores it as the title of the locally cached
 * copy. process retries up to three times around sendRequest. sendRequest PUTs a GetItemsComment
 * request naming the item's key to an authenticated URL and passes a 2xx or 3xx body to
 * parseResponse. parseResponse writes through DataCache with the inherited outputData buffer and
 * returns when the closing GetItemsCommentRes tag is reached. Failures are recorded as numbers in
 * the inherited resultCode.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import android.accounts.NetworkErrorException;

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

public class ItemCommentFetchTask<U> extends ProgressTask<U> {
    private MediaItem item;

    /**
     * Passes no handler, payload or context and leaves item null. The request, key and parse
     * methods all dereference item.
     */
    protected ItemCommentFetchTask() {
        super(null, 0, null, null);
    }

    public ItemCommentFetchTask(Handler handler, int what, U object, Context context, MediaItem item) {
        super(handler, what, object, context);
        this.item = item;
    }

    private String buildRequestBody() {
        return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\r\n" +
                "<GetItemsComment itemIdList=\"%s\" />", item.getKey());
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
            session.close();
        }

    }

    /**
     * For item key "K9" this yields "ItemCommentFetchTask_K9".
     */
    public static String taskKey(MediaItem item) {
        return ItemCommentFetchTask.class.getSimpleName() + "_" + item.getKey();
    }

    private void parseResponse(InputStream inputStream)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {

        XmlPullParser parser = XmlParsers.newParser(inputStream);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    // Every item element rewrites the same cached entry, found by this task's item
                    // key rather than by any id in the response. With several item elements the
                    // last comment wins, and a missing comment attribute sets the title to null.
                    if ("item".equals(tag)) {
                        String comment = parser.getAttributeValue(null, "comment");
                        // This local variable shadows the field. The field supplies only the key
                        // used for the lookup.
                        MediaItem item = DataCache.loadItem(65536, this.item.getKey(), outputData);
                        item.setTitle(comment);
                        DataCache.saveItem(item, outputData);
                    }
                    else if ("ErrorRes".equals(tag)) {
                        String errorCode = parser.getAttributeValue(null, "errcode");
                        throw new ErrorResponseException(errorCode);
                    }
                    break;
                // Only the closing GetItemsCommentRes tag counts as a complete response. A
                // document that ends without it throws NetworkErrorException, and any cache writes
                // already made stay in place.
                case XmlPullParser.END_TAG:
                    if ("GetItemsCommentRes".equals(parser.getName())) {
                        return;
                    }
                    break;
            }

            eventType = parser.next();
        }

        throw new NetworkErrorException("Unknown response");

    }

    public MediaItem getItem() {
        return item;
    }

    @Override
    public boolean matches(String key) {
        return taskKey(item).equals(key);
    }

    @Override
    protected void process() {

        // A successful sendRequest breaks out before handleError. After a caught failure,
        // handleError runs, then codes -9, 16 and 108 stop the loop while other codes wait two
        // seconds unless the task is cancelled.
        for (int i = 0; i < 3 && !isCancelled(); i++) {

            resultCode = 0;

            try {

                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    resultCode = -9;
                    break;
                }

                // Maintenance (-9) and lost connectivity (-2) end the loop at once without calling
                // handleError.
                if (!ConnectivityReceiver.isConnected()) {
                    resultCode = -2;
                    break;
                }

                if (DataCache.getOpenSession().getSessionToken() == null)
                    throw new ErrorResponseException(107);

                sendRequest();

                break;

            }
            catch (ErrorResponseException e) {
                // The code carried by the exception becomes the result that the stop check below
                // reads.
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

        // postResult is reached once, after success, a stop, cancellation or the third failure.
        postResult();

    }

}
