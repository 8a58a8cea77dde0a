/*
 * Requests a new device UUID from GenerateDeviceUuid.do and delivers the parsed GetDeciceUuid with
 * a result code to a DeviceUuidCallback. Only the API key is sent, and nothing is read from
 * DataCache, so this task does not need a cached session. process() performs the blocking call and
 * sets result and resultCode, and onPostExecute() forwards them.
 */
package api.task;

import android.accounts.NetworkErrorException;

import app.task1.CancellableTask;
import app.model.ApiConstants;
import app.model.ApiResult;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;

import com.velviro.gadget.mypt.dto.ga.GetDeciceUuid;

import net.ellazo.ApiUrls;
import net.ellazo.DeviceUuidCallback;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceUuidTask extends CancellableTask {

    private DeviceUuidCallback listener;
    private GetDeciceUuid result;

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            // The callback receives the parsed response for every result code, including failures.
            listener.onResult(resultCode, result);
        }


    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException {
        FormBody body = new FormBody.Builder()
                .add("apiKey", ApiConstants.API_KEY)
                .build();

        Request request = HttpRequestBuilder.newRequestBuilder()
                .url(ApiUrls.getConfUrl("GenerateDeviceUuid.do"))
                .post(body)
                .build();

        Response response = HttpClientHolder.getClient().newCall(request).execute();
        setHttpStatus(response.code());
        String responseBody = response.body().string();

        // The raw body goes to logDebugCompact before parsing, so it is logged even if Gson cannot
        // map it.
        AppLog.logDebugCompact(this, "レスポンス"+responseBody);
        result = (new Gson()).fromJson(responseBody, GetDeciceUuid.class);
        // For example, a body whose statusCode equals SUCCESS.getCode() returns true. One equal to
        // ERROR_API.getCode() returns false with ERROR_API, and any other value returns false with
        // ERROR_FATAL.
        if (result.getStatusCode() == ApiResult.ResultCode.SUCCESS.getCode()) {
            resultCode = ApiResult.ResultCode.SUCCESS;
            AppLog.logVerbose(this, "process success");

            return true;
        } else if (result.getStatusCode() == ApiResult.ResultCode.ERROR_API.getCode()) {
            resultCode = ApiResult.ResultCode.ERROR_API;
            AppLog.logError(this, "API error");
            return false;
        } else {
            resultCode = ApiResult.ResultCode.ERROR_FATAL;
            AppLog.logError(this, "unknown Status Code:" + result.getStatusCode());
            return false;
        }
    }

    @Override
    protected boolean isCancelable() {
        // Reports the task as cancellable to CancellableTask.
        return true;
    }

    public void setListener(DeviceUuidCallback listener) {
        this.listener = listener;
    }
}
