/*
 * Requests the account's member information with an auth token, parses the XML reply into an
 * AccountInfo and stores it through DataCache. The POST body carries the API key, the token and a
 * signature from ApiUrls.signApiRequest. requestUserInfo sends the request and checks the status,
 * and parseUserInfo reads tags until the closing rsp element. process retries up to three times
 * and maps failures to result codes. fetchUserInfo applies the same mapping to a single attempt.
 */
package net.ellazo;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import api.nis.NetworkTask;
import api.nis.ProgressTask;

import app.broadcast.ConnectivityReceiver;
import app.model.ApiConstants;
import app.model2.AccountInfo;
import app.util2.HttpSession;
import app.util2.XmlParsers;

import com.velviro.gadget.mypt.datastore.DataCache;

public class UserInfoTask<U> extends ProgressTask<U> {

    private String authToken;

    public UserInfoTask(final Handler handler, final int what, final U param, final Context context,
                        final String authToken) {
        super(handler, what, param, context);
        this.authToken = authToken;
    }

    /**
     * Values are URL-encoded as UTF-8 in insertion order and keys are written raw.
     */
    private static String buildUserInfoBody(final String authToken) throws UnsupportedEncodingException {
        final Map<String, String> pairs = new LinkedHashMap<String, String>();
        pairs.put("neosApiKey", ApiConstants.API_KEY);
        pairs.put("neosAuthToken", authToken);
        // The signature is derived from the token, so it changes with each token.
        pairs.put("ApiSig", ApiUrls.signApiRequest(authToken));
        final StringBuilder body = new StringBuilder();
        for (final Map.Entry<String, String> pair : pairs.entrySet()) {
            if (body.length() > 0) body.append("&");
            body.append(pair.getKey()).append("=").append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    /**
     * Example: token "abc" gives "UserInfoTask_abc"; matches compares this against the task's own
     * token.
     */
    public static String buildKey(final String authToken) {
        return UserInfoTask.class.getSimpleName() + "_" + authToken;
    }

    /**
     * Makes a single attempt and returns 0 on success, the ApiException code, -2 for socket or
     * unknown-host failures, -1 for other exceptions and -3 for Errors. Unlike process, it neither
     * retries nor calls onError.
     */
    public static int fetchUserInfo(final String authToken, final HttpSession session, final byte[] readBuf) {
        int resultCode = 0;
        try {
            requestUserInfo(authToken, session, readBuf);
        } catch (final ApiException e) {
            resultCode = e.getCode();
        } catch (final SocketException ignore) {
            resultCode = -2;
        } catch (final UnknownHostException ignore) {
            resultCode = -2;
        } catch (final Exception e) {
            resultCode = -1;
        } catch (final Error e) {
            resultCode = -3;
        }
        return resultCode;
    }

    public static void requestUserInfo(
            final String authToken, final HttpSession session, final byte[] readBuf
    ) throws NetworkErrorException, IOException, ApiException, XmlPullParserException {
        try {
            final String body = buildUserInfoBody(authToken);
            final HttpURLConnection conn = session.openWithBody("POST",
                    ApiUrls.getApiUrl("getuamemberinfo"), body);
            int resp = conn.getResponseCode();
            // Statuses 200–399 are parsed; any other status throws NetworkErrorException carrying
            // it.
            if (HttpURLConnection.HTTP_OK <= resp && resp < HttpURLConnection.HTTP_BAD_REQUEST) {
                final InputStream in = session.createInput(conn.getInputStream(), readBuf);
                parseUserInfo(in);
            } else {
                throw new NetworkErrorException("HTTP Status Code:" + resp);
            }
        } finally {
            // Runs in finally, so the session is closed in every outcome, including parse
            // failures.
            session.close();
        }
    }

    private static void parseUserInfo(
            final InputStream in
    ) throws NetworkErrorException, IOException, ApiException, XmlPullParserException {
        // The AccountInfo is filled as tags arrive but stored only if the closing rsp tag is
        // reached.
        final XmlPullParser parser = XmlParsers.newParser(in);
        final AccountInfo userInfo = new AccountInfo();
        boolean success = false;
        // The loop stops at END_DOCUMENT or right after the rsp end tag. A document ending without
        // </rsp> throws "Unknown response" and stores nothing.
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            final String tag;
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    if ("fnUserID".equals(tag)) {
                        userInfo.setUserId(parser.nextText().trim());
                    } else if ("nickName".equals(tag)) {
                        userInfo.setNickname(parser.nextText().trim());
                    } else if ("language".equals(tag)) {
                        userInfo.setLanguage(parser.nextText().trim());
                    } else if ("country".equals(tag)) {
                        userInfo.setCountry(parser.nextText().trim());
                    } else if ("timeZone".equals(tag)) {
                        userInfo.setTimezone(parser.nextText().trim());
                    } else if ("accountType".equals(tag)) {
                        // A non-numeric value throws NumberFormatException, which process maps to
                        // -1; storageSize behaves the same with Long.parseLong.
                        userInfo.setAccountType(Integer.parseInt(parser.nextText().trim()));
                    } else if ("storageSize".equals(tag)) {
                        userInfo.setStorageSize(Long.parseLong(parser.nextText().trim()));
                    } else if ("storageUpdateFlg".equals(tag)) {
                        // Any non-empty text sets the flag, so "0" also yields true.
                        userInfo.setStorageUpdateFlg(!TextUtils.isEmpty(parser.nextText().trim()));
                    } else if ("termsAgreeFlg".equals(tag)) {
                        // Only exactly "1" after trimming counts as agreed; "true" or "01" yield
                        // false.
                        userInfo.setTermsAgreed("1".equals(parser.nextText().trim()));
                    } else if ("data01".equals(tag)) {
                        userInfo.setEncryptedFnUserId(parser.nextText().trim());
                    } else if ("data02".equals(tag)) {
                        userInfo.setRegistrationDate(parser.nextText().trim());
                    } else if ("data03".equals(tag)) {
                        userInfo.setClmLinkage("1".equals(parser.nextText().trim()));
                    } else if ("data04".equals(tag)) {
                        userInfo.setTermsDisagreed("1".equals(parser.nextText().trim()));
                    } else if ("data05".equals(tag)) {
                        userInfo.setIntegratedId("1".equals(parser.nextText().trim()));
                    } else if ("data06".equals(tag)) {
                        // Activated is true only when data06 is empty or whitespace; any text
                        // makes it false.
                        userInfo.setActivated(TextUtils.isEmpty(parser.nextText().trim()));
                    } else if ("errorCode".equals(tag)) {
                        final String errorCode = parser.nextText().trim();
                        // A non-empty errorCode aborts parsing. For example, "1001" becomes an
                        // ApiException with code 1001, which process stores as resultCode, and
                        // values already read are discarded.
                        if (!TextUtils.isEmpty(errorCode)) throw new ApiException(errorCode);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    if ("rsp".equals(tag)) {
                        success = true;
                    }
                    break;
            }
            if (success) break;
        }
        if (success) {
            DataCache.setUaMemberInfo(userInfo);
        } else {
            throw new NetworkErrorException("Unknown response");
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    @Override
    public boolean matches(final String tagName) {
        return buildKey(authToken).equals(tagName);
    }

    @Override
    protected void process() {
        // Up to three attempts; each one resets resultCode, so only the last attempt's outcome is
        // posted.
        for (int i = 0; i < 3; i++) {
            if (isCancelled()) break;

            resultCode = 0;
            try {
                // Without connectivity the task ends at once with -2, skipping both the request
                // and the retry pause.
                if (!ConnectivityReceiver.isConnected()) {
                    resultCode = -2;
                    break;
                }
                // Uses the inherited session and inputData buffer; requestUserInfo closes the
                // session at the end of each attempt.
                requestUserInfo(authToken, session, inputData);
                break;
            } catch (final ApiException e) {
                // API error codes pass through unchanged, and a non-numeric message yields -1.
                resultCode = e.getCode();
                onError(e);
            } catch (final SocketException e) {
                resultCode = -2;
                onError(e);
            } catch (final UnknownHostException e) {
                resultCode = -2;
                onError(e);
            } catch (final Exception e) {
                resultCode = -1;
                onError(e);
            } catch (final java.lang.Error e) {
                resultCode = -3;
                onError(e);
            }

            // Pauses two seconds between attempts. The pause also follows the last failure, so
            // three failures wait about six seconds before postResult.
            if (!isCancelled()) NetworkTask.sleepMillis(2 * DateUtils.SECOND_IN_MILLIS);
        }

        // Posts the result after success, cancellation, no connectivity or three failures.
        postResult();
    }
}
