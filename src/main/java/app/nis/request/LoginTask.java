/*
 * Posts a login request to the auth URL with the stored session data and the API key, parses the
 * reply with Gson and reports resultCode and the parsed reply to one LoginListener. The root
 * items, root library and user capacity tasks use it to renew the session token: each sets a
 * listener, calls execute and waits on a latch until onLoginResult runs.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import app.model.ApiConstants;
import app.model.ApiResult;
import app.task1.CancellableTask;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ResLogin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * ログインを実行する為のタスク
 */
public class LoginTask extends CancellableTask {

    /**
     * Callers here read the login code and token only when resultCode is SUCCESS.
     */
    public interface LoginListener {
        void onLoginResult(ApiResult.ResultCode resultCode, ResLogin rslt);
    }

    private LoginListener listener;
    /**
     * Null until process parses a reply.
     */
    private ResLogin loginResponse;

    /**
     * リクエストを構築
     */
    private Request buildRequest() throws MalformedURLException {
        Map<String,String> loginParamMap = new HashMap<>();
        // Sends the stored NIS session data with the API key. The callers keep that data and
        // only replace the session token.
        loginParamMap.put("mdata", DataCache.getNisSession().getData());
        loginParamMap.put("apiKey", ApiConstants.API_KEY);

        Map<String,Object> requestParamMap = new HashMap<>();
        // Wrapped under the Login key and sent as the single form field jsondata.
        requestParamMap.put("Login",loginParamMap);
        JSONObject jsondata = new JSONObject(requestParamMap);

        FormBody formBody = new FormBody.Builder()
                .add("jsondata", jsondata.toString())
                .build();

        return HttpRequestBuilder.newBuilder()
                .url(ServerUrls.getNisAuthUrl())
                .post(formBody)
                .build();
    }

    @Override
    protected void onPostExecute() {
        // Called with whatever process left; without a listener the result is dropped.
        if(listener != null) listener.onLoginResult(resultCode,loginResponse);
    }

    @Override
    protected boolean usesNetwork() {
        return true;
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException {
        Request httpRequest = buildRequest();
        Response response = HttpClientHolder.getClient().newCall(httpRequest).execute();
        setHttpStatus(response.code());

        ResponseBody body = response.body();
        String strReponse = body.string();
        AppLog.logDebugCompact(this, strReponse);

        Gson parser = new Gson();
        loginResponse = parser.fromJson(strReponse, ResLogin.class);
        // SUCCESS here covers only the status, so callers still check the login code before using
        // the token.
        if(loginResponse.getStatus().equals(ApiResult.ResultCode.SUCCESS.getValue())) {
            resultCode = ApiResult.ResultCode.SUCCESS;
            AppLog.logVerbose(this, "process success");
            return true;
        }
        else  if(loginResponse.getStatus().equals(ApiResult.ResultCode.ERROR_API.getValue())) {
            resultCode = ApiResult.ResultCode.ERROR_API;
            AppLog.logError(this, "API error");
            // API errors return false with ERROR_API, and the parsed reply is still passed to the
            // listener.
            return false;
        }
        // TODO 不明なステータスコード
        // TODO unknown StatusCode
        resultCode = ApiResult.ResultCode.ERROR_FATAL;
        AppLog.logError(this, "unknown Status Code:" + loginResponse.getStatus());
        return false;
    }

    /**
     * ログイン結果受け取り用のListenerを設定
     */
    public void setListener(LoginListener listener) {
        // Read in onPostExecute, so it has to be set before the task finishes; the callers here
        // set it before execute.
        this.listener = listener;
    }
}
