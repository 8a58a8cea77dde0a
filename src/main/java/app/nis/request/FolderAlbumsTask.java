/*
 * Fetches one page of folder albums under a parent id with a single GetFolderAlbums request and
 * keeps the parsed reply for the listener. There is no loop: process() sends once and returns the
 * loaded flag, which is true on a SUCCESS status or when a token refresh cannot recover. An API
 * error with either of the two session codes runs a LoginTask and waits on a latch, storing the
 * new token while leaving loaded false. Nothing is written to the cache.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ResGetFolderAlbums;
import com.velviro.gadget.mypt.dto.nis.ResLogin;

import app.model.ApiResult.ResultCode;
import app.model2.AuthSession;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class FolderAlbumsTask extends ApiTask {

    private ResGetFolderAlbums response;

    private String parentId;
    private String thumbSizes;
    private Integer limit;
    private int offset;
    /**
     * This is process()'s return value. It stays false after a successful token refresh, after a
     * non-session API error and after an unknown status.
     */
    private boolean loaded = false;

    // リフレッシュ用クラス
    private LoginTask loginRefresher;

    /**
     * limit may be null, and a null or non-positive limit, like an offset of 0, is simply left out
     * of the request.
     */
    public FolderAlbumsTask(String parentId, String thumbSizes, Integer limit, int offset) {
        this.parentId = parentId;
        if(thumbSizes != null) {
            this.thumbSizes = thumbSizes;
        }
        this.limit = limit;
        this.offset = offset;
    }

    /**
     * thumbCount, read from an integer resource, is sent only together with thumbSizeList. For
     * example, limit 20 with offset 0 and no thumbSizes sends just parentId and limit "20".
     */
    private Request buildRequest() throws MalformedURLException {
        //parameters
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("parentId", parentId);
        if(thumbSizes != null) {
            parameters.put("thumbCount", String.valueOf(MyptApplication.getContext().getResources().getInteger(R.integer.album_thumbnail_max_count)));
            parameters.put("thumbSizeList", thumbSizes);
        }
        if(limit != null && limit > 0) {
            parameters.put("limit", String.valueOf(limit));
        }
        if(offset > 0) {
            parameters.put("offset", String.valueOf(offset));
        }

        HashMap<String, Object> jsondata = new HashMap<String, Object>();
        jsondata.put("GetFolderAlbums", parameters);
        final FormBody body = new FormBody.Builder()
                .add("jsondata", new JSONObject(jsondata).toString())
                .build();

        return HttpRequestBuilder.newBuilder()
                .url(ServerUrls.getNisCommonUrl())
                .post(body)
                .build();
    }

    @Override
    protected boolean isRetryable() {
        return true;
    }

    @Override
    protected void onPostExecute() {
        if(listener != null) {
            String code = null;
            if(response != null && response.getGetFolderAlbums() != null) {
                code = response.getGetFolderAlbums().getCode();
            }
            listener.onResult(resultCode, code, response);
        }
        cleanup();
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException, InterruptedException {
        final Request request = buildRequest();
        final Response httpResponse = HttpClientHolder.getClient().newCall(request).execute();
        final String responseJson;
        try {
            checkHttpCode(httpResponse.code());
            responseJson = httpResponse.body().string();
        } finally {
            // The response is always closed, even after checkHttpCode() throws. On success the
            // body has already been read into responseJson.
            httpResponse.close();
        }
        AppLog.logDebugCompact(this, responseJson);
        response = new Gson().fromJson(responseJson, ResGetFolderAlbums.class);
        if(response.getStatus().equals(ResultCode.SUCCESS.getValue())) {
            // A SUCCESS status is accepted without looking at the inner GetFolderAlbums code; the
            // listener receives that code separately.
            resultCode = ResultCode.SUCCESS;
            AppLog.logVerbose(this, "process success");
            loaded = true;
        } else if(response.getStatus().equals(ResultCode.ERROR_API.getValue())) {
            resultCode = ResultCode.ERROR_API;
            AppLog.logError(this, "API error");
            //トークン期限切れ session_expired or invalid_session_token
            if (response.getSystemError().getCode().equals("NSSYS00201") || response.getSystemError().getCode().equals("NSSYS00101")) {
                final CountDownLatch latch = new CountDownLatch(1);
                loginRefresher = new LoginTask();
                loginRefresher.setListener(new LoginTask.LoginListener() {
                    @Override
                    public void onLoginResult(final ResultCode code, final ResLogin response) {
                        if (code == ResultCode.SUCCESS) {
                            if (response.getLogin().getCode().equals("NSSCS00001")) {
                                //認証tokenの保存
                                AuthSession session = new AuthSession();
                                // The existing session data is kept, and only the token is
                                // replaced.
                                session.setData(DataCache.getNisSession().getData());
                                session.setSessionToken(response.getLogin().getTokenId());
                                DataCache.setNisSession(session);
                            } else {
                                resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                // Setting loaded here makes process() return true together with
                                // ERROR_NIS_API_INV_SESSION_TOKEN.
                                loaded = true;
                            }
                        } else {
                            // The login failed, so resultCode stays ERROR_API while process()
                            // still returns true.
                            loaded = true;
                        }
                        latch.countDown();
                    }
                });
                loginRefresher.execute();
                // This blocks until the login listener counts the latch down, which it does on
                // every branch.
                latch.await();
            }
        } else {
            // loaded stays false, so process() returns false together with ERROR_FATAL.
            resultCode = ResultCode.ERROR_FATAL;
            AppLog.logError(this, "unknown Status Code:" + response.getStatus());
        }
        return loaded;
    }
}
