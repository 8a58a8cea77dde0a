/*
 * Fetches one folder's info and thumbnails with a GetFoldersInfo request, writes them into the
 * folder object itself, and then saves that folder to the cache. Callers such as AlbumListRequest
 * use it through the static performRequest, passing their own session and buffers. No instance of
 * this task is run here.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import api.nis.ProgressTask;
import api.request.FolderItem;
import app.model2.MediaObject;
import app.util2.HttpSession;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the info and thumbnails of a folder from the server.
 * Used by other requests through performRequest().
 */
public class FoldersInfoRequest<U> extends ProgressTask<U> {

    /**
     * Passes nulls to the base class; the code in this class does not use an instance.
     */
    protected FoldersInfoRequest() {
        super(null, 0, null, null);
    }

    public static void performRequest(MediaObject folder, HttpSession session, byte[] inputData,
                                      byte[] xlsData, Context context) throws NetworkErrorException, IOException,
            ErrorResponseException, XmlPullParserException {
        // The session is closed in finally whether the reply is parsed or an exception is thrown,
        // so a caller that opens it again does so after this close.
        try {
            String requestXml = buildRequestXml(folder, context);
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

    private static String buildRequestXml(MediaObject folder, Context context) {
        // Only the one folder key goes into folderIdList.
        return String.format(Locale.US,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<GetFoldersInfo folderIdList=\"%s\" needThumb=\"normalMiddle1\" thumbnailCount=\"%d\" />",
                folder.getKey(), getThumbnailCount(context));
    }

    private static int getThumbnailCount(Context context) {
        // Uses the box thumbnail limit, unlike the album limit in AlbumListRequest.
        return context.getResources().getInteger(R.integer.box_thumbnail_max_count);
    }

    private static void parseResponse(MediaObject folder, InputStream in, byte[] xlsData) throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        XmlPullParser parser = XmlParsers.newParser(in);
        // The cast makes the thumbnails land on the caller's own folder object. A folder that is
        // not a FolderItem throws ClassCastException here, which AlbumListRequest.process records
        // as code -1.
        FolderItem dataItem = (FolderItem)folder;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();

                    // look for
                    // <folderThumbs>
                    if ("folderThumbs".equals(name)) {
                        if (dataItem != null) {
                            dataItem.readFolderThumbs(parser);
                        }
                    }
                    // error
                    // <ErrorRes errcode="..."/>
                    else if ("ErrorRes".equals(name)) {
                        // The errcode string becomes the code of the ErrorResponseException.
                        throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the closing tag of the reply saves the folder and ends parsing
                    // normally.
                    if ("GetFoldersInfoRes".equals(parser.getName())) {
                        if (dataItem != null) {
                            // save the folder info
                            DataCache.saveList(dataItem, xlsData);
                        } else {
                            DataCache.updateItem(folder);
                        }
                        return;
                    }
                    break;
            }
        }
        // A reply with no closing GetFoldersInfoRes tag throws.
        throw new NetworkErrorException("Unknown response");
    }
}
