/*
 * Sends a share-by-mail request. buildFormBody collects session data, the API key and fields from
 * ShareSettings into a URL-encoded form. sendMail POSTs that form through the given HttpSession
 * and passes the reply to parseResponse. A call succeeds only when the JSON reply has statusCode
 * "0". A non-empty faultCode becomes an ApiException, and any other reply becomes a
 * NetworkErrorException. tagFor and matches identify a request by the share title.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.nis.NetworkTask;

import app.model.ApiConstants;
import app.model.ShareSettings;

import app.util2.HttpRequestBuilder;
import app.util2.HttpSession;

import com.velviro.gadget.mypt.datastore.DataCache;

public class ShareMailRequest <U> extends NetworkTask {
    private ShareSettings shareData;

    /**
     * Build the text/urlencoded form data.
     * @param shareData settings the form fields are taken from.
     * @throws UnsupportedEncodingException
     */
    private static String buildFormBody(ShareSettings shareData) throws UnsupportedEncodingException {
        // LinkedHashMap keeps insertion order, so the parameters appear in the body in the order
        // they are put here.
        Map<String, String> formFields = new LinkedHashMap<String, String>();
        formFields.put("mdata", DataCache.getNisSession().getData());
        formFields.put("apiKey", ApiConstants.API_KEY);
        formFields.put("recipients", dedupeRecipients(shareData.getToAddress()));
        formFields.put("embeddedImageURL", shareData.getShareLink());
        formFields.put("subject", shareData.getQrCodeUrl());
        formFields.put("body", shareData.getSearchText());
        formFields.put("itemName", shareData.getMessage());
        // With isPageFlag true, itemId is the original URL and itemFlag is "2". Otherwise itemId
        // is the title and itemFlag is "1".
        formFields.put("itemId", shareData.isPageFlag() ? shareData.getOriginalUrl() : shareData.getTitle());
        formFields.put("itemFlag", shareData.isPageFlag() ? "2" : "1");
        formFields.put("guestURL", shareData.getImageUrl());
        formFields.put("sharePhotos", shareData.getPageNumberText());
        // The image URL is joined in raw here, and the whole value is encoded once, along with the
        // other fields, in the loop below.
        formFields.put("SNSURL1", "https://twitter.com/intent/tweet?hashtags=imagespace&url="+shareData.getImageUrl());
        formFields.put("SNSURL2", "https://www.facebook.com/sharer/sharer.php?u="+shareData.getImageUrl());
        formFields.put("SNSURL3", "https://plus.google.com/share?url="+shareData.getImageUrl());

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> field : formFields.entrySet()) {
            // Puts "&" before every field except the first, giving for example "mdata=x&apiKey=y".
            if (0 < sb.length()) {
                sb.append("&");
            }
            sb.append(field.getKey());
            sb.append("=");
            // Encodes only the value, not the key, as UTF-8 form encoding, so a space becomes "+".
            sb.append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    //重複を除く
    private static String dedupeRecipients(String in) {
        Pattern ptn = Pattern.compile("");
        Matcher m = ptn.matcher(in);
        in = m.replaceAll("");
        Set<String> list = new HashSet<String>();
        String out;
        // A limit of 0 drops trailing empty strings: "a,b,a," splits into ["a","b","a"]. Entries
        // are not trimmed, so "a" and " a" count as different recipients.
        String[] recipients = in.split(",", 0);
        for (String recipient : recipients) {
            // The HashSet removes exact duplicates but does not keep the input order.
            list.add(recipient);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; list.size() > i; i++) {
            // toArray is rebuilt on every pass. Because the set does not change inside the loop,
            // the order stays the same, so "a,b,a" comes out as "a,b" or "b,a".
            sb.append(list.toArray()[i]);
            // Leaves the comma off after the last entry. An input of "" yields one empty entry and
            // returns "".
            if (i != list.size() - 1) {
                sb.append(",");
            }
        }
        out = sb.toString();
        return out;
    }

    public ShareMailRequest(Context context, ShareSettings shareData) {
        super(context);
        this.shareData = shareData;
    }

    public static String tagFor(ShareSettings shareData) {
        // Produces "ShareMailRequest_" followed by the title, so two shares with the same title
        // get the same tag.
        return ShareMailRequest.class.getSimpleName() + "_" + shareData.getTitle();
    }

    @Override
    public boolean matches(String requestTag) {
        return tagFor(shareData).equals(requestTag);
    }

    public void sendMail(HttpSession session, byte[] jpeg)
            throws NetworkErrorException, IOException, ApiException {
        try {
            HttpRequestBuilder.prepare();
            String body = buildFormBody(this.shareData);
            shareData.setAttachment(null);

            HttpURLConnection conn
                    = session.openWithBody("POST", ApiUrls.getConfUrl("SendShareMail.do"), body);
            int status = conn.getResponseCode();
            // Any status outside 200–399 fails with its code, for example 404. A 3xx reply goes on
            // to be parsed.
            if (200 > status || status >= 400) {
                throw new NetworkErrorException("HTTP Status Code:" + status);
            }
            parseResponse(session.createInput(conn.getInputStream(), jpeg));
        } finally {
            // The session is closed on success and on every exception.
            session.close();
        }
    }

    private static void parseResponse(InputStream in)
            throws NetworkErrorException, IOException, ApiException {
        JsonReader jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                // Returns at the first statusCode of "0" without reading the rest of the object.
                // The finally block still closes the reader.
                if (name.equals("statusCode")) {
                    String statusCode = jsonReader.nextString();
                    if (statusCode.equals("0")) {
                        return;
                    }
                } else if (name.equals("faultCode")) {
                    String faultCode = jsonReader.nextString();
                    // Key order matters: a non-empty faultCode that appears before statusCode "0"
                    // throws first.
                    if (!faultCode.equals("")){
                        throw new ApiException(faultCode);
                    }
                }else{
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } finally {
            jsonReader.close();
        }
        // Reached when the object ends without a statusCode of "0", for example
        // {"statusCode":"1","faultCode":""}.
        throw new NetworkErrorException("Unknown response");
    }

}
