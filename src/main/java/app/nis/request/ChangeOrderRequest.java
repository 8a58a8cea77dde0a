/*
 * Sends one order-changing request and sorts its status into a result code for the callback.
 * buildRequest wraps the subclass's putParams values under the request name and posts them as a
 * form field. process() parses the answer into resultClass. On the two session error codes it logs
 * in again and waits for that login, so the retry loop of CancellableTask can send the request
 * once more. onPostExecute then passes resultCode, the block code from getBlock and the parsed
 * answer to the listener.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import com.google.gson.Gson;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.CommonResponse;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ResLogin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.model.ApiResult.ResultCode;
import app.model2.AuthSession;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Base of the order-changing JSON requests (ChangeLibraryOrder, ChangeItemOrder): sends
 * {"requestName":{params}} and reads the answer into the given Res* type.
 */
public abstract class ChangeOrderRequest<T extends NisAPIResponse> extends ApiTask {

    private final String requestName;
    private final Class<T> resultClass;
    /**
     * Set by process() and read later by onPostExecute; it stays null if process() threw before
     * parsing.
     */
    private T result;

    protected ChangeOrderRequest(String requestName, Class<T> resultClass) {
        this.requestName = requestName;
        this.resultClass = resultClass;
    }

    /** Puts the request's values into params; unset values are left out. */
    protected abstract void putParams(Map<String, String> params);

    /** The answer's own block, whose code goes to the callback. */
    protected abstract CommonResponse getBlock(T result);

    private Request buildRequest() throws MalformedURLException {
        Map<String, String> params = new HashMap<>();
        putParams(params);
        Map<String, Object> jsondata = new HashMap<>();
        jsondata.put(requestName, params);

        // The server reads the whole request from the single "jsondata" field, e.g.
        // {"ChangeItemOrder":{...}} as a JSON string.
        FormBody formBody = new FormBody.Builder()
                .add("jsondata", new JSONObject(jsondata).toString())
                .build();
        return HttpRequestBuilder.newBuilder()
                .url(ServerUrls.getNisCommonUrl())
                .post(formBody)
                .build();
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            String code = null;
            // apiCode is null when no answer was parsed or the answer lacks its own block.
            if (result != null && getBlock(result) != null) {
                code = getBlock(result).getCode();
            }
            listener.onResult(resultCode, code, result);
        }
        cleanup();
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException, InterruptedException {
        // Reset on each pass, because a retry reuses this object after a re-login.
        succeeded = false;
        Response response = HttpClientHolder.getClient().newCall(buildRequest()).execute();
        String json = readBody(response);
        AppLog.logDebugCompact(this, json);
        result = new Gson().fromJson(json, resultClass);

        if (result.getStatus().equals(ResultCode.SUCCESS.getValue())) {
            resultCode = ResultCode.SUCCESS;
            AppLog.logVerbose(this, "process success");
            succeeded = true;
        } else if (result.getStatus().equals(ResultCode.ERROR_API.getValue())) {
            resultCode = ResultCode.ERROR_API;
            AppLog.logError(this, "API error");
            // An invalid session logs in again; the base class then sends the request once more.
            if (result.getSystemError() != null
                    && (result.getSystemError().getCode().equals("NSSYS00201")
                    || result.getSystemError().getCode().equals("NSSYS00101"))) {
                // The login runs on another thread, so the latch holds this worker thread until
                // the login callback has set succeeded and resultCode.
                final CountDownLatch latch = new CountDownLatch(1);
                LoginTask loginTask = new LoginTask();
                loginTask.setListener(new LoginTask.LoginListener() {
                    @Override
                    public void onLoginResult(ResultCode code, ResLogin resLogin) {
                        if (code == ResultCode.SUCCESS) {
                            if (resLogin.getLogin().getCode().equals("NSSCS00001")) {
                                AuthSession authSession = new AuthSession();
                                authSession.setData(DataCache.getNisSession().getData());
                                authSession.setSessionToken(resLogin.getLogin().getTokenId());
                                // succeeded stays false and the stored token changes, which makes
                                // runProcess send the request once more.
                                DataCache.setNisSession(authSession);
                            } else {
                                // The login answered without its success code, so no retry
                                // follows: succeeded=true ends the loop with this code.
                                resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                succeeded = true;
                            }
                        } else {
                            // A failed login also ends the loop; resultCode stays ERROR_API.
                            succeeded = true;
                        }
                        latch.countDown();
                    }
                });
                loginTask.execute();
                latch.await();
            }
        } else {
            // succeeded stays false but the session token is unchanged, so runProcess does not
            // retry.
            resultCode = ResultCode.ERROR_FATAL;
            AppLog.logError(this, "unknown Status Code:" + result.getStatus());
        }
        // false with a renewed token means send again; false otherwise ends with the result code
        // set above.
        return succeeded;
    }
}
