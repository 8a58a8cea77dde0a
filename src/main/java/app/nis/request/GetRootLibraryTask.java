/*
 * Requests the root library list from the common API endpoint once, parses the reply with Gson and
 * keeps it for onPostExecute. onPostExecute passes resultCode, the response code and the response
 * to the listener, then calls cleanup. buildRequest adds thumbnail counts from integer resources
 * only when a thumbSizeList is given, and adds offset and limit only when they are positive. On
 * two system error codes, process blocks on a latch while a LoginTask renews the session token,
 * then returns without repeating the request.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;
import android.content.res.Resources;

import app.model.ApiResult;
import app.model2.AuthSession;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ResGetRootLibrary;
import com.velviro.gadget.mypt.dto.nis.ResLogin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * ライブラリ画面の一覧をNISから取得するタスク
 */
public class GetRootLibraryTask extends ApiTask {

    /**
     * Parsed reply; null until process parses one.
     */
    private ResGetRootLibrary rootLibrary;
    /**
     * done is what process returns. The login listener also sets it, and it runs before
     * latch.await() returns.
     */
    private boolean done = false;
    /**
     * Null from the limit-only constructor, which leaves out all thumbnail parameters.
     */
    private String thumbSizeList;
    /**
     * Boxed, so null from the limit-only constructor and 0 both leave the parameter out of the
     * request.
     */
    private Integer offset;
    private Integer limit;

    private LoginTask loginTask;

    public GetRootLibraryTask(int limit) {
        this.limit = limit;
    }

    public GetRootLibraryTask(String thumbSizeList, Integer limit, int offset) {
        this.thumbSizeList = thumbSizeList;
        this.limit = limit;
        this.offset = offset;
    }

    /**
     * リクエストを構築
     */
    private Request buildRequest() throws MalformedURLException {
        Map<String, String> getRootLibraryParamMap = new HashMap<>();
        // Example: thumbSizeList set, offset 0 and limit 20 give albumThumbCount,
        // folderThumbCount, thumbSizeList and limit "20", but no offset.
        if(this.thumbSizeList != null) {
            Resources resources = MyptApplication.getContext().getResources();
            getRootLibraryParamMap.put("albumThumbCount", String.valueOf(resources.getInteger(R.integer.album_thumbnail_max_count)));
            getRootLibraryParamMap.put("folderThumbCount", String.valueOf(resources.getInteger(R.integer.box_thumbnail_max_count)));
            getRootLibraryParamMap.put("thumbSizeList", thumbSizeList);
        }
        if(offset != null && offset > 0) getRootLibraryParamMap.put("offset", String.valueOf(offset));
        // A null or non-positive limit is omitted, not replaced.
        if(limit != null && limit > 0) getRootLibraryParamMap.put("limit", String.valueOf(limit));

        Map<String, Object> requestParamMap = new HashMap<>();
        requestParamMap.put("GetRootLibrary", getRootLibraryParamMap);
        JSONObject jsondata = new JSONObject(requestParamMap);

        FormBody formBody = new FormBody.Builder()
                .add("jsondata", jsondata.toString())
                .build();

        return HttpRequestBuilder.newBuilder()
                .url(ServerUrls.getNisCommonUrl())
                .post(formBody)
                .build();
    }

    @Override
    protected void onPostExecute() {
        // code is null when nothing was parsed or the reply had no GetRootLibrary part.
        if (listener != null) {
            String code = null;
            if (rootLibrary != null && rootLibrary.getGetRootLibrary() != null)
                code = rootLibrary.getGetRootLibrary().getCode();
            listener.onResult(resultCode, code, rootLibrary);
        }
        cleanup();
    }

    @Override
    protected boolean usesNetwork() {
        return true;
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException, InterruptedException {
        Request httpRequest = buildRequest();
        Response response = HttpClientHolder.getClient().newCall(httpRequest).execute();
        setHttpStatus(response.code());

        ResponseBody body = response.body();
        String strReponse = body.string();
        AppLog.logDebugCompact(this, strReponse);

        Gson parser = new Gson();
        rootLibrary = parser.fromJson(strReponse, ResGetRootLibrary.class);
        if(rootLibrary.getStatus().equals(ApiResult.ResultCode.SUCCESS.getValue())) {
            // 成功時の処理
            // handling if http response is success
            resultCode = ApiResult.ResultCode.SUCCESS;
            AppLog.logVerbose(this, "process success");
            // Success is the only path that sets done without going through the login listener.
            done = true;
        } else if (rootLibrary.getStatus().equals(ApiResult.ResultCode.ERROR_API.getValue())) {
            resultCode = ApiResult.ResultCode.ERROR_API;
            AppLog.logError(this, "API error");

            // On these two system errors the task logs in again and waits. After a successful
            // re-login done stays false, so process returns false with resultCode ERROR_API.
            if (rootLibrary.getSystemError().getCode().equals("NSSYS00201") || rootLibrary.getSystemError().getCode().equals("NSSYS00101")) {
                // roll-in to call login task to re-create cookie
                // Because Login is over other thread, job will do after Login result
                CountDownLatch latch = new CountDownLatch(1);
                // The listener runs on the login's completion and writes done and resultCode of
                // this task before counting the latch down.
                loginTask = new LoginTask();
                loginTask.setListener(new LoginTask.LoginListener() {
                    @Override
                    public void onLoginResult(ApiResult.ResultCode resultCode, ResLogin rslt) {
                        if(resultCode == ApiResult.ResultCode.SUCCESS) {
                            if(rslt.getLogin().getCode().equals("NSSCS00001")) {
                                // Cookie再作成成功
                                AuthSession renewedSession = new AuthSession();
                                renewedSession.setData(DataCache.getNisSession().getData());
                                renewedSession.setSessionToken(rslt.getLogin().getTokenId());
                                DataCache.setNisSession(renewedSession);
                            }
                            else {
                                // Cookie再作成失敗
                                done = true;
                                // A failed login code ends the task with the invalid-token result,
                                // and done is true, so process returns true with an error code.
                                GetRootLibraryTask.this.resultCode = ApiResult.ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                            }
                        }
                        else {
                            // 通信失敗
                            done = true;
                        }
                        // Counted down on every branch, so the await below returns once the
                        // listener runs; after a communication failure done is true and resultCode
                        // stays ERROR_API.
                        latch.countDown();
                    }
                });
                loginTask.execute();
                // Blocks this thread until the login result arrives; the done value written by the
                // listener is then what the return below reads.
                latch.await();
            }

        } else {
            // TODO 不明なステータスコード
            // TODO unknown StatusCode
            resultCode = ApiResult.ResultCode.ERROR_FATAL;
            // An unknown status ends with ERROR_FATAL and done false.
            AppLog.logError(this, "unknown Status Code:" + rootLibrary.getStatus());
        }
        return done;
    }

}
