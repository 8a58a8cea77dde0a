/*
 * Posts one media item's key, session data and API key to the share-mail-history endpoint, then
 * streams the JSON reply and stores each history entry through DataCache. sendMailHistory sends
 * the request, checks the status and hands the body to readMailHistoryList. That method walks the
 * top-level object and passes each element of the "sendhistory" array to readMailHistoryItem. A
 * task instance only carries the item, so that matches can compare its key-based tag.
 */
package net.ellazo;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import api.nis.NetworkTask;

import app.model.ApiConstants;
import app.model2.MediaObject;
import app.util2.HttpRequestBuilder;
import app.util2.HttpSession;

import com.velviro.gadget.mypt.datastore.DataCache;

public class ShareMailHistoryTask extends NetworkTask {

    private MediaObject mailHistory;

    public ShareMailHistoryTask(final Context context, final MediaObject dateItem) {
        super(context);
        this.mailHistory = dateItem;
    }

    /**
     * Builds the form body in insertion order, because LinkedHashMap keeps it. Values are
     * URL-encoded as UTF-8 and keys are written raw. For example, item key "a b" ends the body
     * with "itemId=a+b&itemFlag=1".
     */
    private static String buildBody(final MediaObject mediaObject) throws UnsupportedEncodingException {
        final Map<String, String> pairs = new LinkedHashMap<String, String>();
        pairs.put("mdata", DataCache.getNisSession().getData());
        pairs.put("apiKey", ApiConstants.API_KEY);
        pairs.put("itemId", mediaObject.getKey());
        pairs.put("itemFlag", "1");
        final StringBuilder body = new StringBuilder();
        for (final Map.Entry<String, String> pair : pairs.entrySet()) {
            if (body.length() > 0) body.append("&");
            body.append(pair.getKey()).append("=").append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    /**
     * Get mail history related to each photo.
     */
    public static void sendMailHistory(
            final MediaObject dateItem,
            final HttpSession session, final byte[] readBuf, final byte[] writeBuf
    ) throws NetworkErrorException, IOException, ApiException {
        try {
            HttpRequestBuilder.prepare();
            final String body = buildBody(dateItem);
            final HttpURLConnection conn = session.openWithBody("POST",
                    ApiUrls.getConfUrl("SendShareMailHistory.do"), body);
            int resp = conn.getResponseCode();
            // Any status from 200 through 399 is read as a body. For example, 304 is parsed, while
            // 400 or 500 throws NetworkErrorException with the code.
            if (HttpURLConnection.HTTP_OK <= resp && resp < HttpURLConnection.HTTP_BAD_REQUEST) {

                final InputStream in = session.createInput(conn.getInputStream(), readBuf);
                // The write buffer is passed through as the buffer that DataCache.saveList
                // receives for each entry.
                readMailHistoryList(in,dateItem.getKey() ,writeBuf);
            } else {
                throw new NetworkErrorException("HTTP Status Code:" + resp);
            }
        } finally {
            // Runs in finally, so the session is released even when buildBody, the request or
            // parsing throws.
            session.close();
        }
    }

    public static String buildKey(final MediaObject dateItem) {
        return ShareMailHistoryTask.class.getSimpleName() + "_" + dateItem.getKey();
    }

    // a single media item
    private static void readMailHistoryItem(final JsonReader reader, final String keyValue, final byte[] readBuf)
            throws IOException {
        // Each array element loads an object through DataCache.loadList for the same item key,
        // fills it from the JSON and saves it back. Recipients go to the location value, the
        // subject to the MIME type value and the body to the extension.
        final MediaObject mediaObject = DataCache.loadList(65562, keyValue);
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if (name.equals("sendDate")) {
                try {
                    // On a parse failure only the stack trace is printed and the timestamp keeps
                    // its loaded value.
                    final Date sentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            .parse(reader.nextString());
                    mediaObject.setTimestamp(sentDate.getTime());
                } catch (final ParseException e) {
                    e.printStackTrace();
                }
            } else if (name.equals("recipients")) {
                mediaObject.setLocationValue(reader.nextString());
            } else if (name.equals("subject")) {
                mediaObject.setMimeTypeValue(reader.nextString());
            } else if (name.equals("body")) {
                mediaObject.setExtension(reader.nextString());
            } else {
                // Unknown fields are skipped, so extra keys from the server do not break parsing.
                reader.skipValue();
            }
        }
        // Saved before endObject, so a malformed object end still leaves this entry stored.
        DataCache.saveList(mediaObject, readBuf);
        reader.endObject();
    }

    // mail history list
    private static void readMailHistoryList(final InputStream in, final String key, final byte[] readBuf)
            throws IOException, ApiException {
        final JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                // A non-empty faultCode aborts parsing with ApiException, while an empty one is
                // ignored. Fields are read in order, so history entries that appear before the
                // faultCode are already saved.
                if (name.equals("faultCode")) {
                    final String errorCode = reader.nextString();
                    if (!errorCode.equals("")) throw new ApiException(errorCode);
                } else if (name.equals("sendhistory")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        readMailHistoryItem(reader, key, readBuf);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } finally {
            // Closing the reader in finally also closes the wrapped input stream.
            reader.close();
        }
    }

    @Override
    public boolean matches(final String tagName) {
        // Equal tags mean another task for the same item key.
        return buildKey(mailHistory).equals(tagName);
    }
}
