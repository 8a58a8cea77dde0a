/*
 * Fetches a group's albums page by page from the NIS common endpoint, mirrors them into the local
 * cache, and then reports the last parsed response to the listener. process() loops while the
 * inherited running flag holds. Each pass builds a request from the current offset and parses the
 * reply with Gson. On a success code it clears the cached albums for groupName and accountId once,
 * stores the page, and advances offset until offset reaches the server's groupCount. Session
 * errors trigger a blocking re-login before the loop requests again, while other API errors and
 * unknown statuses stop the loop.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import app.model.ApiResult;
import app.model.SortBy;
import app.model.SortOrder;
import app.model2.AuthSession;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;
import com.velviro.gadget.mypt.dto.nis.ResGetGroupAlbums;
import com.velviro.gadget.mypt.dto.nis.ResLogin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * グループアルバムの取得タスク
 */
public class GroupAlbumTask extends ApiTask {
    /**
     * 取得結果
     */
    private ResGetGroupAlbums groupAlbums;

    /**
     * ログインタスク
     */
    private LoginTask loginTask;

    // 検索条件
    private String groupName;
    private String sortBy;
    private String sortOrder;
    /**
     * thumbCount is stored as a string already because it goes straight into the request
     * parameters.
     */
    private String thumbCount;
    private String thumbSizeList;
    /**
     * offset is advanced in place by process() after each stored page, so every buildRequest()
     * call asks for the next page, while limit stays fixed.
     */
    private int offset;
    private int limit;

    /**
     * 所属ID
     */
    private int accountId;

    /**
     * コンストラクタ
     */
    public GroupAlbumTask(String groupName, SortBy sortBy, SortOrder sortOrder, int thumbCount, String thumbSizeList, int offset, int limit, int accountId) {
        this.groupName = groupName;
        // A null sort key falls back to upload date and a null order to ascending, so the request
        // and the cached rows always carry a value.
        this.sortBy = sortBy == null ? SortBy.UploadDate.getValue() : sortBy.getValue();
        this.sortOrder = sortOrder == null ? SortOrder.Asc.getValue() : sortOrder.getValue();
        this.thumbCount = String.valueOf(thumbCount);
        this.thumbSizeList = thumbSizeList;
        this.offset = offset;
        this.limit = limit;
        this.accountId = accountId;
    }

    /**
     * リクエスト生成
     */
    private Request buildRequest() throws MalformedURLException {
        // Every parameter goes in as a string. The map is wrapped under the GetGroupAlbums key,
        // and the resulting JSON is posted as the single form field jsondata.
        Map<String, String> params = new HashMap<>();
        params.put("groupName", groupName);
        params.put("sortBy", sortBy);
        params.put("sortOrder", sortOrder);
        params.put("thumbCount", thumbCount);
        params.put("thumbSizeList", thumbSizeList);
        // offset is read on each call, so the page requested depends on how far process() has
        // advanced it.
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));
        Map<String, Object> request = new HashMap<>();
        request.put("GetGroupAlbums", params);
        JSONObject json = new JSONObject(request);
        FormBody body = new FormBody.Builder()
                .add("jsondata", json.toString())
                .build();
        return HttpRequestBuilder.builder().url(ServerUrls.getNisCommonUrl()).post(body).build();
    }

    @Override
    protected boolean isRetryable() {
        return true;
    }

    @Override
    protected void onPostExecute() {
        if(listener != null) {
            // The API code is taken from the last parsed page only when both the response and its
            // GetGroupAlbums part exist. Otherwise the listener gets null, for example when
            // process() failed before any page was parsed.
            String code = null;
            if(groupAlbums != null && groupAlbums.getGetGroupAlbums() != null)
                code = groupAlbums.getGetGroupAlbums().getCode();
            listener.onResult(resultCode, code, groupAlbums);
        }
        // cleanup runs even when no listener is set.
        cleanup();
    }

    /**
     * グループアルバム取得
     */
    @Override
    protected boolean process() throws NetworkErrorException, IOException, InterruptedException {
        prepare();
        // isFirst limits the cache delete to the first successful page, so later pages add to what
        // earlier pages stored instead of wiping it.
        boolean isFirst = true;
        int groupCount = 0;

        while (running) {
            Request request = buildRequest();
            Response response = HttpClientHolder.getClient().newCall(request).execute();
            String result = readBody(response);
            AppLog.logDebugCompact(this, result);
            Gson parser = new Gson();
            // groupAlbums is overwritten on every pass, so onPostExecute reports only the last
            // page or error response.
            groupAlbums = parser.fromJson(result, ResGetGroupAlbums.class);

            if(groupAlbums.getStatus().equals(ApiResult.ResultCode.SUCCESS.getValue())) {
                if(groupAlbums.getGetGroupAlbums().getCode().equals("NSSCS00001")) {
                    // 取得成功の場合はグループリストをテーブルに保存
                    if(isFirst){
                        // 初回のみ実行
                        DataCache.getCacheStore().deleteGroupAlbums(groupName, accountId);
                        isFirst = false;
                    }
                    // groupCount is taken from this page when the code is NSSCS00001. Otherwise
                    // it is reset to 0 so the check below ends the paging.
                    groupCount = groupAlbums.getGetGroupAlbums().getGroupCount();
                    if(groupCount > 0) {
                        List<GroupAlbum> groupAlbumList = new ArrayList<>();

                        // Each album is tagged with the group name and the sort key and order, so
                        // the cached rows carry the same search conditions that produced them.
                        for (GroupAlbum a : groupAlbums.getGetGroupAlbums().getGroupAlbumList()) {
                            a.setGroupName(groupName);
                            a.setGroupValue(a.getGroupValue());
                            a.setItemCount(a.getItemCount());
                            a.setSortBy(sortBy);
                            a.setSortOrder(sortOrder);
                            groupAlbumList.add(a);
                        }

                        // グループアルバムをテーブルに保存
                        DataCache.getCacheStore().replaceGroupAlbumsByMode(sortBy, sortOrder, groupAlbumList, accountId);
                        // The offset advances by the number of albums actually returned rather
                        // than by limit, so a short page moves it only as far as the data
                        // received.
                        offset = offset + groupAlbums.getGetGroupAlbums().getGroupAlbumList().size();
                    }
                } else {
                    groupCount = 0;
                }

                // Example: groupCount 250 with pages of 100 starting at offset 0 gives offsets 100
                // and 200, which both loop again. The third page brings offset to 250, which is
                // not below groupCount, so paging ends.
                if(groupCount > 0 && groupCount > offset) {
                    // まだ取得すべきグループ情報が存在するので継続
                    continue;
                }

                // This point is reached on the last page or on a non-success code. The listener is
                // notified before resultCode is set to SUCCESS.
                notifyListener();

                resultCode = ApiResult.ResultCode.SUCCESS;
                AppLog.logVerbose(this, "process success");
            } else if(groupAlbums.getStatus().equals(ApiResult.ResultCode.ERROR_API.getValue())) {
                resultCode = ApiResult.ResultCode.ERROR_API;
                AppLog.logError(this, "API error");

                // エラー結果によっては再ログインをしてリトライ
                if(groupAlbums.getSystemError().getCode().equals("NSSYS00201") || groupAlbums.getSystemError().getCode().equals("NSSYS00101")) {
                    // The latch blocks this worker thread until the login callback runs, so the
                    // next pass of the loop starts only after the session has been replaced or the
                    // failure recorded.
                    final CountDownLatch latch = new CountDownLatch(1);

                    loginTask = new LoginTask();
                    loginTask.setListener(new LoginTask.LoginListener() {
                        @Override
                        public void onLoginResult(ApiResult.ResultCode code, ResLogin resLogin) {
                            if(code == ApiResult.ResultCode.SUCCESS) {
                                if(!resLogin.getLogin().getCode().equals("NSSCS00001")) {
                                    // 再ログイン応答新規セッション取得失敗のため処理終了
                                    notifyListener();
                                    resultCode = ApiResult.ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                } else {
                                    // 再ログイン対応成功のためセッションを更新
                                    AuthSession renewedSession = new AuthSession();
                                    // The new session keeps the old session's data and only swaps
                                    // in the token from the login response. The loop then sends
                                    // the request for the same offset again.
                                    renewedSession.setData(DataCache.getNisSession().getData());
                                    renewedSession.setSessionToken(resLogin.getLogin().getTokenId());
                                    DataCache.setNisSession(renewedSession);
                                }
                            } else {
                                // 再ログイン対応失敗のため処理終了
                                notifyListener();
                            }
                            latch.countDown();
                        }
                    });
                    loginTask.execute();
                    latch.await();

                } else {
                    // Any other system error code stops the loop with resultCode left at
                    // ERROR_API.
                    running = false;
                }
            } else {
                running = false;
                resultCode = ApiResult.ResultCode.ERROR_FATAL;
                AppLog.logError(this, "unknown Status Code:" + groupAlbums.getStatus());
                // An unknown status ends the task immediately with ERROR_FATAL and returns the
                // inherited succeeded flag.
                return succeeded;
            }
        }
        return succeeded;
    }
}
