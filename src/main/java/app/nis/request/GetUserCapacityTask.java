/*
 * Asks the common API endpoint for the user's capacity with an empty parameter object, parses the
 * reply with Gson and hands it to the listener in onPostExecute. process sends one request, and on
 * success it sets resultCode to SUCCESS and returns true. On either of two system error codes it
 * blocks on a latch while a LoginTask renews the session token, and it does not send the request
 * again.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import app.model.ApiResult;
import app.model2.AuthSession;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ResGetUserCapacity;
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
 * ユーザーの利用状況を取得するタスク
 */
public class GetUserCapacityTask extends ApiTask {

    /**
     * Parsed reply, read in onPostExecute for the code and for the listener.
     */
    private ResGetUserCapacity userCapacity;
    /**
     * success is what process returns. It also becomes true when re-login fails, while resultCode
     * carries the failure.
     */
    private boolean success = false;

    private LoginTask loginTask;

    /**
     * リクエストを構築
     */
    private Request buildRequest() throws MalformedURLException {

        // Left empty, so the form field jsondata carries {"GetUserCapacity":{}}.
        Map<String, String> getUserCapacityParamMap = new HashMap<>();

        Map<String, Object> requestParamMap = new HashMap<>();
        requestParamMap.put("GetUserCapacity", getUserCapacityParamMap);
        JSONObject jsondata = new JSONObject(requestParamMap);

        FormBody formBody = new FormBody.Builder()
                .add("jsondata", jsondata.toString())
                .build();

        return HttpRequestBuilder.newBuilder()
                .url(ServerUrls.getNisCommonUrl())
                .post(formBody)
                .build();
    }

    /**
     * Unlike the other request tasks here, no cleanup call follows the listener.
     */
    @Override
    protected void onPostExecute() {
        if(listener != null) {
            String code = null;
            // code is null when no reply was parsed or it lacks the GetUserCapacity part.
            if(userCapacity != null && userCapacity.getGetUserCapacity() != null)
                code = userCapacity.getGetUserCapacity().getCode();
            listener.onResult(resultCode,code,userCapacity);
        }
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
        userCapacity = parser.fromJson(strReponse, ResGetUserCapacity.class);
        if(userCapacity.getStatus().equals(ApiResult.ResultCode.SUCCESS.getValue())) {
            // 成功時の処理
            // handling if http response is success
            resultCode = ApiResult.ResultCode.SUCCESS;
            AppLog.logVerbose(this, "process success");
            // The only path that sets success outside the login listener.
            success = true;
        } else if (userCapacity.getStatus().equals(ApiResult.ResultCode.ERROR_API.getValue())) {
            resultCode = ApiResult.ResultCode.ERROR_API;
            AppLog.logError(this, "API error");

            // A missing system error or any other code skips the re-login and returns false with
            // ERROR_API; the constants sit on the left of equals, so a null code does not throw.
            if (userCapacity.getSystemError() != null && ("NSSYS00201".equals(userCapacity.getSystemError().getCode()) || "NSSYS00101".equals(userCapacity.getSystemError().getCode()))) {
                // roll-in to call login task to re-create cookie
                // Because Login is over other thread, job will do after Login result
                CountDownLatch latch = new CountDownLatch(1);
                // The listener writes success and resultCode of this task, then counts the latch
                // down.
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
                                // The renewed session keeps the stored data and replaces only the
                                // token; success stays false, so process returns false with
                                // ERROR_API.
                                DataCache.setNisSession(renewedSession);
                            }
                            else {
                                // Cookie再作成失敗
                                success = true;
                                GetUserCapacityTask.this.resultCode = ApiResult.ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                            }
                        }
                        else {
                            // 通信失敗
                            success = true;
                        }
                        // Counted down on every branch; after a communication failure success is
                        // true while resultCode stays ERROR_API.
                        latch.countDown();
                    }
                });
                loginTask.execute();
                // Waits for the login listener, which updates success before counting down, so the
                // return below reads its final value.
                latch.await();
            }

        } else {
            // TODO 不明なステータスコード
            // TODO unknown StatusCode
            resultCode = ApiResult.ResultCode.ERROR_FATAL;
            // An unknown status gives ERROR_FATAL with success false.
            AppLog.logError(this, "unknown Status Code:" + userCapacity.getStatus());
        }
        return success;
    }
}
