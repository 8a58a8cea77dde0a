/*
 * Changes the shot date of one or more items on the NIS server, keeps the local DataCache in step
 * on success and reports to the listener. The constructor joins the ids with commas, buildRequest
 * sends them and the date under UpdateShotDate, and process posts synchronously and parses the
 * reply with Gson. On success the response gets the date, plus the item id when exactly one item
 * was sent. An invalid session makes process run a LoginTask and wait on a latch; onPostExecute
 * then notifies any listener and calls cleanup.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ResLogin;
import com.velviro.gadget.mypt.dto.nis.ResUpdateShotDate;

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

public class UpdateShotDateTask extends ApiTask {
    private ResUpdateShotDate result;
    /**
     * Comma-joined ids, used for the request, the cache update and the single-item check in
     * process.
     */
    private String itemIdList;
    private long shotDate;
    private LoginTask loginTask;

    private boolean succeeded = false;

    /**
     * Puts a comma before every id but the first, e.g. [a, b] gives a,b.
     */
    public UpdateShotDateTask(List<String> itemIdList, long shotDate) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < itemIdList.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(itemIdList.get(i));
        }
        this.itemIdList = sb.toString();
        this.shotDate = shotDate;
    }

    private Request buildRequest() throws MalformedURLException {
        Map<String, String> param = new HashMap<>();
        param.put("itemIdList", itemIdList);
        // The long date is sent as its decimal text.
        param.put("shotDate", String.valueOf(shotDate));

        Map<String, Object> params = new HashMap<>();
        params.put("UpdateShotDate", param);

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
            // Null when nothing was parsed or there is no UpdateShotDate block.
            if (result != null && result.getUpdateShotDate() != null) {
                nisCode = result.getUpdateShotDate().getCode();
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
        result = jsonParser.fromJson(jsonStr, ResUpdateShotDate.class);

        if (result.getStatus().equals(ResultCode.SUCCESS.getValue())) {
            // 撮影日更新のNIS応答が処理正常(NSSCS00001)だった場合は
            // データキャッシュも更新する。
            if (result.getUpdateShotDate().getCode().equals("NSSCS00001")) {
                // The cache gets the same comma-joined string that was sent, not a list.
                DataCache.getCacheStore().updateItemShotDate(itemIdList, shotDate);
            }
            resultCode = ResultCode.SUCCESS;
            // Splitting undoes the join, e.g. a,b gives two elements and a gives one.
            String[] itemIdArr = this.itemIdList.split(",");
            if (itemIdArr.length == 1) {
                // Set only for exactly one id; with several ids the response carries no item id.
                result.setItemId(itemIdArr[0]);
            }
            // The date is always copied into the response on success, even when the inner code was
            // not NSSCS00001.
            result.setShotDate(shotDate);
            AppLog.logVerbose(this, "process success");
            succeeded = true;
        } else if (result.getStatus().equals(ResultCode.ERROR_API.getValue())) {
            this.resultCode = ResultCode.ERROR_API;
            // Kept as the final code unless the login callback below changes it.
            AppLog.logError(this, "API error");
            // セッショントークン無効の場合
            // ログインを実行する。
            if (result.getSystemError().getCode().equals("NSSYS00201")
                    || result.getSystemError().getCode().equals("NSSYS00101")) {
                // Count of one, matching the single countDown in the callback.
                final CountDownLatch countDownLatch = new CountDownLatch(1);

                loginTask = new LoginTask();
                loginTask.setListener(new LoginTask.LoginListener() {
                    @Override
                    public void onLoginResult(ResultCode resultCode, ResLogin resultObj) {
                        // A successful login with NSSCS00001 swaps in the new token and leaves
                        // succeeded false; any other login outcome sets succeeded to true.
                        if (resultCode == ResultCode.SUCCESS) {
                            // ログインが成功した場合
                            if (resultObj.getLogin().getCode().equals("NSSCS00001")) {
                                // セッション情報を更新する
                                AuthSession authSession = new AuthSession();
                                // The new session keeps the existing NIS session data and swaps
                                // in the new token id.
                                authSession.setData(DataCache.getNisSession().getData());
                                // The remaining session data is copied from the current DataCache
                                // session, which has to exist here.
                                authSession.setSessionToken(resultObj.getLogin().getTokenId());
                                DataCache.setNisSession(authSession);
                            } else {
                                // セッショントークン無効として扱う。
                                UpdateShotDateTask.this.resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                succeeded = true;
                            }
                        } else {
                            // ログインが失敗した場合
                            succeeded = true;
                        }
                        // Reached on every branch, which lets the await in process return.
                        countDownLatch.countDown();
                    }
                });
                loginTask.execute();
                // process waits here so that the callback's updates to the session and flags are
                // done before it returns.
                countDownLatch.await();
            }
        } else {
            // 予期しないエラー
            resultCode = ResultCode.ERROR_FATAL;
            AppLog.logError(this, "unknown Status Code:" + result.getStatus());
        }
        // The result is false after a successful re-login, for other API errors and for an unknown
        // status.
        return succeeded;
    }
}
