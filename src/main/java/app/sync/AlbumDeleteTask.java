/*
 * Deletes one album on the server and, once the server confirms, removes it from the local cache
 * store, optionally with its items and album-item mappings. process makes up to three attempts.
 * Each attempt checks maintenance, connectivity and the session token, then sendRequest PUTs a
 * DeleteAlbum XML body through the inherited session and passes the reply to parseResponse, the
 * only code that touches the cache. Every failure becomes an integer resultCode that decides
 * whether to retry after a 2 second wait, and postResult runs once the loop ends.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlbumDeleteTask<U> extends ProgressTask<U> {
    /**
     * Album whose getKey value names it in the request, in the task key and in the cache
     * deletions.
     */
    private MediaObject album;
    /**
     * When true, the request carries delItems="true", and the album's local items and album-item
     * mappings are removed after the server confirms.
     */
    private boolean deleteItems;

    @Override
    public boolean matches(final String aTaskKey) {
        // The key includes the delete mode, so deleting an album with its items and deleting it
        // without them are different tasks.
        return getTaskKey(album, deleteItems).equals(aTaskKey);
    }

    @Override
    protected void process() {
        // A cancel stops the loop before the next attempt starts but does not interrupt an attempt
        // already running.
        for (int count = 0; count < 3 && !isCancelled(); ++count) {
            resultCode = 0;
            // -3 survives only when an Error is caught, because every other catch branch
            // overwrites failedCode or sets resultCode itself.
            int failedCode = -3;
            handled: {
                Throwable error;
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
                    // A missing token is turned into error 107 without contacting the server, so
                    // it goes through the same retry path as a server ErrorRes.
                    if (DataCache.getOpenSession().getSessionToken() == null) {
                        throw new ErrorResponseException(107);
                    }
                    sendRequest();
                    // Success leaves the loop with resultCode still 0 and skips handleError.
                    break;
                } catch (ErrorResponseException e) {
                    error = e;
                    failedCode = e.getErrorCode();
                } catch (SocketException | UnknownHostException e) {
                    // Network failures get -2 and jump past the shared tail, so onError still runs
                    // only once for them, and the attempt is retried.
                    resultCode = -2;
                    onError(e);
                    break handled;
                } catch (Exception e) {
                    error = e;
                    failedCode = -1;
                } catch (Error e) {
                    error = e;
                }
                resultCode = failedCode;
                onError(error);
            }
            // Reached only after a failure, because success, maintenance and offline all leave the
            // loop with plain breaks.
            handleError();
            if (resultCode != 0) {
                // Server codes 16 and 108 end the retries. The -9 test only matters when a caught
                // failure yields -9, because the maintenance case has already left the loop.
                if (resultCode == -9 || resultCode == 16 || resultCode == 108) {
                    break;
                }
                if (!isCancelled()) {
                    // The wait also follows the third failed attempt, so postResult comes 2
                    // seconds later.
                    NetworkTask.sleepMillis(2000L);
                }
            }
        }
        postResult();
    }

    public AlbumDeleteTask(final Handler aHandler, final int aMessageId, final U aInputData,
                           final Context aContext, final MediaObject aAlbum, final boolean aDeleteItems) {
        super(aHandler, aMessageId, aInputData, aContext);
        album = aAlbum;
        deleteItems = aDeleteItems;
    }

    private String buildDeleteXml() {
        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        sb.append("<DeleteAlbum ");
        // Example: key A5 with deleteItems false gives <DeleteAlbum albumId="A5" delItems="false"
        // /> after the declaration line.
        sb.append(String.format(Locale.US, "albumId=\"%s\" ", album.getKey()));
        sb.append(String.format(Locale.US, "delItems=\"%s\" ", deleteItems ? "true" : "false"));
        sb.append("/>");
        return sb.toString();
    }

    private void sendRequest() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        try {
            final String xml = buildDeleteXml();
            // The authenticated URL is derived from the same XML that is sent as the PUT body.
            final HttpURLConnection con = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(xml), xml);
            final int status = con.getResponseCode();
            // Statuses 200 to 399 count as success. Any other status throws NetworkErrorException,
            // which process maps to -1.
            if (HttpURLConnection.HTTP_OK <= status && status < HttpURLConnection.HTTP_BAD_REQUEST) {
                final InputStream stream = con.getInputStream();
                parseResponse(session.createInput(stream, inputData));
            } else {
                throw new NetworkErrorException("HTTP Status Code:" + status);
            }
        } finally {
            // The session is closed even when parsing throws, before process decides whether to
            // retry.
            session.close();
        }
    }

    public static String getTaskKey(MediaObject album, boolean deleteItems) {
        return new StringBuilder()
                .append(AlbumDeleteTask.class.getSimpleName())
                .append('_')
                .append(album.getKey())
                .append('_')
                .append(deleteItems ? '1' : '0')
                .toString();
    }

    private void parseResponse(final InputStream aResponseStream) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        final XmlPullParser root_p = XmlParsers.newParser(aResponseStream);
        for (int event = root_p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = root_p.next()) {
            // Only the first DeleteAlbumRes or ErrorRes start tag counts, because both branches
            // leave the method.
            if (event == XmlPullParser.START_TAG) {
                final String name = root_p.getName();
                if ("DeleteAlbumRes".equals(name)) {
                    // The cache changes only on confirmation, so a failed attempt leaves local
                    // data as it was.
                    DataCache.getCacheStore().deleteAlbum(album.getKey());
                    if (deleteItems) {
                        DataCache.getCacheStore().deleteItemsInAlbum(album.getKey());
                        DataCache.getCacheStore().deleteAlbumItemMappings(album.getKey());
                    }
                    return;
                } else if ("ErrorRes".equals(name)) {
                    // The errcode attribute becomes the error code, so a server code of 16 or 108
                    // stops the retries in process.
                    throw new ErrorResponseException(root_p.getAttributeValue(null, "errcode"));
                }
            }
        }
        // A document that ends without either tag is an unknown response and maps to -1.
        throw new NetworkErrorException("Unknown response");
    }

    public MediaObject getAlbum() {
        return album;
    }

    public boolean isDeleteItems() {
        return deleteItems;
    }
}
