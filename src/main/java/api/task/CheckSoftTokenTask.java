/*
 * Posts the cached session data and API key to CheckSoftTokenEnable.do, parses the JSON reply into
 * a GetCheckSoftTokenEnable and maps its statusCode to an ApiResult.ResultCode. process() makes
 * the blocking network call and fills both result and the inherited resultCode. onPostExecute()
 * then hands the two to the listener given to setListener. If no listener is set by then, the
 * outcome is dropped.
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
import com.velviro.gadget.mypt.dto.ga.GetCheckSoftTokenEnable;

import net.ellazo.ApiUrls;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class CheckSoftTokenTask extends CancellableTask {

    private CheckSoftTokenListener listener;
    private GetCheckSoftTokenEnable result;

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            // The same parsed response is passed on ERROR_API and ERROR_FATAL too, so callers
            // should check resultCode before reading its fields.
            listener.onResult(resultCode, result);
        }


    }

    public interface CheckSoftTokenListener {
        void onResult(ApiResult.ResultCode resultCode, GetCheckSoftTokenEnable response);
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException {
        FormBody body = new FormBody.Builder()


                .add("mdata", DataCache.getNisSession().getData())
                .add("apiKey", ApiConstants.API_KEY)
                .build();

        Request request = HttpRequestBuilder.newRequestBuilder()
                .url(ApiUrls.getConfUrl("CheckSoftTokenEnable.do"))
                .post(body)
                .build();
        Response response = HttpClientHolder.getClient().newCall(request).execute();
        setHttpStatus(response.code());
        // The HTTP status is recorded before the body is read, so it is kept even if reading or
        // parsing fails afterwards.
        String responseBody = response.body().string();

        AppLog.logDebugCompact(this, responseBody);
        result = (new Gson()).fromJson(responseBody, GetCheckSoftTokenEnable.class);
        // Only the statusCode inside the JSON decides the outcome. An HTTP 200 whose JSON
        // statusCode equals ERROR_API's code still returns false with ERROR_API.
        if (result.getStatusCode() == ApiResult.ResultCode.SUCCESS.getCode()) {
            resultCode = ApiResult.ResultCode.SUCCESS;
            AppLog.logVerbose(this, "process success");


            return true;
        } else if (result.getStatusCode() == ApiResult.ResultCode.ERROR_API.getCode()) {
            resultCode = ApiResult.ResultCode.ERROR_API;
            AppLog.logError(this, "API error");
            return false;
        } else {
            // Any statusCode other than the SUCCESS and ERROR_API codes ends here, and the value
            // is logged so it can be identified.
            resultCode = ApiResult.ResultCode.ERROR_FATAL;
            AppLog.logError(this, "unknown Status Code:" + result.getStatusCode());
            return false;
        }
    }

    @Override
    protected boolean isCancelable() {
        // Returns true, so CancellableTask sees this request as cancellable.
        return true;
    }

    public void setListener(CheckSoftTokenListener listener) {
        this.listener = listener;
    }
}
