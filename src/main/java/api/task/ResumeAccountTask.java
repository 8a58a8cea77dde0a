/*
 * Calls ResumeUserAccount.do with the cached session data and API key and reports only a result
 * code to a ResumeAccountListener. The parsed GetResumeUserAccount is kept in a field but never
 * passed on. On success, process() also updates the cached member info in DataCache before it
 * returns true.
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
import com.velviro.gadget.mypt.dto.ga.GetMemberInfo;
import com.velviro.gadget.mypt.dto.ga.GetResumeUserAccount;

import net.ellazo.ApiUrls;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class ResumeAccountTask extends CancellableTask {

    private ResumeAccountListener listener;
    private GetResumeUserAccount result;

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            // Only the code is delivered, so this interface gives callers no access to the fields
            // of the response.
            listener.onResult(resultCode);
        }

    }

    public interface ResumeAccountListener {
        void onResult(ApiResult.ResultCode resultCode);
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException {
        // Requires DataCache to hold a NIS session, because mdata is read when the body is
        // built.
        FormBody body = new FormBody.Builder()

                .add("mdata", DataCache.getNisSession().getData())
                .add("apiKey", ApiConstants.API_KEY)
                .build();
        Request request = HttpRequestBuilder.newRequestBuilder()
                .url(ApiUrls.getConfUrl("ResumeUserAccount.do"))
                .post(body)
                .build();

        Response response = HttpClientHolder.getClient().newCall(request).execute();
        setHttpStatus(response.code());
        String responseBody = response.body().string();

        AppLog.logDebugCompact(this, responseBody);
        result = (new Gson()).fromJson(responseBody, GetResumeUserAccount.class);
        // On ERROR_API or ERROR_FATAL the member info cache is left unchanged.
        if (result.getStatusCode() == ApiResult.ResultCode.SUCCESS.getCode()) {
            resultCode = ApiResult.ResultCode.SUCCESS;
            AppLog.logVerbose(this, "process success");


            // Memberinfoのキャッシュ中のitemDelFlgを0に
            GetMemberInfo memberinfo = DataCache.getMemberInfo();
            // DataCache.getMemberInfo() must return an object here, because the flag is set
            // without a null check.
            memberinfo.setItemDelFlg("0");
            // The changed object is written back, so later reads of the cache get the updated
            // flag.
            DataCache.setMemberInfo(memberinfo);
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

    public void setListener(ResumeAccountListener listener) {
        this.listener = listener;
    }
}
