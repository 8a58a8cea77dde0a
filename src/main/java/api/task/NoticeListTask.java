/*
 * Fetches the notice list for one language from GetNoticeList.do and delivers it to a
 * NoticeListener. Tasks are held in one static queue that enqueue, runNext and cancelAll all pass
 * to CancellableTask. process() sends the request, parses the reply, decodes the titles of the
 * notices in place and sets resultCode. onPostExecute() then notifies the listener and calls
 * runNext() to move the queue on.
 */
package api.task;

import android.accounts.NetworkErrorException;

import app.task1.CancellableTask;
import app.model.ApiConstants;
import app.model.ApiResult;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HtmlEntities;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.ga.GetNoticeList;
import com.velviro.gadget.mypt.dto.ga.Notice;

import net.ellazo.ApiUrls;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class NoticeListTask extends CancellableTask {
    /**
     * Static, so every NoticeListTask enqueued anywhere shares this one ArrayDeque, and cancelAll
     * affects all of them together.
     */
    private static Queue<CancellableTask> pending = new ArrayDeque<>();
    /**
     * Per instance, so each queued task sends the language it was created with.
     */
    private final String language;

    private NoticeListener listener;
    private GetNoticeList result;

    public NoticeListTask(String language) {
        // Stores a per-instance value.
        this.language = language;
    }

    public static void enqueue(NoticeListTask task) {
        CancellableTask.enqueue(pending, task);
    }

    public static void runNext() {
        CancellableTask.runNext(pending);
    }

    public static void cancelAll() {
        CancellableTask.cancelAll(pending);
    }

    @Override
    protected void onPostExecute() {
        if (listener != null) {
            listener.onResult(resultCode, result);
        }

        // This sits outside the listener check, so the queue is advanced on every outcome,
        // including a missing listener or a failed status.
        runNext();
    }

    public interface NoticeListener {
        void onResult(ApiResult.ResultCode resultCode, GetNoticeList response);
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException {
        // hideFlag and device are fixed at "0". language is the constructor value, so two queued
        // tasks created with different languages send different values.
        FormBody body = new FormBody.Builder()
                .add("mdata", DataCache.getNisSession().getData())
                .add("apiKey", ApiConstants.API_KEY)
                .add("hideFlag", "0")
                .add("device", "0")
                .add("language", language)
                .build();
        Request request = HttpRequestBuilder.newRequestBuilder()
                .url(ApiUrls.getConfUrl("GetNoticeList.do"))
                .post(body)
                .build();

        Response response = HttpClientHolder.getClient().newCall(request).execute();
        setHttpStatus(response.code());
        String responseBody = response.body().string();

        AppLog.logDebugCompact(this, responseBody);
        result = (new Gson()).fromJson(responseBody, GetNoticeList.class);

        // For example, a statusCode equal to SUCCESS.getCode() leads to title decoding and true.
        // ERROR_API's code gives false with ERROR_API, and any other value gives ERROR_FATAL.
        if (result.getStatusCode() == ApiResult.ResultCode.SUCCESS.getCode()) {
            resultCode = ApiResult.ResultCode.SUCCESS;

            // Each title in the three notice lists is replaced in place by the output of
            // unescapeNumericEntities, so the listener sees decoded text. All three lists must be
            // non-null for these loops to run.
            for (Notice notice : result.getMentionNotice()) {
                notice.setTitle(HtmlEntities.unescapeNumericEntities(notice.getTitle()));
            }
            for (Notice notice : result.getSiteNotice()) {
                notice.setTitle(HtmlEntities.unescapeNumericEntities(notice.getTitle()));
            }
            for (Notice notice : result.getActivityNotice()) {
                notice.setTitle(HtmlEntities.unescapeNumericEntities(notice.getTitle()));
            }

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

    public void setListener(NoticeListener listener) {
        this.listener = listener;
    }
}
