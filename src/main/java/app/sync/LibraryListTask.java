/*
 * Streams the reply to a GetLibraryList request into the datastore while it is parsed, sending
 * progress notifications window by window instead of waiting for the whole listing. process gives
 * the same gated retry loop as the other sync tasks, and sendRequest PUTs the request and hands
 * the body to parseResponse. The request carries a stored date only when the constructor captured
 * one, and a reply whose updateFlg is false restores the folder's cached state and stops. During a
 * full reply, two PageWindowCache objects share outputData: one collects the folder's top-level
 * entries, and the other collects the albums nested in the current libraryFolder element.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import api.request.AlbumItem;
import api.request.FolderItem;
import api.nis.NetworkTask;
import api.nis.ProgressTask;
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

/**
 * Fetches the library listing for one folder and writes it into the local datastore. It makes up
 * to three attempts and reports through postResult when done.
 */
public class LibraryListTask<U> extends ProgressTask<U> {
    /**
     * Folder being listed. Its size, height and loadable flag are rewritten from the reply.
     */
    private MediaObject folder;
    /**
     * Sent as lastModifyDate, where -1 means no attribute is sent. It takes getModifiedTime only
     * when folder.isDeleted() is true at construction.
     */
    private long lastModifyDate;
    /**
     * getHeightValue captured at construction, written back through setHeight when the server
     * reports no change.
     */
    private int sortMode;

    @Override
    public boolean matches(final String taskKey) {
        // The key ignores the folder, so every LibraryListTask matches this key whichever folder
        // it lists.
        return getTaskName().equals(taskKey);
    }

    @Override
    protected void process() {
        // Same retry rules as the sibling tasks: three attempts, 2 second waits, and codes -9, 16
        // and 108 stop early.
        for (int count = 0; count < 3 && !isCancelled(); ++count) {
            resultCode = 0;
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
                    // A missing token becomes error 107 without any request being sent.
                    if (DataCache.getOpenSession().getSessionToken() == null) {
                        throw new ErrorResponseException(107);
                    }
                    sendRequest();
                    break;
                } catch (ErrorResponseException e) {
                    error = e;
                    failedCode = e.getErrorCode();
                } catch (SocketException | UnknownHostException e) {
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
            handleError();
            if (resultCode != 0) {
                if (resultCode == -9 || resultCode == 16 || resultCode == 108) {
                    break;
                }
                if (!isCancelled()) {
                    NetworkTask.sleepMillis(2000L);
                }
            }
        }
        postResult();
    }

    public LibraryListTask(final Handler aHandler, final int aMessageId, final int aNotifyCount,
                           final U aInputData, final Context aContext, MediaObject aFolder) {
        // The notify count goes to the base class; the folder's own values are read once here and
        // not re-read later.
        super(aHandler, aMessageId, aNotifyCount, aInputData, aContext);
        folder = aFolder;
        lastModifyDate = aFolder.isDeleted() ? aFolder.getModifiedTime() : -1L;
        sortMode = aFolder.getHeightValue();
    }

    private String buildLibraryListXml() {
        // Both counts come from integer resources, so they follow the resource configuration
        // rather than the folder.
        final int boxThumbMaxCount = getBoxThumbnailMaxCount();
        final int albumThumbMaxCount = getAlbumThumbnailMaxCount();

        final StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        sb.append("<GetLibraryList needThumb=\"normalMiddle1\" ");
        sb.append(String.format(Locale.US, "folderThumbnailCount=\"%d\" ", boxThumbMaxCount));
        sb.append(String.format(Locale.US, "albumThumbnailCount=\"%d\" ", albumThumbMaxCount));
        // Example: box count 4, album count 6 and a stored date of -1 give <GetLibraryList
        // needThumb="normalMiddle1" folderThumbnailCount="4" albumThumbnailCount="6" />.
        if (lastModifyDate != -1) {
            sb.append(String.format(Locale.US, "lastModifyDate=\"%d\" ", lastModifyDate));
        }
        sb.append("/>");
        return sb.toString();
    }

    private int getAlbumThumbnailMaxCount() {
        return context.getResources().getInteger(R.integer.album_thumbnail_max_count);
    }

    private int getBoxThumbnailMaxCount() {
        return context.getResources().getInteger(R.integer.box_thumbnail_max_count);
    }

    private void sendRequest() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        try {
            final String libraryListXml = buildLibraryListXml();
            // The authenticated URL is derived from the request body itself.
            final HttpURLConnection con = session.openWithBody("PUT",
                    UrlFactory.getAuthenticatedUrl(libraryListXml), libraryListXml);
            final int status = con.getResponseCode();
            // Statuses 200 to 399 are read as success; any other status becomes -1 through
            // NetworkErrorException.
            if (HttpURLConnection.HTTP_OK <= status && status < HttpURLConnection.HTTP_BAD_REQUEST) {
                final InputStream stream = con.getInputStream();
                parseResponse(session.createInput(stream, inputData));
            } else {
                throw new NetworkErrorException("HTTP Status Code:" + status);
            }
        } finally {
            // Closed on every path, including when parseResponse throws partway through the
            // listing.
            session.close();
        }
    }

    public static String getTaskName() {
        return LibraryListTask.class.getSimpleName();
    }

    private void parseResponse(final InputStream aResponseStream) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        final XmlPullParser root_p = XmlParsers.newParser(aResponseStream);

        // resultCache gathers the folder's top-level entries. boxCache is re-pointed at each
        // nested libraryFolder through reinitialize.
        PageWindowCache resultCache = new PageWindowCache(folder, 0, 0, outputData);
        PageWindowCache boxCache = new PageWindowCache(null, 0, 0, outputData);
        FolderItem saveFolder = null;
        AlbumItem saveAlbum = null;
        // resultCount counts every album. resultModifyCount counts top-level albums and folders,
        // boxModifyCount counts folders, and boxLocalIdx counts the albums in the current folder.
        int resultCount = 0, resultModifyCount = 0, boxModifyCount = 0, boxLocalIdx = 0;
        // Filled from the reply's lastModifyDate only when updateFlg is true; the false branch
        // returns before it is used.
        long folderLastModifiedDate = -1;

        int event = root_p.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (event) {
                case XmlPullParser.START_TAG:
                    name = root_p.getName();
                    if ("GetLibraryListRes".equals(name)) {
                        // Boolean.parseBoolean returns false for a missing attribute, so such a
                        // reply takes the unchanged branch. A missing lastModifyDate makes
                        // Long.parseLong throw, which process maps to -1.
                        if (Boolean.parseBoolean(root_p.getAttributeValue(null, "updateFlg"))) {
                            folderLastModifiedDate = Long.parseLong(root_p.getAttributeValue(null, "lastModifyDate"));
                            // Called with index 0 before any entry of the new listing is read.
                            DatastoreHelper.updateFromIndex(folder, 0, outputData);
                        } else {
                            // nothing has changed on the server, keep the cached listing
                            folder.setSize(lastModifyDate);
                            folder.setHeight(sortMode);
                            folder.markLoadable();
                            DataCache.saveList(folder);
                            // Single notification from index 0, with the restored height value as
                            // its second argument.
                            notifyMessage(0, folder.getHeightValue());
                            return;
                        }
                    } else if ("libraryFolder".equals(name)) {
                        // A null parse leaves saveFolder null, so the albums that follow are
                        // treated as top-level until the next folder.
                        saveFolder = FolderItem.parseFolder(name, root_p);
                        if (saveFolder != null) {
                            DatastoreHelper.refreshDatastore(saveFolder);
                            // The folder counts toward the top-level total here, but it joins
                            // resultCache only at its end tag, after its albums.
                            boxCache.reinitialize(saveFolder, 0, 0, outputData);
                            resultModifyCount++;
                            boxModifyCount++;
                            boxLocalIdx = 0;
                        }
                    } else if ("folderThumbs".equals(name)) {
                        if (saveFolder != null) {
                            saveFolder.readFolderThumbs(root_p);
                        }
                    } else if ("libraryAlbum".equals(name)) {
                        saveAlbum = AlbumItem.parseAlbum(name, root_p);
                        if (saveAlbum != null) {
                            DatastoreHelper.refreshDatastore(saveAlbum);
                            // Albums inside a folder go to boxCache and only advance the local
                            // index. The others go to resultCache and count as top-level entries.
                            if (saveFolder != null) {
                                boxLocalIdx++;
                                boxCache.addItem(saveAlbum, outputData);
                            } else {
                                resultModifyCount++;
                                // When addItem returns true, the folder's index is updated and a
                                // notification goes out. Example: start index 40 and window size
                                // 20 notify (20, 20).
                                if (resultCache.addItem(saveAlbum, outputData)) {
                                    DatastoreHelper.updateFromIndex(folder, resultModifyCount, outputData);
                                    notifyMessage(resultCache.getStartIndex() - resultCache.getWindowSize(),
                                            resultCache.getWindowSize());
                                }
                            }
                            // Counted for top-level and nested albums alike; used for the
                            // all-album list at the end.
                            resultCount++;
                        }
                    } else if ("albumThumbs".equals(name)) {
                        // Thumbs apply only inside an album element, because saveAlbum is cleared
                        // at the album's end tag.
                        if (saveAlbum != null) {
                            saveAlbum.readThumbs(root_p);
                        }
                    } else if ("ErrorRes".equals(name)) {
                        throw new ErrorResponseException(root_p.getAttributeValue(null, "errcode"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = root_p.getName();
                    if ("libraryFolder".equals(name)) {
                        if (saveFolder != null) {
                            // Closing a folder records its album count and flushes its window,
                            // then adds the folder itself as one top-level entry.
                            DatastoreHelper.updateFromIndex(saveFolder, boxLocalIdx, outputData);
                            boxCache.flushAll(outputData);
                            if (resultCache.addItem(saveFolder, outputData)) {
                                DatastoreHelper.updateFromIndex(folder, resultModifyCount, outputData);
                                notifyMessage(resultCache.getStartIndex() - resultCache.getWindowSize(),
                                        resultCache.getWindowSize());
                            }
                            // Clearing saveFolder makes later albums top-level again.
                            saveFolder = null;
                        }
                    } else if ("libraryAlbum".equals(name)) {
                        if (saveAlbum != null) {
                            // Saved at the end tag, so any albumThumbs read inside the element are
                            // included.
                            DataCache.saveList(saveAlbum, outputData);
                            saveAlbum = null;
                        }
                    } else if ("GetLibraryListRes".equals(name)) {
                        // The reply's lastModifyDate is stored through setSize, and the folder is
                        // marked loadable.
                        folder.setSize(folderLastModifiedDate);
                        folder.markLoadable();
                        DatastoreHelper.updateFromIndex(folder, resultModifyCount, outputData);
                        // The all-folder and all-album lists are updated with this reply's folder
                        // count and album count.
                        DatastoreHelper.updateFromIndex(DataCache.getAllFolderList(outputData), boxModifyCount, outputData);
                        DatastoreHelper.updateFromIndex(DataCache.getAllAlbumList(outputData), resultCount, outputData);
                        // Final partial window: the start index is rounded down to a window
                        // boundary and the remainder becomes the count. Example: start 45 and
                        // window 20 notify (40, 5).
                        if (resultCache.flushAll(outputData)) {
                            notifyMessage(resultCache.getStartIndex() / resultCache.getWindowSize()
                                    * resultCache.getWindowSize(),
                                    resultCache.getStartIndex() % resultCache.getWindowSize());
                        }
                        return;
                    }
                    break;
            }
            event = root_p.next();
        }
        // A document that never closes GetLibraryListRes is an unknown response (-1), even though
        // the entries parsed before that point were already passed to DatastoreHelper.
        throw new NetworkErrorException("Unknown response");
    }

    public MediaObject getFolder() {
        return folder;
    }
}
