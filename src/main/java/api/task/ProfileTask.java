/*
 * Posts the cached session data and API key to GetProfile.do, parses the reply into a GetProfile
 * and classifies its statusCode. process() runs the blocking request and stores both the parsed
 * object and the result code. onPostExecute() passes them to the ProfileListener, if one was set.
 * The profile is not written back to DataCache here, so the listener decides what to keep.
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

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.ga.GetProfile;

import net.ellazo.ApiUrls;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class ProfileTask extends CancellableTask {
    private ProfileListener listener;
    private GetProfile result;

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            // The response is passed even with an error code, so listeners should check resultCode
            // before using it.
            listener.onResult(resultCode, result);
        }

    }

    public interface ProfileListener {
        void onResult(ApiResult.ResultCode resultCode, GetProfile response);
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException {
        // mdata comes from DataCache when the request is built, so the NIS session must already
        // be cached.
        FormBody body = new FormBody.Builder()

                .add("mdata", DataCache.getNisSession().getData())
                .add("apiKey", ApiConstants.API_KEY)
                .build();
        Request request = HttpRequestBuilder.newRequestBuilder()
                .url(ApiUrls.getConfUrl("GetProfile.do"))
                .post(body)
                .build();

        Response response = HttpClientHolder.getClient().newCall(request).execute();
        // The status is stored before the body is read, so it is kept even if string() or Gson
        // fails afterwards.
        setHttpStatus(response.code());
        String responseBody = response.body().string();

        AppLog.logDebugCompact(this, "レスポンス"+responseBody);
        result = (new Gson()).fromJson(responseBody, GetProfile.class);



        // For example, a statusCode equal to SUCCESS.getCode() returns true. ERROR_API's code
        // returns false with ERROR_API, and anything else returns false with ERROR_FATAL.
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

    public void setListener(ProfileListener listener) {
        this.listener = listener;
    }
}
