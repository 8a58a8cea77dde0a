/*
 * Queries GetStorageCapacity.do with only the API key and passes the parsed GetStorageCapacity and
 * a result code to a StorageCapacityListener. No session data is read from DataCache, so this
 * request does not depend on a cached NIS session. process() makes the blocking call and
 * classifies the JSON statusCode. onPostExecute() forwards the outcome when a listener is set.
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

import com.velviro.gadget.mypt.dto.ga.GetStorageCapacity;

import net.ellazo.ApiUrls;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class StorageCapacityTask extends CancellableTask {

    private StorageCapacityListener listener;
    private GetStorageCapacity result;

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            // The response is forwarded for error codes as well, so listeners should check
            // resultCode first.
            listener.onResult(resultCode, result);
        }


    }

    public interface StorageCapacityListener {
        void onResult(ApiResult.ResultCode resultCode, GetStorageCapacity response);
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException {
        FormBody body = new FormBody.Builder()

                .add("apiKey", ApiConstants.API_KEY)
                .build();

        Request request = HttpRequestBuilder.newRequestBuilder()
                .url(ApiUrls.getConfUrl("GetStorageCapacity.do"))
                .post(body)
                .build();

        Response response = HttpClientHolder.getClient().newCall(request).execute();
        setHttpStatus(response.code());
        // string() reads the whole body into memory. The status was already recorded, so it is
        // kept if this or the parse fails.
        String responseBody = response.body().string();

        AppLog.logDebugCompact(this, responseBody);
        result = (new Gson()).fromJson(responseBody, GetStorageCapacity.class);
        // For example, a statusCode equal to SUCCESS.getCode() returns true. ERROR_API's code
        // returns false with ERROR_API, and any other value returns false with ERROR_FATAL.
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

    public void setListener(StorageCapacityListener listener) {
        this.listener = listener;
    }
}
