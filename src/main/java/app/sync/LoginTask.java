/*
 * Logs a user in through a JSON login request followed by two XML requests, and stores the
 * resulting NIS session and account auth token in DataCache. process chooses runAutoLogin or
 * runLoginForm and retries up to three times. Both paths get a session token from
 * requestLoginToken, an auth token from fetchAuthToken and session info from requestOpenSession,
 * in that order, then call saveCredentials. The auto-login path also starts the mdata refresh and
 * soft-token check tasks, whose listeners update DataCache. openSession and storeSession reuse
 * single steps for outside callers and return codes instead of throwing.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;
import android.util.JsonReader;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.ga.GetCheckSoftTokenEnable;
import com.velviro.gadget.mypt.dto.ga.GetRefreshMdata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import api.task.CheckSoftTokenTask;
import api.task.RefreshMdataTask;
import app.broadcast.ConnectivityReceiver;
import app.model.ApiConstants;
import app.model.ApiResult;
import app.model2.AuthPreferences;
import app.model2.AuthSession;
import app.model2.OpenSessionInfo;
import app.util2.ErrorDialogs;
import app.util2.HttpRequestBuilder;
import app.util2.HttpSession;
import app.util2.ServerUrls;
import app.util2.UrlFactory;
import app.util2.XmlParsers;

public class LoginTask<U> extends ProgressTask<U> {
    /**
     * Static and shared by every instance; both task listeners set it to false when they finish.
     */
    private static boolean loginInProgress = false;

    /**
     * matches reads these instead of mData and authKey when autoLogin is false.
     */
    private String defaultMData;
    private String defaultAuthKey;

    private String mData;
    private String authKey;
    /**
     * Selects the auto-login sequence in process and decides which pair of fields matches uses.
     */
    private boolean autoLogin;

    public LoginTask(Handler target, int code, U cookie, Context context, String mData, String authKey, boolean autoLogin){
        super(target, code, cookie, context);
        this.mData = mData;
        this.authKey = authKey;
        this.autoLogin = autoLogin;
    }

    /***
     * Auto login:
     * 1. execute Login API by using mData
     * 2. refresh mData
     * 3. get auth token
     * 4. refresh soft token flag
     * 5. execute OpenSession API by using auth token
     * 6. save session data
     */
    private static void runAutoLogin(String mData, String authKey, HttpSession session, byte[] inputData, byte[] outputData)
            throws NetworkErrorException, IOException, ErrorResponseException, ServerStatusException, JSONException, XmlPullParserException {
        // Login API
        String sessionToken = requestLoginToken(mData, session, inputData, outputData);
        // the refresh posts the stored mData: the one this login used
        AuthSession loggedIn = new AuthSession();
        // The session is stored before refreshMData because its listener reads this stored session
        // and overwrites its data with the refreshed mData, or with an empty string on failure.
        // The final save reads the stored data back, so it holds whatever mData is cached at that
        // point.
        loggedIn.setData(mData);
        loggedIn.setSessionToken(sessionToken);
        DataCache.setNisSession(loggedIn);

        // GetRefreshMdata API
        refreshMData();

        // auth token
        String authToken = fetchAuthToken(authKey, session, inputData, outputData);

        // GetCheckSoftTokenEnable API
        refreshSoftTokenFlag();

        // OpenSession API
        requestOpenSession(authToken, session, inputData, outputData);

        // save session data by using the stored mData
        saveCredentials(DataCache.getNisSession().getData(), sessionToken, authToken);
    }

    public static String tagFor(String mData, String authKey) {
        // For example, mData m1 and authKey k1 give LoginTask_m1_k1.
        return LoginTask.class.getSimpleName() + "_" + mData + "_" + authKey;
    }

    @Override
    public boolean matches(String tag) {
        String mData = "";
        String authKey = "";

        // Auto-login tasks match on their constructor values; other tasks match on the default
        // fields.
        if (this.autoLogin == true){
            mData = this.mData;
            authKey = this.authKey;
        } else {
            mData = this.defaultMData;
            authKey = this.defaultAuthKey;
        }

        return tagFor(mData, authKey).equals(tag);
    }

    /***
     * Login form:
     * 1. execute Login API by using mData
     * 2. get auth token
     * 3. execute OpenSession API by using auth token
     * 4. save session data
     */
    private static void runLoginForm(String mData, String authKey, HttpSession session, byte[] inputData, byte[] outputData)
            throws NetworkErrorException, IOException, ErrorResponseException, ServerStatusException, JSONException, XmlPullParserException {
        // Login API
        String sessionToken = requestLoginToken(mData, session, inputData, outputData);

        // auth token
        String authToken = fetchAuthToken(authKey, session, inputData, outputData);

        // OpenSession API
        requestOpenSession(authToken, session, inputData, outputData);

        // save session data by using the given mData
        saveCredentials(mData, sessionToken, authToken);
    }

    private static String buildLoginBody(String mData)
            throws UnsupportedEncodingException, JSONException {
        // mData and the API key are placed into the template unescaped, then parsed and
        // re-serialized, so the posted text is compact JSON.
        JSONObject form = new JSONObject(String.format(Locale.US,
                "{\n" +
                        " \"Login\": { \n" +
                        " \"mdata\": \"%s\",\n" +
                        " \"gdata\": \"\",\n" +
                        " \"apiKey\": \"%s\",\n" +
                        " \"tokenId\":\"\",\n" +
                        " \"referer\":\"0\"\n" +
                        " }\n" +
                        " }",
                mData,
                ApiConstants.API_KEY));
        // The JSON is URL-encoded as UTF-8 and sent as a single jsondata form field.
        return "jsondata=" + URLEncoder.encode(form.toString(), "UTF-8");
    }

    private static String requestLoginToken(String mData, HttpSession session, byte[] inputData, byte[] outputData)
            throws NetworkErrorException, IOException, ServerStatusException, JSONException {
        try {
            HttpRequestBuilder.prepare();

            String form = buildLoginBody(mData);
            // POSTs the form to the NIS auth URL; the JSON reply carries the session token.
            HttpURLConnection httpConn = session.openWithBody("POST", ServerUrls.getNisAuthUrl(), form);

            int statusCode = httpConn.getResponseCode();
            // Parsing happens inside the try, so the finally close runs only after the token has
            // been read from the stream.
            if (200 <= statusCode && statusCode < 400) {
                InputStream inputStream = session.createInput(httpConn.getInputStream(), inputData);
                // return sessionToken
                return parseLoginToken(inputStream);
            } else {
                throw new NetworkErrorException("HTTP Status Code:" + statusCode);
            }
        } finally {
            session.close();
        }
    }

    private static String parseAuthToken(InputStream stream)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        XmlPullParser parser = XmlParsers.newParser(stream);
        String authToken = "";
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if ("neosAuthToken".equals(tag)) {
                        // Returns the text of the first neosAuthToken element and stops reading.
                        authToken = parser.nextText();
                        return authToken;
                    } else if ("errorCode".equals(tag)) {
                        // In this reply the code is an errorCode element's text, not an attribute.
                        throw new ErrorResponseException(parser.nextText());
                    }
                    break;
            }
            event = parser.next();
        }
        // A document with neither element is rejected.
        throw new NetworkErrorException("Unknown response");
    }

    private static void parseOpenSession(InputStream stream)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException{
        XmlPullParser parser = XmlParsers.newParser(stream);
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if ("OpenSessionRes".equals(tag)) {
                        // The session info is read from the parser positioned on OpenSessionRes and
                        // stored through DataCache.setOpenSession. Elements after it are not read.
                        OpenSessionInfo sessionInfo = new OpenSessionInfo(parser);
                        DataCache.setOpenSession(sessionInfo);
                        return;
                    } else if ("ErrorRes".equals(tag)) {
                        // ErrorRes reports its code in the errcode attribute, unlike the errorCode
                        // element in the auth-token reply.
                        throw new ErrorResponseException(parser.getAttributeValue(null, "errcode"));
                    }
                    break;
            }
            event = parser.next();
        }
        throw new NetworkErrorException("Unknown response");
    }

    private static String parseLoginToken(InputStream inputStream)
            throws NetworkErrorException, IOException, ServerStatusException {
        // Streams the JSON and returns as soon as tokenId is found; the finally block closes the
        // reader on every exit.
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("status")) {
                    String status = reader.nextString();
                    // Only a top-level status of systemError aborts; other status values are read
                    // and ignored.
                    if (status.equals("systemError")) {
                        throw new ServerStatusException(status);
                    }
                } else if (name.equals("Login")){
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String nestName = reader.nextName();
                        if (nestName.equals("code")) {
                            String code = reader.nextString();
                            // A Login code other than NSSCS00001 throws with that code, which
                            // process stores in errorCode. The check runs only if code comes
                            // before tokenId, because tokenId returns at once.
                            if (!code.equals("NSSCS00001")) {
                                throw new ServerStatusException(code);
                            }
                        } else if (nestName.equals("tokenId")) {
                            return reader.nextString();
                        } else {
                            // Other members of Login are skipped whole.
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
            }
            reader.endObject();
        } finally {
            reader.close();
        }
        // Reached when the reply contains no tokenId.
        throw new NetworkErrorException("Unknown response");
    }

    private static void refreshMData() {
        RefreshMdataTask task =  new RefreshMdataTask();
        // On success the refreshed mdata is cached and its mData value is used; any other result
        // stores an empty string. In both cases the stored NIS session is updated and written
        // back.
        task.setListener(new RefreshMdataTask.RefreshMdataListener() {
            @Override
            public void onResult(ApiResult.ResultCode result, GetRefreshMdata mdata) {
                AuthSession session = DataCache.getNisSession();
                String value;
                switch (result) {
                    case SUCCESS:
                        DataCache.setRefreshMdata(mdata);
                        value = mdata.getMData();
                        break;
                    default:
                        value = "";
                }
                session.setData(value);
                DataCache.setNisSession(session);
                LoginTask.loginInProgress = false;
            }
        });
        task.execute();
    }

    private static String readAuthToken(InputStream inputStream)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException{
        // Delegates to parseAuthToken unchanged.
        return parseAuthToken(inputStream);
    }

    private static String fetchAuthToken(String authKey, HttpSession session, byte[] inputData, byte[] outputData)
        throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        try {
            // authKey goes into the refresh-token URL, and the XML reply is parsed for the auth
            // token.
            HttpURLConnection httpConn = session.open("GET", UrlFactory.getRefreshTokenUrl(authKey));
            int statusCode = httpConn.getResponseCode();
            if (200 <= statusCode && statusCode < 400) {
                InputStream inputStream = session.createInput(httpConn.getInputStream(), inputData);
                // return authToken
                return readAuthToken(inputStream);
            } else {
                throw new NetworkErrorException("HTTP Status Code:" + statusCode);
            }
        } finally {
            session.close();
        }
    }

    private static void refreshSoftTokenFlag() {
        CheckSoftTokenTask task =  new CheckSoftTokenTask();
        task.setListener(new CheckSoftTokenTask.CheckSoftTokenListener() {
            @Override
            public void onResult(ApiResult.ResultCode result, GetCheckSoftTokenEnable softTokenEnable) {
                // On failure the stored soft-token object gets flag 1 and is written back; this
                // requires getSoftTokenEnable to return an object.
                switch (result) {
                    case SUCCESS:
                        DataCache.setSoftTokenEnable(softTokenEnable);
                        break;
                    default:
                        GetCheckSoftTokenEnable softTokenObj = DataCache.getSoftTokenEnable();
                        softTokenObj.setSoftTokenEnableFlg("1");
                        DataCache.setSoftTokenEnable(softTokenObj);
                }
                LoginTask.loginInProgress = false;
            }
        });
        task.execute();
    }

    /**
     * Returns 0 on success, the server error code, -1 for other exceptions or -3 for Errors. Each
     * failure is logged with the session.
     */
    public static int openSession(HttpSession session, byte[] inputData, byte[] outputData) {
        try {
            String authToken = DataCache.getAccount().getAuthToken();
            // A missing stored auth token returns 16 through the catch below.
            if (authToken == null) {
                throw new ErrorResponseException(16);
            }
            requestOpenSession(authToken, session, inputData, outputData);
            return 0;
        } catch (ErrorResponseException ex) {
            NetworkTask.logError(LoginTask.class, ex, session);
            return ex.getErrorCode();
        } catch (Exception ex) {
            NetworkTask.logError(LoginTask.class, ex, session);
            return -1;
        } catch (Error ex) {
            NetworkTask.logError(LoginTask.class, ex, session);
            return -3;
        }
    }

    private static void requestOpenSession(String authToken, HttpSession session, byte[] inputData, byte[] outputData)
            throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException{

        try {
            // The auth token is put into the session URL; a 2xx or 3xx reply is parsed and stored
            // by parseOpenSession.
            HttpURLConnection httpConn = session.open("GET", UrlFactory.getAuthSessionUrl(authToken));

            int statusCode = httpConn.getResponseCode();
            if (200 <= statusCode && statusCode < 400) {
                InputStream inputStream = session.createInput(httpConn.getInputStream(), inputData);
                // save a sessionInfo
                parseOpenSession(inputStream);
            } else {
                throw new NetworkErrorException("HTTP Status Code:" + statusCode);
            }
        } finally {
            session.close();
        }
    }

    /**
     * Gets a fresh session token for the stored mData and replaces the NIS session, leaving the
     * account untouched. Returns NSSCS00001 on success, the server reason for a
     * ServerStatusException, or ERROR or MEMORY_ERROR for other failures.
     */
    public static String storeSession(HttpSession session, byte[] inputData, byte[] outputData) {
        try {
            String mData = DataCache.getNisSession().getData();
            if (mData == null) {
                // A missing stored mData is reported as reason NSSYS01101 through the catch below.
                throw new ServerStatusException("NSSYS01101");
            }
            String sessionToken = requestLoginToken(mData, session, inputData, outputData);
            AuthSession nisSession = new AuthSession();
            nisSession.setData(mData);
            nisSession.setSessionToken(sessionToken);
            DataCache.setNisSession(nisSession);
            return "NSSCS00001";
        } catch (ServerStatusException ex) {
            NetworkTask.logError(LoginTask.class, ex, session);
            return ex.getReason();
        } catch (Exception ex) {
            NetworkTask.logError(LoginTask.class, ex, session);
            return "ERROR";
        } catch (Error ex) {
            NetworkTask.logError(LoginTask.class, ex, session);
            return "MEMORY_ERROR";
        }
    }

    /**
     * The NIS session is replaced outright. The account is read, changed and written back so its
     * other fields stay, which requires getAccount to return an object.
     */
    private static void saveCredentials(String refreshedMData, String sessionToken, String authToken) {
        AuthSession session = new AuthSession();
        session.setData(refreshedMData);
        session.setSessionToken(sessionToken);
        DataCache.setNisSession(session);

        AuthPreferences account = DataCache.getAccount();
        account.setAuthToken(authToken);
        DataCache.setAccount(account);
    }

    @Override
    protected void process(){
        // Up to three attempts with a 2 s pause between them. Unlike the sync tasks, there is no
        // maintenance check and no handleError call.
        for (int tryCount = 0; tryCount < 3; tryCount++) {
            if (this.isCancelled()) {
                break;
            }
            this.resultCode = 0;
            // errorCode is reset on each attempt, so a reason from an earlier failure cannot
            // trigger the NSSYS00701 check.
            this.errorCode = "NSSCS00001";
            try {
                if (!ConnectivityReceiver.isConnected()) {
                    this.resultCode = -2;
                    break;
                }
                if(autoLogin) {
                    System.out.println("自動ログイン開始");
                    // Both paths throw at the first failing step, so later steps never run on
                    // partial results.
                    runAutoLogin(this.mData, this.authKey, session, this.inputData, this.outputData);
                }else {
                    System.out.println("ログインフォーム開始");
                    runLoginForm(this.mData, this.authKey, session, this.inputData, this.outputData);
                }
                break;
            } catch (ErrorResponseException ex) {
                this.resultCode = ex.getErrorCode();
                this.onError(ex);
            } catch (SocketException | UnknownHostException ex) {
                this.resultCode = -2;
                this.onError(ex);
            } catch (ServerStatusException ex) {
                // resultCode stays 0 here; only errorCode records the failure.
                this.errorCode = ex.getReason();
                this.onError(ex);
            } catch (Exception ex) {
                this.resultCode = -1;
                this.onError(ex);
            } catch (Error ex) {
                this.resultCode = -3;
                this.onError(ex);
            }
            // These checks run only after a caught failure, since success breaks inside the try.
            // Codes that ErrorDialogs treats as recoverable, 108 and -100 stop at once. A
            // ServerStatusException leaves resultCode at 0, so whether it retries depends on
            // isRecoverableCode(0); if that is false, reason NSSYS00701 becomes resultCode 108 and
            // ends the task after one attempt.
            if(ErrorDialogs.isRecoverableCode(this.resultCode)) {
                break;
            }else if(this.resultCode == 108){
                break;
            }else if(this.resultCode == -100){
                break;
            }else if(this.errorCode.equals("NSSYS00701")){
                this.resultCode = 108;
                break;
            }

            if (!this.isCancelled()) {
                // 2秒スリープ
                NetworkTask.sleepMillis(2000);
            }
        }
        // ホストアクティビティにメッセージを送信
        this.postResult();
    }
}
