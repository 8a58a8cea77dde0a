/*
 * Pushes an album's share settings to the server as a URL-encoded JSON form body and stores the
 * URLs that come back. process makes up to three attempts, gated on maintenance, connectivity and
 * a session token. Each attempt calls sendRequest once or twice and may then send a mail through
 * ShareMailRequest. Failures are tracked as string codes in errorCode, where NSSCS00001 counts as
 * success. parseResponse copies url and embeddedUrl into shareInfo, marks the album as shared in
 * the cache store and returns the url, which sendRequest keeps in shareUrl.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;
import android.util.JsonReader;

import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.ConnectivityReceiver;
import net.ellazo.ShareMailRequest;
import album.model.AlbumList;
import app.model.ShareSettings;
import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.util2.DatastoreHelper;
import app.util2.ServerUrls;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUpdateTask<U> extends ProgressTask<U> {
    /**
     * Settings sent in the request. parseResponse writes the image URL and share link back into
     * it, and getTitle supplies both the albumId and the task key.
     */
    private ShareSettings shareInfo;
    /**
     * URL returned by the last reply that carried one; null until then.
     */
    private String shareUrl;

    @Override
    public boolean matches(final String aTaskKey) {
        return getTaskKey(shareInfo).equals(aTaskKey);
    }

    @Override
    protected void process() {
        for (int count = 0; count < 3 && !isCancelled(); ++count) {
            errorCode = "NSSCS00001";
            // MEMORY_ERROR survives only when an Error is caught, because the other failure
            // branches overwrite failedCode or skip the assignment.
            String failedCode = "MEMORY_ERROR";
            Throwable error;
            handled: {
                try {
                    // the plain breaks leave the retry loop
                    if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                        errorCode = "NSERO90001";
                        break;
                    }
                    if (!ConnectivityReceiver.isConnected()) {
                        errorCode = "OFFLINE_ERROR";
                        break;
                    }
                    if (DataCache.getOpenSession().getSessionToken() == null) {
                        throw new ErrorResponseException(107);
                    }
                    sendRequest(shareInfo.isNotifyFlag());
                    // With the notify flag set, the first request sends MODE_TWO as expireSetting,
                    // and a second request with the real level follows unless the level is
                    // MODE_TWO. Example: notify on and a level other than MODE_TWO give two
                    // requests; notify off gives one request carrying the level.
                    if (shareInfo.isNotifyFlag() && !shareInfo.getLevel().equals(ShareSettings.MODE_TWO)) {
                        sendRequest(false);
                    }

                    if (shareInfo.isFormatNone()) {
                        // The mail goes out only after every request in this attempt has
                        // succeeded.
                        new ShareMailRequest<U>(context, shareInfo).sendMail(session, inputData);
                    }
                    break;
                } catch (ServerStatusException e) {
                    error = e;
                    // The reason from the exception, such as a server code or systemError, becomes
                    // errorCode.
                    failedCode = e.getReason();
                } catch (SocketException | UnknownHostException e) {
                    // Network failures keep OFFLINE_ERROR and skip the failedCode assignment, but
                    // onError below still runs for them.
                    error = e;
                    errorCode = "OFFLINE_ERROR";
                    break handled;
                } catch (Exception e) {
                    error = e;
                    failedCode = "ERROR";
                } catch (Error e) {
                    error = e;
                }
                errorCode = failedCode;
            }
            // Reached only after a failure, because success, maintenance and offline leave the
            // loop with plain breaks.
            onError(error);
            handleError();
            if (!errorCode.equals("NSSCS00001")) {
                // The NSERO90001 test applies only to codes from a caught failure, because
                // maintenance already left the loop.
                if (errorCode.equals("NSERO90001") || errorCode.equals("NSSYS00701") || errorCode.equals("NSSYS01101")) {
                    break;
                }
                if (!isCancelled()) {
                    NetworkTask.sleepMillis(2000L);
                }
            }
        }
        postResult();
    }

    public ShareUpdateTask(final Handler aHandler, final int aMessageId, final U aInputData,
                           final Context aContext, final ShareSettings aShareInfo) {
        super(aHandler, aMessageId, aInputData, aContext);
        shareInfo = aShareInfo;
    }

    private String buildRequestBody(boolean isNoEmail) throws UnsupportedEncodingException, JSONException {
        // isNoEmail replaces the stored level with MODE_TWO in expireSetting.
        Integer paramExp = isNoEmail ? ShareSettings.MODE_TWO : shareInfo.getLevel();
        // JSONObject parses the formatted text, so malformed JSON throws JSONException, which
        // process maps to ERROR. The object is then re-serialised and URL-encoded as the jsondata
        // form field.
        return "jsondata=" + URLEncoder.encode(
                new JSONObject(String.format(Locale.US,
                        "{ \"UpdateShareInfo\": { \"albumId\":\"%s\", \"design\": \"%s\", \"layout\": \"%s\"%s, \"download\": \"%s\", \"imageSize\": \"%s\", \"mapInfo\": \"%s\", \"initDisp\": \"%s\", \"gpsLogInfo\": \"%s\", \"exifInfo\": \"%s\", \"expireSetting\": \"%s\", \"shareStatus\": \"1\"%s } }",
                        shareInfo.getTitle(), shareInfo.getMode().toString(), shareInfo.getDisplayMode().toString(),
                        infoParam(shareInfo.getNote()), shareInfo.isSharedFlag() ? "1" : "0", shareInfo.getSource(),
                        shareInfo.isHiddenFlag() ? "1" : "0", shareInfo.isVisibleFlag() ? "1" : "0", shareInfo.isEnabledFlag() ? "1" : "0",
                        shareInfo.isAutoFlag() ? "1" : "0", paramExp.toString(), creditParam(shareInfo.getExtraText())
                )).toString(),
                "UTF-8");
    }

    private static String creditParam(String exCredit) {
        // A null credit omits the key entirely. Example: x\y"z becomes , "credit": "x\\y\"z".
        if (exCredit == null) {
            return "";
        } else {
            Pattern pt = Pattern.compile("\"");
            // backslashes are escaped first so the value cannot end the JSON string early
            String rtn = String.format(Locale.US, ", \"credit\": \"%s\"",
                    pt.matcher(exCredit.replace("\\", "\\\\")).replaceAll("\\\\\""));
            return (rtn);
        }
    }

    private static String infoParam(String exinfo) {
        // A null note omits the info key. Example: a"b becomes , "info": "a\"b".
        if (exinfo == null) {
            return "";
        } else {
            Pattern pt = Pattern.compile("\"");
            // backslashes are escaped first so the value cannot end the JSON string early
            String rtn = String.format(Locale.US, ", \"info\": \"%s\"",
                    pt.matcher(exinfo.replace("\\", "\\\\")).replaceAll("\\\\\""));
            return (rtn);
        }
    }

    public static String getTaskKey(ShareSettings shareInfo) {
        // Keyed by title, the same value sent as albumId, so two tasks for one album share a key.
        return ShareUpdateTask.class.getSimpleName() + "_" + shareInfo.getTitle();
    }

    private String parseResponse(final InputStream aResponseStream) throws NetworkErrorException, IOException, ServerStatusException {
        String url = null;

        final JsonReader reader = new JsonReader(new InputStreamReader(aResponseStream, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("status")) {
                    String status = reader.nextString();
                    // A top-level status of systemError fails the attempt; any other status value
                    // is ignored.
                    if (status.equals("systemError")) {
                        throw new ServerStatusException("systemError");
                    }
                } else if (name.equals("UpdateShareInfo")) {
                    reader.beginObject();
                    // Every field of UpdateShareInfo is read before url is checked, so a
                    // non-success code throws even if url appeared first.
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equals("code")) {
                            String status = reader.nextString();
                            if (!status.equals("NSSCS00001")) {
                                throw new ServerStatusException(status);
                            }
                        } else if (name.equals("url")) {
                            url = reader.nextString();
                            shareInfo.setImageUrl(url);
                        } else if (name.equals("embeddedUrl")) {
                            shareInfo.setShareLink(reader.nextString());
                        } else {
                            reader.skipValue();
                        }
                    }
                    // Only a reply carrying url counts as success: the album type becomes Shared,
                    // the shared list is refreshed, and the url is returned without reading the
                    // rest of the reply.
                    if (url != null) {
                        DataCache.getCacheStore().updateAlbumType(shareInfo.getTitle(), Integer.parseInt(AlbumList.ShareState.Shared.getValue()));
                        DatastoreHelper.replaceAndRefresh(DataCache.getSharedAlbumList(outputData), outputData);
                        return url;
                    } else {
                        // Without url, the object is closed and the scan continues, so a later
                        // UpdateShareInfo can still supply one.
                        reader.endObject();
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } finally {
            // The reader is closed on every exit, including the early return.
            reader.close();
        }
        // A reply with no url anywhere is an unknown response and maps to ERROR.
        throw new NetworkErrorException("Unknown response");
    }

    private void sendRequest(boolean isNoEmail) throws NetworkErrorException, IOException, ServerStatusException, JSONException {
        try {
            String requestBody = buildRequestBody(isNoEmail);
            // POSTed to the common endpoint as a form body, unlike the PUT requests of the XML
            // tasks.
            HttpURLConnection con = session.openWithBody("POST", ServerUrls.getNisCommonUrl(), requestBody);
            final int status = con.getResponseCode();
            if (HttpURLConnection.HTTP_OK <= status && status < HttpURLConnection.HTTP_BAD_REQUEST) {
                final InputStream stream = con.getInputStream();
                // With two requests, this overwrites the URL returned by the first one.
                shareUrl = parseResponse(session.createInput(stream, inputData));
            } else {
                throw new NetworkErrorException("HTTP Status Code:" + status);
            }
        } finally {
            // Closed even on failure, before a possible second request or mail reuses the same
            // session object.
            session.close();
        }
    }

    public ShareSettings getShareInfo() {
        return shareInfo;
    }

    public String getShareUrl() {
        return shareUrl;
    }
}
