/*
 * Sends a notice status change to the server as one queued background task. A constructor picks
 * either a new-flag update, or a read update with an optional delete flag. process posts the
 * joined notice IDs as a form to UpdateNoticeStatus.do and maps the reply's status code to a
 * result code. onPostExecute hands that result to the optional callback, then calls drainQueue so
 * the next pending task in the shared static queue can run.
 */
package api.task;

import android.accounts.NetworkErrorException;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.ga.CommonResponse;
import com.velviro.gadget.mypt.dto.ga.Notice;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import app.task1.CancellableTask;
import app.model.ApiConstants;
import app.model.ApiResult;
import app.model.NewStatus;
import app.model.ReadStatus;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import net.ellazo.ApiUrls;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class NoticeStatusUpdater extends CancellableTask {
	/**
	 * Shared by every instance; enqueue, drainQueue and clearQueue all work on this one queue.
	 */
	private static Queue<CancellableTask> pendingTasks = new ArrayDeque<>();

	public interface ResultCallback {
		void onResult(final ApiResult.ResultCode result);
	}

	private List<Notice> notices;
	private NewStatus newStatus;
	private ReadStatus readStatus;
	private String deleteFlag;
	private String language;
	private ResultCallback callback;

	// コンストラクタ(新着状態更新を生成)
	public NoticeStatusUpdater(List<Notice> notices, NewStatus newStatus, String language) {
		this.notices = notices;
		this.newStatus = newStatus;
		this.language = language;
	}

	// コンストラクタ(既読状態更新を生成)
	public NoticeStatusUpdater(List<Notice> notices, ReadStatus readStatus, String deleteFlag, String language) {
		this.notices = notices;
		this.readStatus = readStatus;
		this.language = language;
		this.deleteFlag = deleteFlag;
	}

	/**
	 * Taskをキューに追加する
	 * 
	 * @param newTask 登録するTask
	 */
	public static void enqueue(NoticeStatusUpdater newTask) {
		enqueue(pendingTasks, newTask);
	}

	/**
	 * 処理していないTaskがあれば、実行
	 */
	public static void drainQueue() {
		runNext(pendingTasks);
	}
	
	/**
	 * 処理していないTaskがあれば、クリア
	 */
	public static void clearQueue() {
		clear(pendingTasks);
	}
	

	@Override
	protected boolean isSequential() {
		return true;
	}

	@Override
	protected boolean process() throws NetworkErrorException, IOException {
		// 通知IDを"_"区切りで連結
		StringBuilder builder = new StringBuilder();
		// Example: notices with IDs 12 and 34 give "12_34"; an empty list sends an empty noticeId.
		for(Notice n : notices) {
			if (builder.length() > 0) {
				builder.append("_");
			}
			builder.append(n.getNoticeId());
		}
		
		FormBody.Builder bodyBuilder = new FormBody.Builder()
				.add("mdata", DataCache.getNisSession().getData())
				.add("apiKey", ApiConstants.API_KEY)
				.add("noticeId", builder.toString());

		// Each constructor sets only one of newStatus and readStatus, so only that field is
		// posted; deleteFlag is skipped when null, while language is always added.
		if(newStatus != null) bodyBuilder.add("newStatus", String.valueOf(newStatus.getValue()));
		if(readStatus != null) bodyBuilder.add("readStatus", String.valueOf(readStatus.getValue()));
		if(deleteFlag != null) bodyBuilder.add("deleteFlag", deleteFlag);
		bodyBuilder.add("language", language);
		FormBody body = bodyBuilder.build();

		Request request = HttpRequestBuilder.newBuilder()
				.url(ApiUrls.getConfUrl("UpdateNoticeStatus.do"))
				.post(body)
				.build();

		Response httpResponse = HttpClientHolder.getClient().newCall(request).execute();
		String responseBody;
		// The finally closes the response even when checkHttpCode throws, and the body string is
		// read before the close because an OkHttp body cannot be read after the response is
		// closed.
		try {
			checkHttpCode(httpResponse.code());

			responseBody = httpResponse.body().string();
		} finally {
			httpResponse.close();
		}
		AppLog.logDebugCompact(this, responseBody);
		CommonResponse commonResponse = new Gson().fromJson(responseBody, CommonResponse.class);
		// A code matching SUCCESS returns true; a code matching ERROR_API, or any other code, sets
		// ERROR_API or ERROR_FATAL and returns false.
		if (commonResponse.getStatusCode() == ApiResult.ResultCode.SUCCESS.getCode()) {
			resultCode = ApiResult.ResultCode.SUCCESS;
			AppLog.logVerbose(this, "process success");
			return true;
		} else if (commonResponse.getStatusCode() == ApiResult.ResultCode.ERROR_API.getCode()) {
			resultCode = ApiResult.ResultCode.ERROR_API;
			AppLog.logError(this, "API error");
		} else {
			resultCode = ApiResult.ResultCode.ERROR_FATAL;
			AppLog.logError(this, "unknown Status Code:" + commonResponse.getStatusCode());
		}

		return false;
	}

	@Override
	protected void onPostExecute() {
		// The callback gets the resultCode left by process; the queue is drained afterwards, so
		// the next waiting update is started from here.
		if(callback != null)
			callback.onResult(resultCode);
		NoticeStatusUpdater.drainQueue();
	}

	/**
	 * コールバック設定
	 */
	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

}
