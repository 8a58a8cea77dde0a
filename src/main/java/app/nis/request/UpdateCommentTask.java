/*
 * Sends a comment change for one item to the NIS common endpoint and turns the reply into a result
 * code for the task's listener. process builds the form request, makes the HTTP call
 * synchronously, parses the JSON with Gson and branches on the top-level status. onPostExecute
 * then passes resultCode, the inner NIS code and the parsed response to the listener. When the API
 * reports an invalid session, process runs a LoginTask, waits on a latch for its callback and
 * stores the new token in DataCache before returning.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ResLogin;
import com.velviro.gadget.mypt.dto.nis.ResUpdateComment;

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

public class UpdateCommentTask extends ApiTask {
    /**
     * Set by process from the parsed reply; it is still null if process stopped before parsing,
     * which onPostExecute checks for.
     */
    private ResUpdateComment result;
    private String itemId;
    private String comment;
    private LoginTask loginTask;

    /**
     * Becomes the return value of process: true on success and on the login outcomes that end the
     * attempt, false on other API errors, on an unknown status and after a successful re-login.
     */
    private boolean succeeded = false;

    public UpdateCommentTask(String itemId, String comment) {
        this.itemId = itemId;
        this.comment = comment;
    }

    /**
     * Nests both values under the key UpdateComment and sends the JSON as the single form field
     * jsondata, e.g. itemId i1 and comment hi give
     * {"UpdateComment":{"itemId":"i1","comment":"hi"}} (key order may vary).
     */
    private Request buildRequest() throws MalformedURLException {
        Map<String, Object> param = new HashMap<>();
        param.put("itemId", itemId);
        param.put("comment", comment);

        Map<String, Object> params = new HashMap<>();
        params.put("UpdateComment", param);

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
            // nisCode stays null when no reply was parsed or the reply has no UpdateComment block,
            // so listeners must accept a null code.
            String nisCode = null;
            if (result != null && result.getUpdateComment() != null) {
                nisCode = result.getUpdateComment().getCode();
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

        // execute blocks the current thread until the server answers.
        Response response = HttpClientHolder.getClient()
                .newCall(request)
                .execute();
        String jsonStr = readBody(response);
        AppLog.logDebugCompact(this, jsonStr);

        Gson jsonParser = new Gson();
        result = jsonParser.fromJson(jsonStr, ResUpdateComment.class);

        // The status string is compared with the values of the ResultCode constants; any other
        // status falls through to ERROR_FATAL.
        if (result.getStatus().equals(ResultCode.SUCCESS.getValue())) {
            // コメント更新のNIS応答コードが
            // 処理正常(NSSCS00001)だった場合は
            // データキャッシュも更新する。
            if (result.getUpdateComment().getCode().equals("NSSCS00001")) {
                DataCache.getCacheStore().updateItemComment(itemId, comment);
            }
            resultCode = ResultCode.SUCCESS;
            // The item id is copied into the response so the listener can tell which item was
            // changed.
            result.setItemId(itemId);
            AppLog.logVerbose(this, "process success");
            // True even when the inner code was not NSSCS00001 and the cache was left as it was;
            // the listener sees that code as nisCode.
            succeeded = true;
        } else if (result.getStatus().equals(ResultCode.ERROR_API.getValue())) {
            resultCode = ResultCode.ERROR_API;
            AppLog.logError(this, "API error");
            // セッショントークン無効の場合
            // ログインを実行する。
            if (result.getSystemError().getCode().equals("NSSYS00201") || result.getSystemError().getCode().equals("NSSYS00101")) {
                // A single count, so the await below returns after exactly one countDown from the
                // login callback.
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // ログイン実行
                loginTask = new LoginTask();
                loginTask.setListener(new LoginTask.LoginListener() {
                            // Here the parameter result is the login outcome and hides the task's
                            // result field; resultCode and succeeded still refer to the task.
                            @Override
                            public void onLoginResult(ResultCode result, ResLogin nisResult) {
                                // Login SUCCESS with NSSCS00001 refreshes the token and leaves
                                // succeeded false; SUCCESS with any other code sets
                                // ERROR_NIS_API_INV_SESSION_TOKEN and true; any other login result
                                // keeps ERROR_API and sets true.
                                if (result == ResultCode.SUCCESS) {
                                    // ログインが成功した場合
                                    if (nisResult.getLogin().getCode().equals("NSSCS00001")) {
                                        // セッション情報を更新する
                                        AuthSession authSession = new AuthSession();
                                        // The new session keeps the current NIS session data and
                                        // replaces only the session token.
                                        authSession.setData(DataCache.getNisSession().getData());
                                        // Only the token changes; the other session data is copied
                                        // from the current DataCache session, so a session has to
                                        // be present at this point.
                                        authSession.setSessionToken(nisResult.getLogin().getTokenId());
                                        DataCache.setNisSession(authSession);
                                    } else {
                                        // セッショントークン無効として扱う。
                                        resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                        succeeded = true;
                                    }
                                } else {
                                    // ログインが失敗した場合
                                    succeeded = true;
                                }
                                // Every branch reaches this countDown, which releases the await in
                                // process.
                                countDownLatch.countDown();
                            }
                        }
                );
                loginTask.execute();
                // process waits here until the callback has run, so the flags it sets are in place
                // before succeeded is returned.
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
