/*
 * Loads the album list of one folder from the server. Each attempt of process first refreshes the
 * folder's own info through FoldersInfoRequest.performRequest. It then sends a GetFolderAlbums
 * request and streams the XML reply into the datastore and cache, reporting progress in windows as
 * albums arrive. Both calls share the task's session and its inputData and outputData buffers. Up
 * to three attempts are made before postResult reports the final code.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import api.request.AlbumItem;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.PageWindowCache;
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

public class AlbumListRequest<U> extends ProgressTask<U> {

    private MediaObject folder;

    public AlbumListRequest(Handler inputHandler, int cacheReportSourceId, int requestId, U value, Context context, MediaObject folder) {
        super(inputHandler, cacheReportSourceId, requestId, value, context);
        this.folder = folder;
    }

    /**
     * Built from the folder key alone, so any two list requests for the same folder match each
     * other.
     */
    public static String getKey(MediaObject folder) {
        return AlbumListRequest.class.getSimpleName()+"_"+folder.getKey();
    }

    @Override
    public boolean matches(String key) {
        return getKey(folder).equals(key);
    }

    public MediaObject getFolder() {
        return folder;
    }

    @Override
    protected void process() {
        // retry up to 3 times unless cancelled
        for (int count = 0; count < 3 && !isCancelled(); ++count) {
            // Reset on each attempt so that an earlier failure's code cannot outlive a later
            // success.
            resultCode = 0;
            Throwable error;
            try {
                // The pause and offline checks break out before onError and handleError. Their
                // codes reach postResult unchanged, with no retry and no sleep.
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

                // fetch the folder info
                FoldersInfoRequest.performRequest(folder, session, inputData, outputData, context);

                // fetch the albums of the folder
                performRequest();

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
            // Every catch sets error, so onError always receives the exception that ended this
            // attempt.
            onError(error);

            handleError();

            if (resultCode == 0) {
                continue;
            }
            // Codes -9, 16 and 108 end the loop at once. Any other nonzero code waits 2000 ms and
            // retries, and the third failure still sleeps before the loop ends.
            if (resultCode == -9 || resultCode == 16 || resultCode == 108) {
                // no more retry
                break;
            }

            // sleep
            if (!isCancelled()) {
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

    private void performRequest() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        // FoldersInfoRequest.performRequest has already closed the session in its own finally
        // before this call opens it again. This finally closes it once more, on success or
        // failure.
        try {
            String requestXml = buildRequestXml();
            HttpURLConnection connection = session.openWithBody("PUT", UrlFactory.getAuthenticatedUrl(requestXml), requestXml);
            int status = connection.getResponseCode();
            // Any status from 200 to 399 is read as a reply. A 404, for example, throws
            // NetworkErrorException, which process records as code -1.
            if (200 <= status && status < 400) {
                InputStream in = session.createInput(connection.getInputStream(), inputData);
                parseResponse(in);
            } else {
                throw new NetworkErrorException("HTTP Status Code:" + status);
            }
        } finally {
            session.close();
        }
    }

    private String buildRequestXml() {
        // Locale.US keeps the %d thumbnail count in ASCII digits whatever the device locale.
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<GetFolderAlbums folderId=\"%s\" needThumb=\"normalMiddle1\" thumbnailCount=\"%d\" sortBy=\"UserOrder\" sortOrder=\"asc\" />",
                folder.getKey(), getThumbnailCount());
    }

    private int getThumbnailCount() {
        // Reads the album thumbnail limit, which is separate from the box limit that
        // FoldersInfoRequest uses.
        return context.getResources().getInteger(R.integer.album_thumbnail_max_count);
    }

    private void parseResponse(InputStream in) throws NetworkErrorException, IOException, ErrorResponseException,
            XmlPullParserException {
        // Before any album is read, the folder's stored index is set back to 0 and the folder is
        // replaced and refreshed, so the list is rebuilt from the start of this reply.
        DatastoreHelper.updateFromIndex(folder, 0, outputData);

        DatastoreHelper.replaceAndRefresh(folder, outputData);

        // Number of albums parsed so far. It is passed to updateFromIndex each time a window is
        // written.
        int count = 0;
        XmlPullParser parser = XmlParsers.newParser(in);

        // Holds the current album between its albumInfo start and end tags, so albumThumbs inside
        // it are read into the same object before it is saved.
        AlbumItem dataItem = null;
        PageWindowCache windowCache = new PageWindowCache(folder, 0, 0, outputData);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if ("albumInfo".equals(name)) {
                        dataItem = AlbumItem.parseAlbum(name, parser);
                        if (dataItem != null) {
                            DatastoreHelper.refreshDatastore(dataItem);

                            // update cache
                            count++;
                            // When addItem returns true, the index is updated and progress is sent
                            // at offset getStartIndex() minus getWindowSize(). For example, start
                            // 40 and size 20 report offset 20 with count 20.
                            if (windowCache.addItem(dataItem, outputData)) {
                                DatastoreHelper.updateFromIndex(folder, count, outputData);

                                // notify progress
                                notifyMessage(windowCache.getStartIndex() - windowCache.getWindowSize(),
                                                  windowCache.getWindowSize());
                            }
                        }

                    } else if ("albumThumbs".equals(name)) {
                        // Thumbnails outside an albumInfo element are skipped, because dataItem is
                        // null there.
                        if (dataItem != null) {
                            dataItem.readThumbs(parser);
                        }

                    } else if ("ErrorRes".equals(name)) {
                        // An ErrorRes element aborts parsing, and its errcode becomes the result
                        // code in process.
                        throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if ("albumInfo".equals(name)) {
                        if (dataItem != null) {
                            // Saved only at the closing tag, after any albumThumbs were read, then
                            // cleared so later thumbs are not attached to it.
                            DataCache.saveList(dataItem, outputData);
                            dataItem = null;
                        }
                    } else if ("GetFolderAlbumsRes".equals(name)) {
                        // update state
                        folder.markLoadable();

                        // flush the remaining items
                        if (windowCache.flushAll(outputData)) {
                            // update index
                            DatastoreHelper.updateFromIndex(folder, count, outputData);

                            // notify
                            notifyMessage(windowCache.getStartIndex() / windowCache.getWindowSize() * windowCache.getWindowSize(),
                                              windowCache.getStartIndex() % windowCache.getWindowSize());
                        }
                        // The only normal exit. The flush above reports the last partial window at
                        // offset getStartIndex()/size*size with count getStartIndex()%size. For
                        // example, start 45 and size 20 give offset 40 and count 5.
                        return;
                    }
                    break;
            }
        }
        // A reply with no closing GetFolderAlbumsRes tag throws, and process records it as code
        // -1.
        throw new NetworkErrorException("Unknown response");
    }
}
