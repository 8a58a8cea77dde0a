/*
 * Sets a rotation value for one or more items on the NIS server and reports the result to the
 * listener. Both constructors reduce their input to a comma-separated id string and a decimal
 * rotation string, which buildRequest nests in the jsondata form field. process posts
 * synchronously, parses the reply with Gson and, when the session is invalid, runs a LoginTask and
 * waits for it on a latch. onPostExecute notifies any listener and always calls cleanup.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ResLogin;
import com.velviro.gadget.mypt.dto.nis.ResUpdateRotation;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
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

public class UpdateRotationTask extends ApiTask {
    private ResUpdateRotation result;
    /**
     * Comma-separated ids exactly as sent; this constructor takes the caller's string unchanged.
     */
    private String itemIdList;
    /**
     * Rotation kept as text, e.g. 90 becomes "90".
     */
    private String rotate;
    private LoginTask loginTask;

    private boolean succeeded = false;

    public UpdateRotationTask(String itemIdList, int rotate) {
        this.itemIdList = itemIdList;
        this.rotate = String.valueOf(rotate);
    }

    /**
     * Joins the ids without a trailing comma, e.g. [a, b, c] gives a,b,c and [a] gives a; an empty
     * list gives an empty string.
     */
    public UpdateRotationTask(List<String> itemIdList, int rotate) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < itemIdList.size(); i++) {
            sb.append(itemIdList.get(i));
            if (i != itemIdList.size() - 1) sb.append(",");
        }
        this.itemIdList = sb.toString();
        this.rotate = String.valueOf(rotate);
    }

    private Request buildRequest() throws MalformedURLException {
        Map<String, String> param = new HashMap<>();
        // Both values go out as strings under UpdateRotation in the jsondata field.
        param.put("itemIdList", itemIdList);
        param.put("rotate", rotate);

        Map<String, Object> params = new HashMap<>();
        params.put("UpdateRotation", param);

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
            // Null when no reply was parsed or it lacks an UpdateRotation block.
            if (result != null && result.getUpdateRotation() != null) {
                nisCode = result.getUpdateRotation().getCode();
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
        result = jsonParser.fromJson(jsonStr, ResUpdateRotation.class);

        // DataCache is not updated on success; only the code and flag are set.
        if (result.getStatus().equals(ResultCode.SUCCESS.getValue())) {
            resultCode = ResultCode.SUCCESS;
            AppLog.logVerbose(this, "process success");
            succeeded = true;
        } else if (result.getStatus().equals(ResultCode.ERROR_API.getValue())) {
            // Stays the final code unless the login callback below changes it.
            this.resultCode = ResultCode.ERROR_API;
            AppLog.logError(this, "API error");
            // セッショントークン無効の場合
            // ログインを実行する。
            if (result.getSystemError().getCode().equals("NSSYS00201")
                    || result.getSystemError().getCode().equals("NSSYS00101")) {
                // One count, released by the single countDown in the callback.
                final CountDownLatch countDownLatch = new CountDownLatch(1);

                loginTask = new LoginTask();
                loginTask.setListener(new LoginTask.LoginListener() {
                    @Override
                    public void onLoginResult(ResultCode resultCode, ResLogin resultObj) {
                        // A successful login with NSSCS00001 refreshes the token and leaves
                        // succeeded false; every other login outcome sets succeeded to true.
                        if (resultCode == ResultCode.SUCCESS) {
                            // ログインが成功した場合
                            if (resultObj.getLogin().getCode().equals("NSSCS00001")) {
                                // セッション情報を更新する
                                AuthSession authSession = new AuthSession();
                                // The new session copies the current NIS session data and
                                // replaces only the token.
                                authSession.setData(DataCache.getNisSession().getData());
                                // Only the token is new; the other data comes from the current
                                // DataCache session, which must be present.
                                authSession.setSessionToken(resultObj.getLogin().getTokenId());
                                DataCache.setNisSession(authSession);
                            } else {
                                // セッショントークン無効として扱う。
                                UpdateRotationTask.this.resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                succeeded = true;
                            }
                        } else {
                            // ログインが失敗した場合
                            succeeded = true;
                        }
                        // Every branch counts down, so process always gets past the await once the
                        // callback runs.
                        countDownLatch.countDown();
                    }
                });
                loginTask.execute();
                // The session and flags are settled by the time process returns succeeded.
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
