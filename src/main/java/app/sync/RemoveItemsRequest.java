/*
 * Removes a set of items from an album on the server and then refreshes the local lists that may
 * hold them. process wraps the static performRequest in a three-attempt retry loop.
 * AlbumItemsRequest also calls performRequest directly, so both share one request builder and one
 * reply parser. On success the album is refreshed along with three other lists, and its cache
 * entries are dropped.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import com.velviro.gadget.mypt.datastore.DataCache;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.HttpSession;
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

/**
 * Request to remove items from an album
 */
public class RemoveItemsRequest<U> extends ProgressTask<U> {

    private MediaObject folder;
    /**
     * Given at construction. It must hold at least one ID, because getKey reads the first.
     */
    private String[] itemIds;

    public RemoveItemsRequest(Handler inputHandler, int cacheReportSourceId, U value, Context context, MediaObject folder, String[] itemIds) {
        super(inputHandler, cacheReportSourceId, value, context);
        this.folder = folder;
        this.itemIds = itemIds;
    }

    public static String getKey(MediaObject folder, String[] itemIds) {
        // Only the first ID enters the key. For example, folder "A1" with IDs {"x","y"} gives
        // "RemoveItemsRequest_A1_x", the same key as {"x","z"}. An empty array throws
        // ArrayIndexOutOfBoundsException.
        return RemoveItemsRequest.class.getSimpleName()+"_"+folder.getKey()+"_"+itemIds[0];
    }

    @Override
    public boolean matches(String key) {
        return getKey(folder, itemIds).equals(key);
    }

    public MediaObject getFolder() {
        return folder;
    }

    public String[] getItemIds() {
        return itemIds;
    }

    @Override
    protected void process() {
        // retry up to 3 times unless cancelled
        for (int count = 0; count < 3 && !isCancelled(); ++count) {
            // Reset on each attempt so that a code from a failed try does not survive into a later
            // success.
            resultCode = 0;
            Throwable error;
            try {
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    resultCode = -9;
                    break;
                }
                if (!ConnectivityReceiver.isConnected()) {
                    resultCode = -2;
                    break;
                }
                // A missing token throws code 107, so onError and handleError see it, unlike the
                // maintenance and offline checks above.
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    throw new ErrorResponseException(107);
                }

                performRequest(folder, itemIds, session, inputData, outputData);

                // request done, exit the loop
                break;

            } catch (ErrorResponseException e) {
                resultCode = e.getErrorCode();
                error = e;
            } catch (SocketException|UnknownHostException e) {
                resultCode = -2;
                error = e;
            } catch (Error e) {
                resultCode = -3;
                error = e;
            } catch (Exception e) {
                resultCode = -1;
                error = e;
            }
            // onError receives this attempt's exception before handleError may change resultCode.
            onError(error);

            handleError();

            // A reset to 0 by handleError retries at once, without the pause, and uses up an
            // attempt.
            if (resultCode == 0) {
                continue;
            }
            if (resultCode == -9 || resultCode == 16 || resultCode == 108) {
                // no more retry
                break;
            }

            // sleep
            if (!isCancelled()) {
                // Up to three 2000 ms sleeps, the last one after the final failure.
                NetworkTask.sleepMillis(2000L);
            }
        }

        // Called once after the loop, whether it ended by success, a break, the attempt limit or
        // cancellation.
        postResult();
    }

    // ==================================================================================
    // XML file request
    // ==================================================================================

    public static void performRequest(MediaObject folder, String[] itemIds, HttpSession session, byte[] inputData,
                                      byte[] xlsData) throws NetworkErrorException, IOException, ErrorResponseException,
            XmlPullParserException {
        // The session is closed in finally on success or failure.
        try {
            String requestXml = buildRequestXml(folder, itemIds);
            HttpURLConnection connection = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(requestXml), requestXml);
            int status = connection.getResponseCode();
            // Statuses 200 to 399 are parsed, and any other status throws NetworkErrorException.
            if (200 <= status && status < 400) {
                InputStream in = session.createInput(connection.getInputStream(), inputData);
                parseResponse(folder, in, xlsData);
            } else {
                throw new NetworkErrorException("HTTP Status Code:" + status);
            }
        } finally {
            session.close();
        }
    }

    private static String buildRequestXml(MediaObject folder, String[] itemIds) {
        // All IDs are joined into one itemIdList attribute by XmlParsers.joinIds.
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<RemoveItemsFromAlbum albumId=\"%s\" itemIdList=\"%s\" />",
                folder.getKey(), XmlParsers.joinIds(itemIds));
    }

    private static void parseResponse(MediaObject folder, InputStream in, byte[] xlsData) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        XmlPullParser parser = XmlParsers.newParser(in);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    // error
                    // <ErrorRes errcode="..."/>
                    if ("ErrorRes".equals(name)) {
                        // An ErrorRes element aborts parsing, and its errcode becomes the caller's
                        // result code.
                        throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));

                    } else if ("RemoveItemsFromAlbumRes".equals(name)) {
                        // refresh the album and the related lists
                        DatastoreHelper.replaceAndRefresh(folder, xlsData);
                        // The snap bridge, unalbumed item and shared album lists are each loaded
                        // from the cache with the same buffer and refreshed as well.
                        DatastoreHelper.replaceAndRefresh(DataCache.getSnapBridgeList(xlsData), xlsData);
                        DatastoreHelper.replaceAndRefresh(DataCache.getUnalbumedItemList(xlsData), xlsData);
                        DatastoreHelper.replaceAndRefresh(DataCache.getSharedAlbumList(xlsData), xlsData);

                        // drop the cached entries of the album
                        DataCache.getCacheStore().invalidateAlbum(folder.getKey());
                        // Both the entry and the list under the album key are evicted.
                        DataCache.getCacheStore().deleteAlbumItemMappings(folder.getKey());
                        // Returns on the opening tag of the reply, so the rest of the reply is not
                        // read.
                        return;
                    }
                    break;
            }
        }
        // A reply with neither an ErrorRes nor a RemoveItemsFromAlbumRes element throws. Both
        // process here and AlbumItemsRequest record this as code -1.
        throw new NetworkErrorException("Unknown response");
    }
}
