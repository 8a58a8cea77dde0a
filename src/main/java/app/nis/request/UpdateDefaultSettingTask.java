/*
 * Stores one default setting, a key and a value, on the NIS server and reports the result to the
 * listener. The single constructor fixes the key to librarySort and keeps a sort order, and
 * buildRequest derives the value from the key before posting it in the jsondata form field.
 * process sends the request synchronously, parses the reply with Gson and, on an invalid session,
 * runs a LoginTask and waits for it on a latch. onPostExecute notifies any listener and then calls
 * cleanup.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ResLogin;
import com.velviro.gadget.mypt.dto.nis.ResUpdateDefaultSetting;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.model.ApiResult.ResultCode;
import app.model.SortBy;
import app.model.SortOrder;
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

public class UpdateDefaultSettingTask extends ApiTask {
    private ResUpdateDefaultSetting result;
    private String albumId;
    private SortOrder sortOrder;
    private SortBy sortField;
    /**
     * Chooses the value format in buildRequest; only librarySort is set by the constructor here.
     */
    private String key;
    private LoginTask loginTask;

    private boolean succeeded = false;

    /**
     * sortField and albumId are not set here and stay null.
     */
    public UpdateDefaultSettingTask(SortOrder sortOrder) {
        this.key = "librarySort";
        this.sortOrder = sortOrder;
    }

    private Request buildRequest() throws MalformedURLException {
        Map<String, String> param = new HashMap<>();
        param.put("key", key);

        String value = null;
        // With a key that matches no case, value stays null and is still put into the map.
        switch (key) {
            case "librarySort":
                // For librarySort the value is just the order string.
                value = sortOrder.getValue();
                break;
            case "allItemSort":
                // Joins field and order with a comma, e.g. field value F and order value O give
                // F,O.
                value = new StringBuilder()
                        .append(sortField.getValue())
                        .append(",").append(sortOrder.getValue())
                        .toString();
                break;
            case "albumItemSort":
                // Prefixes the album id, e.g. album a1, field F and order O give a1,F,O.
                value = new StringBuilder()
                        .append(albumId)
                        .append(",").append(sortField.getValue())
                        .append(",").append(sortOrder.getValue())
                        .toString();
                break;
        }

        param.put("value", value);

        // albumId is sent as its own key only when set; with this constructor it is left out.
        if (albumId != null) param.put("albumId", albumId);

        Map<String, Object> params = new HashMap<>();
        params.put("UpdateDefaultSetting", param);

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
            String nisCode = null;
            // nisCode stays null when there is no parsed reply or it has no UpdateDefaultSetting
            // block.
            if (result != null && result.getUpdateDefaultSetting() != null) {
                nisCode = result.getUpdateDefaultSetting().getCode();
            }
            listener.onResult(resultCode, nisCode, result);
        }
        // cleanup runs after the listener, and also when no listener is set.
        cleanup();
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
        result = jsonParser.fromJson(jsonStr, ResUpdateDefaultSetting.class);

        // Success only sets the code and flag; DataCache is not changed.
        if (result.getStatus().equals(ResultCode.SUCCESS.getValue())) {
            resultCode = ResultCode.SUCCESS;
            succeeded = true;
            AppLog.logVerbose(this, "process success");
        } else if (result.getStatus().equals(ResultCode.ERROR_API.getValue())) {
            // Kept as the final code unless the login callback replaces it.
            resultCode = ResultCode.ERROR_API;
            AppLog.logError(this, "API error");
            // セッショントークン無効の場合
            // ログインを実行する。
            if (result.getSystemError().getCode().equals("NSSYS00201")
                    || result.getSystemError().getCode().equals("NSSYS00101")) {
                // The count of one matches the single countDown in the callback.
                final CountDownLatch countDownLatch = new CountDownLatch(1);

                loginTask = new LoginTask();
                loginTask.setListener(new LoginTask.LoginListener() {
                    @Override
                    public void onLoginResult(ResultCode resultCode, ResLogin resultObj) {
                        // A successful login with NSSCS00001 only swaps the token and leaves
                        // succeeded false; any other login outcome sets succeeded to true.
                        if (resultCode == ResultCode.SUCCESS) {
                            // ログインが成功した場合
                            if (resultObj.getLogin().getCode().equals("NSSCS00001")) {
                                // セッション情報を更新する
                                AuthSession authSession = new AuthSession();
                                // The new session keeps the existing NIS session data and swaps
                                // in the new token id.
                                authSession.setData(DataCache.getNisSession().getData());
                                // The rest of the session data is copied from the current
                                // DataCache session, which must exist.
                                authSession.setSessionToken(resultObj.getLogin().getTokenId());
                                DataCache.setNisSession(authSession);
                            } else {
                                // セッショントークン無効として扱う。
                                UpdateDefaultSettingTask.this.resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                succeeded = true;
                            }
                        } else {
                            // ログインが失敗した場合
                            succeeded = true;
                        }
                        // Reached on every branch; without it process would never get past await.
                        countDownLatch.countDown();
                    }
                });
                loginTask.execute();
                // Holds this thread until the callback has updated the session and flags.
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
