/*
 * Sends the current session data and API key to RefreshMdata.do and returns the parsed
 * GetRefreshMdata with a result code to a RefreshMdataListener. process() prints the request,
 * performs the blocking call, records the HTTP status and maps the JSON statusCode to SUCCESS,
 * ERROR_API or ERROR_FATAL. The reply is only handed to the listener and is not stored in
 * DataCache here.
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
import com.velviro.gadget.mypt.dto.ga.GetRefreshMdata;

import net.ellazo.ApiUrls;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class RefreshMdataTask extends CancellableTask {

    private RefreshMdataListener listener;
    private GetRefreshMdata result;

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            // The listener gets the parsed response for every result code, so it should check
            // resultCode before using any data from it.
            listener.onResult(resultCode, result);
        }


    }

    public interface RefreshMdataListener {
        void onResult(ApiResult.ResultCode resultCode, GetRefreshMdata response);
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException {
        // mdata is read from DataCache when the body is built, so the NIS session must already be
        // cached before process() runs.
        FormBody body = new FormBody.Builder()

                .add("mdata", DataCache.getNisSession().getData())
                .add("apiKey", ApiConstants.API_KEY)
                .build();
        Request request = HttpRequestBuilder.newRequestBuilder()
                .url(ApiUrls.getConfUrl("RefreshMdata.do"))
                .post(body)
                .build();

        System.out.println("リクエスト送信"+request);

        Response response = HttpClientHolder.getClient().newCall(request).execute();
        setHttpStatus(response.code());
        String responseBody = response.body().string();

        AppLog.logDebugCompact(this, "レスポンス"+responseBody);
        result = (new Gson()).fromJson(responseBody, GetRefreshMdata.class);
        // Success depends only on the JSON statusCode. An HTTP 200 carrying ERROR_API's code still
        // returns false with ERROR_API.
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

    public void setListener(RefreshMdataListener listener) {
        this.listener = listener;
    }
}
