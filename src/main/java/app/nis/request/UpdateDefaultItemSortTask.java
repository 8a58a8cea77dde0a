/*
 * Saves the default sort field and order for an album, or for all items, on the NIS server, and
 * reports the result to the listener. The constructor turns the enums into their string values,
 * buildRequest nests them in the jsondata form field, and process posts the request synchronously
 * and parses the reply with Gson. An invalid session makes process run a LoginTask and wait for it
 * on a latch before returning. onPostExecute notifies the listener if there is one and calls
 * cleanup either way.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ResLogin;
import com.velviro.gadget.mypt.dto.nis.ResUpdateDefaultItemSort;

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

public class UpdateDefaultItemSortTask extends ApiTask {
    /**
     * Parsed reply; null until process reaches the Gson call.
     */
    private ResUpdateDefaultItemSort result;
    private String albumId;
    private String sortBy;
    private String sortOrder;
    private boolean allItemsFlag;
    private LoginTask loginTask;

    /**
     * Becomes the return value of process; false for plain API errors, an unknown status and after
     * a successful re-login.
     */
    private boolean succeeded = false;

    /**
     * The enums are stored as their getValue strings, so a null sortBy or sortOrder throws
     * NullPointerException here rather than later.
     */
    public UpdateDefaultItemSortTask(String albumId, SortBy sortBy, SortOrder sortOrder,
                                     boolean allItemsFlag) {
        this.albumId = albumId;
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.allItemsFlag = allItemsFlag;
    }

    private Request buildRequest() throws MalformedURLException {
        Map<String, String> param = new HashMap<>();
        // albumId is left out of the request when null; the other three keys are always sent.
        if (albumId != null) param.put("albumId", albumId);
        param.put("sortBy", sortBy);
        param.put("sortOrder", sortOrder);
        // The flag goes out as the text true or false under the key allItemsFlg.
        param.put("allItemsFlg", String.valueOf(allItemsFlag));

        Map<String, Object> params = new HashMap<>();
        params.put("UpdateDefaultItemSort", param);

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
            // nisCode stays null when nothing was parsed or the reply has no UpdateDefaultItemSort
            // block.
            if (result != null && result.getUpdateDefaultItemSort() != null) {
                nisCode = result.getUpdateDefaultItemSort().getCode();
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
        result = jsonParser.fromJson(jsonStr, ResUpdateDefaultItemSort.class);

        // Success writes nothing to DataCache; the listener gets the parsed response instead.
        if (result.getStatus().equals(ResultCode.SUCCESS.getValue())) {
            succeeded = true;
            resultCode = ResultCode.SUCCESS;
            AppLog.logVerbose(this, "process success");
        } else if (result.getStatus().equals(ResultCode.ERROR_API.getValue())) {
            // This code stays unless the login callback replaces it.
            resultCode = ResultCode.ERROR_API;
            AppLog.logError(this, "API error");
            // セッショントークン無効の場合
            // ログインを実行する。
            if (result.getSystemError().getCode().equals("NSSYS00201")
                    || result.getSystemError().getCode().equals("NSSYS00101")) {
                // A single count, released by the one countDown in the login callback.
                final CountDownLatch countDownLatch = new CountDownLatch(1);

                loginTask = new LoginTask();
                loginTask.setListener(new LoginTask.LoginListener() {
                    // Here resultCode is the login outcome and hides the task field, which is why
                    // the branch below writes UpdateDefaultItemSortTask.this.resultCode.
                    @Override
                    public void onLoginResult(ResultCode resultCode, ResLogin resultObj) {
                        // Outcomes: SUCCESS with NSSCS00001 refreshes the token and leaves
                        // succeeded false; SUCCESS with another code sets
                        // ERROR_NIS_API_INV_SESSION_TOKEN and true; a failed login keeps ERROR_API
                        // and sets true.
                        if (resultCode == ResultCode.SUCCESS) {
                            // ログインが成功した場合
                            if (resultObj.getLogin().getCode().equals("NSSCS00001")) {
                                // セッション情報を更新する
                                AuthSession authSession = new AuthSession();
                                // The new session copies the current NIS session data and
                                // replaces only the token.
                                authSession.setData(DataCache.getNisSession().getData());
                                // Only the token is replaced; the rest is copied from the current
                                // DataCache session, which must be present.
                                authSession.setSessionToken(resultObj.getLogin().getTokenId());
                                DataCache.setNisSession(authSession);
                            } else {
                                // セッショントークン無効として扱う。
                                UpdateDefaultItemSortTask.this.resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                succeeded = true;
                            }
                        } else {
                            // ログインが失敗した場合
                            succeeded = true;
                        }
                        // Every branch counts down, so the await in process is released whichever
                        // way the login ends.
                        countDownLatch.countDown();
                    }
                });
                loginTask.execute();
                // The flags set in the callback are in place by the time succeeded is returned.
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
