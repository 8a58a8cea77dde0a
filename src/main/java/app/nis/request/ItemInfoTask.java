/*
 * Fetches item details for a list of item ids from the NIS common endpoint in requests of at most
 * 120 ids each. Each returned batch is stored in the local cache and optionally copied onto
 * matching entries of an AlbumList. process() walks the chunks from splitIds(), setting currentId
 * for buildRequest(), collects all returned items for the listener, and runs a blocking re-login
 * on session errors. Tasks share one static queue, with normal tasks at priority 1 and
 * front-inserted tasks at priority 2. hasPendingFor searches that queue by first item id, and
 * onPostExecute removes the finished task before reporting the items and, for the counting
 * listener, the queue size.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;
import android.util.Log;

import app.model.ApiConstants;
import app.model.ApiResult;
import app.model2.AuthSession;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;

import album.model.AlbumList;
import album.model.PhotoItem;

import app.task1.CancellableTask;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;
import com.velviro.gadget.mypt.dto.nis.ResGetItemInfo;
import com.velviro.gadget.mypt.dto.nis.ResLogin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 画像の情報を取得するタスク。
 */
public class ItemInfoTask extends ApiTask {

    /**
     * 検索対象のアイテムID
     */
    private List<String> itemIds;

    /**
     * IDを分割した場合の実行中のID
     */
    private String currentId;

    /**
     * 取得結果
     */
    private ResGetItemInfo itemInfoResponse;

    /**
     * ログインタスク
     */
    private LoginTask loginTask;

    /**
     * サムネイルサイズ
     */
    private String thumbSizeList;

    /**
     * 取得結果：アイテムのレスポンスオブジェクト
     */
    private List<ItemInfo> items = new ArrayList<>();

    /**
     * 取得した情報をセットするアイテム一覧情報
     */
    private AlbumList photoList;

    /**
     * 処理結果
     */
    private boolean success = false;

    /**
     * API通信のキュー
     */
    private static Deque<CancellableTask> pendingTasks = new ArrayDeque<>();

    /**
     * ログ表示のためのタグ
     */
    private static final String TAG = "l";

    /**
     * コンストラクタ
     *
     * @param itemIds 検索対象のアイテムID
     */
    public ItemInfoTask(List<String> itemIds) {
        this.itemIds = itemIds;
    }

    /**
     * コンストラクタ
     *
     * @param itemIds       検索対象のアイテムID
     * @param thumbSizeList サムネイルURLの取得サイズ
     */
    public ItemInfoTask(List<String> itemIds, String thumbSizeList) {
        // Without thumbSizeList, buildRequest() leaves that parameter out of the request entirely.
        this.itemIds = itemIds;
        this.thumbSizeList = thumbSizeList;
    }

    /**
     * コンストラクタ
     *
     * @param itemIds   検索対象のアイテムID
     * @param photoList アイテムをセットするための一覧情報。
     */
    public ItemInfoTask(List<String> itemIds, AlbumList photoList) {
        this.itemIds = itemIds;
        // With photoList set, process() also applies each fetched detail to the list's matching
        // PhotoItem.
        this.photoList = photoList;
    }

    public static void cancelAll() {
        CancellableTask.cancelAll(pendingTasks);
    }

    /**
     * タスクをキューに入れる。
     */
    public static void enqueue(ItemInfoTask task) {
        // Normal tasks get priority 1, which hasPendingFor treats as pending at any queue
        // position.
        task.setPriority(1);
        CancellableTask.enqueue(pendingTasks, task);
    }

    /**
     * タスクをキューの先頭に入れる。
     */
    public synchronized static void enqueueFirst(ItemInfoTask task) {
        // Front-inserted tasks get priority 2, and hasPendingFor counts them as pending only while
        // they sit within the first MAX_PARALLEL_COUNT places.
        task.setPriority(2);
        CancellableTask.addFirst(pendingTasks, task);
    }

    /**
     * 引数のアイテムIDをAPIの仕様に合わせて文字列のリストに変換する。<br>
     * 1回のAPIのリクエストで検索できるIDの数は「120」
     */
    private List<String> splitIds() {
        // Ids are joined with commas, and the current string is closed off each time the counter
        // reaches 120. Example: 250 ids give strings of 120, 120 and 10 ids. Exactly 240 ids give
        // two strings and no empty third one, because request is null after the second flush. An
        // empty list gives no requests at all.
        List<String> requests = new ArrayList<>();
        String request = null;
        int i = 0;

        for (String id : this.itemIds) {
            ++i;

            if (request == null) {
                request = id;
            } else {
                request = request + "," + id;
            }

            if (120 == i) {
                requests.add(request);
                request = null;
                i = 0;
            }
        }

        // This adds the final partial chunk, if there is one.
        if (request != null) {
            requests.add(request);
        }

        return requests;
    }

    /**
     * リクエスト生成
     */
    private Request buildRequest() throws MalformedURLException {
        Map<String, String> params = new HashMap<>();
        // process() must set currentId before each call, and it holds one comma-joined chunk of at
        // most 120 ids.
        params.put("itemIdList", currentId);
        if (thumbSizeList != null) {
            params.put("thumbSizeList", thumbSizeList);
        }
        Map<String, Object> request = new HashMap<>();
        request.put("GetItemsInfo", params);
        JSONObject json = new JSONObject(request);
        FormBody body = new FormBody.Builder()
                .add("jsondata", json.toString())
                .build();
        return HttpRequestBuilder.builder().url(ServerUrls.getNisCommonUrl()).post(body).build();
    }

    /**
     * 先頭のアイテムIDが一致するタスクが待機中か判定する。
     */
    public synchronized static boolean hasPendingFor(String releaseId) {
        // idx counts queue positions from the head so that it can be compared with
        // MAX_PARALLEL_COUNT.
        int idx = 0;
        for (CancellableTask task : pendingTasks) {
            // The cast holds because the enqueue methods here add only ItemInfoTask instances to
            // this private queue.
            String taskId = ((ItemInfoTask) task).getFirstItemId();
            // The first matching task with priority 1 or 2 decides the answer, and matches with
            // any other priority are passed over.
            if (taskId != null && taskId.equals(releaseId)) {
                int priority = task.getPriority();
                if (priority == 1) {
                    return true;
                }
                if (priority == 2) {
                    // Example: if MAX_PARALLEL_COUNT were 3, a priority-2 match at index 1 would
                    // return true, while a match at index 4 would be dropped from the queue and
                    // false returned.
                    if (idx < ApiConstants.MAX_PARALLEL_COUNT) {
                        return true;
                    }
                    // The removal inside the for-each is followed at once by a return, so the
                    // iterator is never advanced after the queue changes.
                    pendingTasks.remove(task);
                    return false;
                }
            }
            idx++;
        }
        return false;
    }

    public String getFirstItemId() {
        // A null or empty id list returns null, so such a task never matches in hasPendingFor.
        if (itemIds != null && !itemIds.isEmpty()) {
            return itemIds.get(0);
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        // The task leaves the queue before the listener runs, so the count given to
        // ItemsWithCountListener covers only the tasks still waiting.
        removeFromQueue(pendingTasks);
        if (listener != null) {
            // ItemsListener is checked first, so a listener implementing both interfaces receives
            // only the two-argument call.
            if (listener instanceof ItemsListener) {
                ((ItemsListener) listener).onResult(resultCode, items);
            } else if (listener instanceof ItemsWithCountListener) {
                ((ItemsWithCountListener) listener).onResult(resultCode, items, pendingTasks.size());
            } else {
                Log.w(TAG, "listenerの設定誤りの可能性があります");
            }
        }
    }

    @Override
    protected boolean isRetryable() {
        return true;
    }

    @Override
    protected int getParallelCount() {
        // This reports MAX_PARALLEL_COUNT to ApiTask as the parallel count, the same bound that
        // hasPendingFor uses for front-inserted tasks.
        return ApiConstants.MAX_PARALLEL_COUNT;
    }

    /**
     * 画像の情報を取得
     */
    @Override
    protected boolean process() throws NetworkErrorException, IOException, InterruptedException {
        // items is replaced at the start, so each call to process() begins from an empty result.
        items = new ArrayList<>();
        for (String id : splitIds()) {
            currentId = id;
            Request request = buildRequest();
            Response response = HttpClientHolder.getClient().newCall(request).execute();
            String result = readBody(response);
            AppLog.logDebugCompact(this, result);
            Gson parser = new Gson();
            // itemInfoResponse holds only the latest chunk's response, while the results of all
            // chunks accumulate in items.
            itemInfoResponse = parser.fromJson(result, ResGetItemInfo.class);

            if (itemInfoResponse.getStatus().equals(ApiResult.ResultCode.SUCCESS.getValue())) {
                List<ItemInfo> chunkItems = itemInfoResponse.getGetItemInfo().getItemInfo();

                // An empty or missing item list still counts as a successful chunk, but it adds
                // nothing and touches neither the cache nor photoList.
                if (chunkItems != null && chunkItems.size() > 0) {
                    items.addAll(chunkItems);
                    // 取得した情報をキャッシュに保存
                    DataCache.getCacheStore().replaceItemInfos(itemInfoResponse.getGetItemInfo().getItemInfo());

                    // 取得した情報を一覧のアイテムに反映する。
                    if (photoList != null) {

                        Map<Integer, PhotoItem> photoItems = photoList.getItems();

                        // Each fetched item is matched by id against the list's map with a linear
                        // scan, and only the first matching PhotoItem is updated. For n fetched
                        // items and m list entries this takes up to n times m comparisons.
                        for (ItemInfo info : chunkItems) {
                            Set<Integer> photoKeys = photoItems.keySet();
                            for (Integer photoKey : photoKeys) {
                                PhotoItem photoItem = photoItems.get(photoKey);
                                if (TextUtils.equals(photoItem.getItemId(), info.getItemId())) {
                                    photoItem.applyInfo(info);
                                    break;
                                }
                            }
                        }
                    }
                }

                resultCode = ApiResult.ResultCode.SUCCESS;
                AppLog.logVerbose(this, "process success");
                // success becomes true if any chunk succeeds, even when later chunks fail, while
                // resultCode reflects only the last chunk processed.
                success = true;
            } else if (itemInfoResponse.getStatus().equals(ApiResult.ResultCode.ERROR_API.getValue())) {
                resultCode = ApiResult.ResultCode.ERROR_API;
                AppLog.logError(this, "API error");

                // エラー結果によっては再ログインをしてリトライ
                if (itemInfoResponse.getSystemError().getCode().equals("NSSYS00201") || itemInfoResponse.getSystemError().getCode().equals("NSSYS00101")) {
                    // The latch blocks this worker thread until the login callback has run, so the
                    // next chunk is sent only after the session has been replaced or the failure
                    // recorded.
                    final CountDownLatch latch = new CountDownLatch(1);

                    loginTask = new LoginTask();
                    loginTask.setListener(new LoginTask.LoginListener() {
                        @Override
                        public void onLoginResult(ApiResult.ResultCode code, ResLogin resLogin) {
                            if (code == ApiResult.ResultCode.SUCCESS) {
                                if (!resLogin.getLogin().getCode().equals("NSSCS00001")) {
                                    // 再ログイン応答新規セッション取得失敗のため処理終了
                                    success = true;
                                    // A failed session renewal makes process() return true with
                                    // ERROR_NIS_API_INV_SESSION_TOKEN, unless a later chunk
                                    // overwrites resultCode.
                                    resultCode = ApiResult.ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                } else {
                                    // 再ログイン対応成功のためセッションを更新
                                    AuthSession renewedSession = new AuthSession();
                                    // The renewed session keeps the old session data and swaps in
                                    // the token from the login response.
                                    renewedSession.setData(DataCache.getNisSession().getData());
                                    renewedSession.setSessionToken(resLogin.getLogin().getTokenId());
                                    DataCache.setNisSession(renewedSession);
                                }
                            } else {
                                // 再ログイン対応失敗のため処理終了
                                success = true;
                            }

                            latch.countDown();
                        }
                    });
                    loginTask.execute();
                    latch.await();
                }
            } else {
                // An unknown status is logged with ERROR_FATAL, and the loop goes on to the next
                // chunk.
                resultCode = ApiResult.ResultCode.ERROR_FATAL;
                AppLog.logError(this, "unknown Status Code:" + itemInfoResponse.getStatus());
            }
        }

        // This is false only when no chunk succeeded and no re-login failure was recorded, which
        // includes an empty id list.
        return success;
    }

    /**
     * 取得結果を返すリスナーインターフェース。
     */
    public interface ItemsListener extends Callback {
        /**
         * Receives every item collected across all chunks of the run.
         */
        void onResult(ApiResult.ResultCode result, List<ItemInfo> items);
    }

    /**
     * 取得結果を返すリスナーインターフェース。
     */
    public interface ItemsWithCountListener extends Callback {
        /**
         * Also receives the number of tasks left in the shared queue after this one was removed.
         */
        void onResult(ApiResult.ResultCode result, List<ItemInfo> items, int count);
    }

}
