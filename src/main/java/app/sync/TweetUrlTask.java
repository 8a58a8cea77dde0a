/*
 * Builds a shareable URL for one media item. It fetches an XML document whose tweetview element
 * holds a base URL, then appends as query parameters the item's key, last album-id segment, size
 * strings, count and a URL-safe Base64 block of its details. process retries up to three times,
 * and after a failure that was not a network exception it calls
 * ServiceStatusTask.checkServiceStatus, where a -9 result ends the task. sendRequest and
 * parseResponse only obtain the base URL. buildTweetUrl does all the formatting and stores the
 * result in tweetUrl.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import android.accounts.NetworkErrorException;
import android.text.TextUtils;
import android.util.Base64;

import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.ConnectivityReceiver;
import app.model2.MediaItem;
import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.util2.DateUtil;
import app.util2.UrlFactory;
import app.util2.ValueFormatter;
import app.util2.XmlParsers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TweetUrlTask<U> extends ProgressTask<U> {
    /**
     * Item whose fields fill the URL; its key also forms the task key.
     */
    private MediaItem tweet;
    /**
     * Null until a reply containing tweetview has been parsed.
     */
    private String tweetUrl;

    @Override
    public boolean matches(final String taskKey) {
        return getTaskKey(tweet).equals(taskKey);
    }

    /**
     * There is no account check here, and handleError is never called. Every failed attempt calls
     * onError. Unless the failure was a network exception, checkServiceStatus may return -9, which stops
     * retrying; otherwise the task waits 2 seconds.
     */
    @Override
    protected void process() {
        for (int count = 0; count < 3 && !isCancelled(); ++count) {
            resultCode = 0;
            // -3 survives only when an Error is caught.
            int failedCode = -3;
            Throwable error;
            handled: {
                try {
                    // the plain breaks leave the retry loop
                    if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                        resultCode = -9;
                        break;
                    }
                    if (!ConnectivityReceiver.isConnected()) {
                        resultCode = -2;
                        break;
                    }
                    sendRequest();
                    break;
                } catch (SocketException | UnknownHostException e) {
                    error = e;
                    resultCode = -2;
                    // resultCode is set directly and the failedCode assignment is skipped, which
                    // keeps -2 for the test below.
                    break handled;
                } catch (Exception e) {
                    error = e;
                    failedCode = -1;
                } catch (Error e) {
                    error = e;
                }
                resultCode = failedCode;
            }
            onError(error);
            // Network failures skip the status check, so no further request goes out after a
            // socket or host lookup error.
            if (resultCode != -2 && ServiceStatusTask.checkServiceStatus(session, inputData) == -9) {
                resultCode = -9;
                break;
            }
            if (!isCancelled()) {
                // Also runs after the third failure, delaying postResult by 2 seconds.
                NetworkTask.sleepMillis(2000L);
            }
        }
        postResult();
    }

    protected TweetUrlTask() {
        // Leaves tweet null, so this form is only usable where matches and buildTweetUrl are not
        // reached.
        super(null, 0, null, null);
    }

    public TweetUrlTask(Handler handler, int what, U object, Context context, MediaItem tweet) {
        super(handler, what, object, context);
        this.tweet = tweet;
    }

    /**
     * Writes tweetUrl. Motion snapshots (isNms) get three extra parameters: f, g and h.
     */
    private void buildTweetUrl(final String tweetBaseUrl) throws UnsupportedEncodingException {
        String sendB64Text, tweetUrlFormat;
        long tDate = tweet.getModifiedTime();
        // A modified time of 0 leaves both the date field and the time field empty.
        String c3 = (tDate != 0) ? DateUtil.formatDateLocalized(tDate, true) : "";
        String c4 = (tDate != 0) ? DateUtil.formatTime(tDate, true) : "";
        String c5 = (!TextUtils.isEmpty(tweet.getDate())) ? tweet.getDate() : "";
        String c6 = (!TextUtils.isEmpty(tweet.getParentId())) ? tweet.getParentId() : "";
        // c7 and c2 hold the same two values, spaced for the text block and compact for parameter
        // c. Example: 4 and 3 give "4 x 3" and "4x3".
        String c7 = String.format(Locale.US, "%d x %d", tweet.getDuration(), tweet.getRotation());
        String c8 = ValueFormatter.formatFileSize(tweet.getFileLength(), false);
        String c9 = ValueFormatter.formatFocalLength(tweet.getCaption());
        String c10 = ValueFormatter.formatShutter(tweet.getName(), false);
        String c11 = (!TextUtils.isEmpty(tweet.getLocation())) ? tweet.getLocation() : "";
        String c12 = ValueFormatter.formatAperture(tweet.getOwner(), false);
        // Last slash-separated segment of the album id. Example: a/b/c gives c, and a/b/ gives b,
        // because split drops trailing empty strings.
        String c1 = tweet.getAlbumId().split("/")[tweet.getAlbumId().split("/").length - 1];
        String c2 = tweet.getDuration() + "x" + tweet.getRotation();
        if (tweet.isNms()) {
            // For isNms items, if any of the three formatted values is empty, all three are
            // blanked together.
            if (TextUtils.isEmpty(c9) || TextUtils.isEmpty(c10) || TextUtils.isEmpty(c12)) {
                c9 = "";
                c10 = "";
                c12 = "";
            }
            // Ten fields joined by nine separators, so empty fields keep their positions.
            sendB64Text = c3 + "|" + c4 + "|" + c5 + "|" + c6 + "|" + c7 + "|" + c8 + "|" + c9 + "|" + c10 + "|" + c11 + "|" + c12;
            tweetUrlFormat = "%s?a=%s&b=%s&c=%s&d=%d&e=%s&f=%s&g=%s&h=%s";
        } else {
            sendB64Text = c3 + "|" + c4 + "|" + c5 + "|" + c6 + "|" + c7 + "|" + c8 + "|" + c9 + "|" + c10 + "|" + c11 + "|" + c12;
            tweetUrlFormat = "%s?a=%s&b=%s&c=%s&d=%d&e=%s";
        }
        // NO_PADDING and NO_WRAP plus the + and / swaps give Base64 without =, line breaks, + or
        // /, so the block can sit in a query string.
        sendB64Text = Base64.encodeToString(sendB64Text.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP)
                .replace('+', '-').replace('/', '_');
        if (tweet.isNms()) {
            // Argument order must follow the placeholders. d takes getCount through %d, and f, g
            // and h get the source id, md5 and etag.
            tweetUrl = String.format(Locale.US, tweetUrlFormat, tweetBaseUrl, tweet.getKey(), c1, c2, tweet.getCount(), sendB64Text, tweet.getSourceId(), tweet.getMd5(), tweet.getEtag());
        } else {
            tweetUrl = String.format(Locale.US, tweetUrlFormat, tweetBaseUrl, tweet.getKey(), c1, c2, tweet.getCount(), sendB64Text);
        }
    }

    private void sendRequest() throws NetworkErrorException, IOException, XmlPullParserException {
        try {
            // A plain GET with no body; only the base URL is needed from the reply.
            HttpURLConnection con = session.open("GET", UrlFactory.getMptPadXmlUrl());
            final int status = con.getResponseCode();
            if (HttpURLConnection.HTTP_OK <= status && status < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream stream = con.getInputStream();
                parseResponse(session.createInput(stream, inputData));
            } else {
                throw new NetworkErrorException("HTTP Status Code:" + status);
            }
        } finally {
            // Closed even when the reply has no tweetview or the status is rejected.
            session.close();
        }
    }

    public static String getTaskKey(MediaItem tweet) {
        return TweetUrlTask.class.getSimpleName() + "_" + tweet.getKey();
    }

    private void parseResponse(final InputStream aResponseStream) throws NetworkErrorException, IOException, XmlPullParserException {
        final XmlPullParser root_p = XmlParsers.newParser(aResponseStream);
        int event = root_p.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (event) {
                case XmlPullParser.START_TAG:
                    name = root_p.getName();
                    if ("tweetview".equals(name)) {
                        // nextText returns the element's text, or an empty string for an empty
                        // element, and throws if the element holds child tags. The trimmed text
                        // becomes the base URL.
                        buildTweetUrl(root_p.nextText().trim());
                        return;
                    }
                    break;
                default:
                    break;
            }
            event = root_p.next();
        }
        // A document without tweetview is an unknown response and maps to -1 in process.
        throw new NetworkErrorException("Unknown response");
    }

    public MediaItem getTweet() {
        return tweet;
    }

    public String getTweetUrl() {
        return tweetUrl;
    }
}
