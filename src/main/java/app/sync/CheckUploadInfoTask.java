/*
 * Asks the server whether a batch of files, given only by their sizes, may be uploaded, optionally
 * into a new album, and maps the numeric answer onto resultCode. process makes up to three
 * attempts after the maintenance, connectivity and session-token checks. sendRequest PUTs the XML
 * from buildRequestBody to an authenticated URL derived from that body and returns the integer
 * that parseResponse reads. The item list has one entry per element of fileSizes, indexed from
 * zero. taskKey and matches identify a task by album key, the makeAlbum flag and the first file
 * size.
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
import app.model2.MediaObject;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

public class CheckUploadInfoTask<U> extends ProgressTask<U> {

    private MediaObject album;
    private boolean makeAlbum;
    /**
     * One size per file. Array order sets each item's idx, and element 0 is part of the task key.
     */
    private Long[] fileSizes;

    public CheckUploadInfoTask(Handler listener, int what, U payload, Context context,
                               MediaObject album, boolean makeAlbum, Long[] fileSizes) {
        super(listener, what, payload, context);
        this.album = album;
        this.makeAlbum = makeAlbum;
        this.fileSizes = fileSizes;
    }

    private int sendRequest() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {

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
     * albumId is written only when makeAlbum is false and the album's flags equal exactly 65548;
     * in every other case an empty string fills that slot. Because || short-circuits, album is
     * never read when makeAlbum is true, but it must be non-null otherwise.
     */
    private String buildRequestBody() {
        return String.format(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\r\n" +
                "<CheckUploadInfo %s makeAlbumFlg=\"%b\">" + "\r\n" +
                "<items>" + "\r\n" +
                "%s" +
                "</items>" + "\r\n" +
                "</CheckUploadInfo>",
                makeAlbum || !(album.getFlags() == 65548) ? "" :
                String.format(Locale.US, "albumId=\"%s\"", album.getKey()),
                makeAlbum, buildItemsXml()
        );
    }

    /**
     * For sizes {100, 250} this produces <item idx="0" fileSize="100" /> and <item idx="1"
     * fileSize="250" />, each followed by CRLF. An empty array yields an empty items element.
     */
    private String buildItemsXml() {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < fileSizes.length; i++) {
            sb.append(String.format(Locale.US, "<item idx=\"%d\" fileSize=\"%d\" />" + "\r\n", i, fileSizes[i]));
        }

        return sb.toString();

    }

    /**
     * A null album contributes an empty segment. fileSizes needs at least one element, because
     * index 0 is always read. Album "A1", makeAlbum true and first size 100 give
     * "CheckUploadInfoTask_A1_1_100", so tasks that differ only after the first size share a key.
     */
    public static String taskKey(MediaObject album, boolean makeAlbum, Long[] fileSizes) {
        return new StringBuilder()
                .append(CheckUploadInfoTask.class.getSimpleName()).append('_')
                .append(album != null ? album.getKey() : "").append('_')
                .append(makeAlbum ? '1' : '0').append('_')
                .append(fileSizes[0]).toString();
    }

    /**
     * Returns resultCode from the first CheckUploadInfoRes element and throws
     * ErrorResponseException with the errcode of an ErrorRes element. If the document ends with
     * neither, it throws NetworkErrorException. A missing or non-numeric resultCode makes
     * Integer.parseInt throw NumberFormatException, which process records as -1.
     */
    private int parseResponse(InputStream inputStream)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {

        XmlPullParser parser = XmlParsers.newParser(inputStream);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if ("CheckUploadInfoRes".equals(tag)) {
                        return Integer.parseInt(parser.getAttributeValue(null, "resultCode"));
                    }
                    else if ("ErrorRes".equals(tag)) {
                        String errorCode = parser.getAttributeValue(null, "errcode");
                        throw new ErrorResponseException(errorCode);
                    }
                    break;
            }
            eventType = parser.next();
        }

        throw new NetworkErrorException("Unknown response");

    }

    public Long[] getFileSizes() {
        return fileSizes;
    }

    public MediaObject getAlbum() {
        return album;
    }

    public boolean isMakeAlbum() {
        return makeAlbum;
    }

    @Override
    public boolean matches(String key) {
        return taskKey(album, makeAlbum, fileSizes).equals(key);
    }

    @Override
    protected void process() {

        for (int i = 0; i < 3 && !isCancelled(); i++) {

            // Each attempt starts from 0. Reaching the break after the switch ends the loop
            // without calling handleError.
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

                // Without a session token the attempt fails with code 107, which is not a stop
                // code, so it is retried after the usual pause.
                if (DataCache.getOpenSession().getSessionToken() == null)
                    throw new ErrorResponseException(107);

                // A server result of 0 leaves resultCode at 0, and results 1, 2 and 3 map to -10,
                // -8 and -12; all four end the loop with no retry. Any other value throws
                // ErrorResponseException(-1), which is caught below and retried like any other
                // failure.
                switch (sendRequest()) {
                    default:
                        throw new ErrorResponseException(-1);
                    case 0:
                        break;
                    case 1:
                        resultCode = -10;
                        break;
                    case 2:
                        resultCode = -8;
                        break;
                    case 3:
                        resultCode = -12;
                        break;
                }

                break;

            }
            catch (ErrorResponseException e) {
                // The exception's error code becomes the result, so a code of 16 or 108 carried by
                // the exception stops the loop below.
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

            // Non-zero results other than -9, 16 and 108 pause for two seconds before the next
            // attempt unless the task is cancelled.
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

        // postResult is reached once, whichever way the loop ends.
        postResult();

    }

}
