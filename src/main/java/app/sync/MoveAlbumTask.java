/*
 * Moves an album into a folder on the server and, on success, refreshes the local copies of the
 * target album, the folder and the library list. process applies the maintenance, connectivity and
 * token checks, then makes up to three attempts at sendRequest. sendRequest builds a MoveAlbum XML
 * body, PUTs it through the inherited session and hands the reply to parseResponse. Only the
 * MoveAlbumRes start tag triggers the three refreshes, which share the outputData buffer.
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
import app.util2.DatastoreHelper;
import app.util2.UrlFactory;
import app.util2.XmlParsers;
import com.velviro.gadget.mypt.datastore.DataCache;

public class MoveAlbumTask<U> extends ProgressTask<U> {

    /**
     * Not sent in the request; it appears only in the key and in the refresh after success.
     */
    private MediaObject targetAlbum;
    private MediaObject folder;
    private MediaObject album;

    public MoveAlbumTask(Handler handler, int target, U attachment, Context context,
                         MediaObject targetAlbum, MediaObject folder, MediaObject album) {
        super(handler, target, attachment, context);
        this.targetAlbum = targetAlbum;
        this.folder = folder;
        this.album = album;
    }

    public MediaObject getTargetAlbum() {
        return targetAlbum;
    }

    public MediaObject getFolder() {
        return folder;
    }

    public MediaObject getAlbum() {
        return album;
    }

    // Format request xml
    private String buildRequestXml() {
        // folderId is empty when folder.getFlags() equals 65536 exactly; otherwise it is the
        // folder key.
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
                        "<MoveAlbum folderId=\"%s\" albumId=\"%s\" />",
                folder.getFlags() != 65536 ? folder.getKey() : "",
                album.getKey());
    }

    // Unique key of task
    public static String taskKey(MediaObject targetAlbum, MediaObject folder, MediaObject album) {
        // The key joins all three keys, so targetAlbum, folder and album must all be non-null.
        return MoveAlbumTask.class.getSimpleName() + '_' + targetAlbum.getKey() + '_' +
                folder.getKey() + '_' + album.getKey();
    }

    @Override
    public boolean matches(String taskKey) {
        return taskKey(targetAlbum, folder, album).equals(taskKey);
    }

    private void sendRequest() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        try {
            String xml = buildRequestXml();

            // Request
            HttpURLConnection urlConnection = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(xml), xml);
            // Statuses below 200 or at 400 and above throw without the body being read.
            int responseCode = urlConnection.getResponseCode();
            if (200 > responseCode || responseCode >= 400) {
                throw new NetworkErrorException("HTTP Status Code:" + responseCode);
            }

            // Response
            parseResponse(session.createInput(urlConnection.getInputStream(), inputData));
        } finally {
            // Closed after each attempt, so a retry opens the session again.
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
                    if ("MoveAlbumRes".equals(tagName)) {
                        // The refreshes run in this order. An exception from any of them skips the
                        // later ones and counts as a failed attempt, so process sends the move
                        // request again.
                        DatastoreHelper.replaceAndRefresh(targetAlbum, outputData);
                        DatastoreHelper.replaceAndRefresh(folder, outputData);
                        DatastoreHelper.replaceAndRefresh(DataCache.getLibraryList(outputData), outputData);
                        return;
                    } else if ("ErrorRes".equals(tagName)) {
                        // A missing or non-numeric errcode becomes -1.
                        throw new ErrorResponseException(xpp.getAttributeValue(null, "errcode"));
                    }
                    break;
            }
            // END_DOCUMENT is handled once, then the loop ends and the throw below runs.
            if (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
            } else {
                break;
            }
        }

        // No MoveAlbumRes or ErrorRes was found; this is retried with code -1.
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
                // Maintenance sets -9 and breaks before handleError, so the move is neither
                // reported through handleError nor retried.
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    resultCode = -9;
                    break;
                }
                // Offline gives -2 and leaves at once, unlike socket or DNS failures, which give
                // -2 but are retried.
                if (!ConnectivityReceiver.isConnected()) {
                    resultCode = -2;
                    break;
                }
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    // Caught below as code 107 and retried.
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
                // An Error gives -3 and another attempt.
                resultCode = -3;
                onError(e);
            }

            // Reached only by failed attempts, once for each.
            handleError();

            // Codes 16 and 108 stop the loop. Others wait 2 s and try again, up to three attempts,
            // with a wait even after the last one.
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

        // Posted once with the last resultCode: 0 on success.
        postResult();
    }
}
