/*
 * Tells the NIS server to make one item the cover of one library and reports the outcome to the
 * task's listener. process posts the request synchronously, parses the JSON reply with Gson and
 * sets resultCode from its status. onPostExecute passes that code, the inner NIS code and the
 * response to the listener. When the API reports an invalid session, process runs a LoginTask,
 * blocks on a latch until its callback fires and saves the new token in DataCache.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ResLogin;
import com.velviro.gadget.mypt.dto.nis.ResUpdateCoverItem;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.model.ApiResult.ResultCode;
import app.model2.AuthSession;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateCoverItemTask extends ApiTask {
    /**
     * Null until process parses a reply; onPostExecute handles the null case.
     */
    private ResUpdateCoverItem result;
    private String libraryId;
    private String itemId;
    private LoginTask loginTask;

    /**
     * Return value of process; it stays false for plain API errors, an unknown status and a
     * successful re-login.
     */
    private boolean succeeded = false;

    public UpdateCoverItemTask(String libraryId, String itemId) {
        this.libraryId = libraryId;
        this.itemId = itemId;
    }

    /**
     * Sends {"UpdateCoverItem":{"libraryId":...,"itemId":...}} as the form field jsondata to the
     * common NIS URL.
     */
    private Request buildRequest() throws MalformedURLException {
        Map<String, Object> param = new HashMap<>();
        param.put("libraryId", libraryId);
        param.put("itemId", itemId);

        Map<String, Object> params = new HashMap<>();
        params.put("UpdateCoverItem", param);

        RequestBody requestBody = new FormBody.Builder()
                .add("jsondata", new JSONObject(params).toString())
                .build();

        return HttpRequestBuilder.newBuilder()
                .url(ServerUrls.getNisCommonUrl())
                .post(requestBody)
                .build();
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            // Null when there is no parsed reply or it has no UpdateCoverItem block.
            String nisCode = null;
            if (result != null && result.getUpdateCoverItem() != null) {
                nisCode = result.getUpdateCoverItem().getCode();
            }
            listener.onResult(resultCode, nisCode, result);
        }
    }

    @Override
    protected boolean isRetryable() {
        return true;
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException, InterruptedException {

        Request request = buildRequest();

        Response response = HttpClientHolder.getClient()
                .newCall(request)
                .execute();
        String jsonStr = readBody(response);
        AppLog.logDebugCompact(this, jsonStr);

        Gson jsonParser = new Gson();
        result = jsonParser.fromJson(jsonStr, ResUpdateCoverItem.class);

        // Unlike the comment update, success here writes nothing to DataCache.
        if (result.getStatus().equals(ResultCode.SUCCESS.getValue())) {
            resultCode = ResultCode.SUCCESS;
            AppLog.logVerbose(this, "process success");
            succeeded = true;
        } else if (result.getStatus().equals(ResultCode.ERROR_API.getValue())) {
            this.resultCode = ResultCode.ERROR_API;
            // ERROR_API is kept unless the login callback below replaces it.
            AppLog.logError(this, "API error");
            // セッショントークン無効の場合
            // ログインを実行する。
            if (result.getSystemError().getCode().equals("NSSYS00201")
                    || result.getSystemError().getCode().equals("NSSYS00101")) {
                // Count of one: the await below is released by the single countDown in the
                // callback.
                final CountDownLatch countDownLatch = new CountDownLatch(1);

                loginTask = new LoginTask();
                loginTask.setListener(new LoginTask.LoginListener() {
                    // The parameter resultCode hides the task field, so the task's code has to be
                    // set through UpdateCoverItemTask.this.
                    @Override
                    public void onLoginResult(ResultCode resultCode,
                                              ResLogin resultObj) {
                        // A successful login with NSSCS00001 only refreshes the token and leaves
                        // succeeded false; every other login outcome sets succeeded to true.
                        if (resultCode == ResultCode.SUCCESS) {
                            // ログインが成功した場合
                            if (resultObj.getLogin().getCode().equals("NSSCS00001")) {
                                // セッション情報を更新する
                                AuthSession authSession = new AuthSession();
                                // The stored session keeps the existing NIS session data and
                                // swaps in only the new token id.
                                authSession.setData(DataCache.getNisSession().getData());
                                // The existing session data is reused and only the token is
                                // replaced; this reads the current DataCache session, so one must
                                // exist.
                                authSession.setSessionToken(resultObj.getLogin().getTokenId());
                                DataCache.setNisSession(authSession);
                            } else {
                                // セッショントークン無効として扱う。
                                UpdateCoverItemTask.this.resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                succeeded = true;
                            }
                        } else {
                            // ログインが失敗した場合
                            succeeded = true;
                        }
                        // Reached on every branch; process would stay blocked without it.
                        countDownLatch.countDown();
                    }
                });
                loginTask.execute();
                // Blocks until the callback runs, so the session and flags are updated before
                // process returns.
                countDownLatch.await();
            }
        } else {
            // 予期しないエラー
            resultCode = ResultCode.ERROR_FATAL;
            AppLog.logError(this, "unknown Status Code:" + result.getStatus());
        }

        return succeeded;
    }
}
