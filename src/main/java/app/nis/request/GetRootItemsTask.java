/*
 * Fetches the item list from the common API endpoint one page at a time, writes it into the
 * DataCache cache store and feeds it to the AlbumList that the task holds. process loops while
 * running is true. Each pass builds a request from the current sort, offset and limit, parses the
 * JSON with Gson, then branches on status and code. In appendMode it pages on, advancing offset by
 * each page's size until itemCount is reached; otherwise it stores a page (limit > 0) or only the
 * total (limit <= 0) and notifies. Two system error codes trigger a blocking re-login before the
 * request repeats, and onPostExecute reports the last response to the inherited listener.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import album.model.AlbumList;

import app.model.ApiResult;
import album.model.AlbumList.ItemKind;
import app.model.SortBy;
import app.model.SortOrder;
import app.model2.AuthSession;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.GetRootItems;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;
import com.velviro.gadget.mypt.dto.nis.Item;
import com.velviro.gadget.mypt.dto.nis.ResGetRootItems;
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
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 写真一覧をNISから取得し、ローカルDBに登録するタスク
 * Task for GetRootItems API
 */
public class GetRootItemsTask extends ApiTask {

    /**
     * Last parsed response, handed to the listener in onPostExecute; after several loop passes it
     * holds the response to the final request.
     */
    private ResGetRootItems rootItems;
    /**
     * Wire values taken from the SortBy and SortOrder enums; they go into every request and onto
     * the group album row.
     */
    private String sortBy;
    private String sortOrder;
    /**
     * Starting position. buildRequest leaves it out when it is 0, and in append mode it grows by
     * each page's size.
     */
    private int offset;
    /**
     * Page size; 0 or less sends a request for one item and, outside append mode, selects the
     * total-only branch in process.
     */
    private int limit;

    /**
     * Empty unless the full constructor supplies a list; it is put into every request.
     */
    private String thumbSizeList;

    /**
     * appendMode pages repeatedly into the AlbumList; hasItemsToAppend appends each page there
     * instead of only validating and notifying; notifyAppend adds an updateItemInfos call in the
     * non-append page branch.
     */
    private boolean appendMode;
    private boolean hasItemsToAppend;
    private boolean notifyAppend;

    private LoginTask loginTask;

    /**
     * This AlbumList field hides the inherited listener: process writes items into this one, while
     * onPostExecute reports through super.listener.
     */
    private AlbumList listener;

    /**
     * Leaves limit at 0 and appendMode false, so process takes the total-only branch with a
     * request limit of 1.
     */
    public GetRootItemsTask(SortBy sortBy, SortOrder sortOrder, int offset, AlbumList listener) {
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.offset = offset;
        this.listener = listener;
        this.thumbSizeList = "";
    }

    public GetRootItemsTask(SortBy sortBy, SortOrder sortOrder, String thumbSizeList,
                            int offset, int limit, AlbumList listener, boolean appendMode, boolean hasItemsToAppend) {
        // Delegates with notifyAppend false.
        this(sortBy, sortOrder, thumbSizeList, offset, limit, listener, appendMode, hasItemsToAppend, false);
    }

    public GetRootItemsTask(SortBy sortBy, SortOrder sortOrder, String thumbSizeList,
                            int offset, int limit, AlbumList listener, boolean appendMode, boolean hasItemsToAppend, boolean notifyAppend) {
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.thumbSizeList = thumbSizeList;
        this.offset = offset;
        this.limit = limit;
        this.listener = listener;
        this.appendMode = appendMode;
        this.hasItemsToAppend = hasItemsToAppend;
        this.notifyAppend = notifyAppend;
    }

    /**
     * Like the first constructor, but offset also stays 0, so the request leaves offset out.
     */
    public GetRootItemsTask(SortBy sortBy, SortOrder sortOrder, AlbumList listener) {
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.listener = listener;
        this.thumbSizeList = "";
    }

    /**
     * リクエストを構築
     */
    private Request buildRequest() throws MalformedURLException {
        // With offset 0 and limit 0, the inner object holds sortBy, sortOrder, thumbSizeList and
        // limit "1"; it is wrapped under the GetRootItems key and posted as the single form field
        // jsondata.
        Map<String, String> getRootItemsParamMap = new HashMap<>();
        getRootItemsParamMap.put("sortBy", sortBy);
        getRootItemsParamMap.put("sortOrder", sortOrder);
        getRootItemsParamMap.put("thumbSizeList", thumbSizeList);
        if(offset > 0) {
            getRootItemsParamMap.put("offset", String.valueOf(offset));
        }
        // A non-positive limit is sent as 1; for example, limit 0 becomes "1".
        getRootItemsParamMap.put("limit", String.valueOf(limit > 0 ? limit : 1));

        Map<String, Object> requestParamMap = new HashMap<>();
        requestParamMap.put("GetRootItems", getRootItemsParamMap);
        JSONObject jsondata = new JSONObject(requestParamMap);

        FormBody formBody = new FormBody.Builder()
                .add("jsondata", jsondata.toString())
                .build();

        return HttpRequestBuilder.newBuilder()
                .url(ServerUrls.getNisCommonUrl())
                .post(formBody)
                .build();
    }

    @Override
    protected void onPostExecute() {
        // code is null when no response was parsed or the response had no GetRootItems part.
        if (super.listener != null) {
            String code = null;
            if (rootItems != null && rootItems.getGetRootItems() != null)
                code = rootItems.getGetRootItems().getCode();
            super.listener.onResult(resultCode, code, rootItems);
        }
        cleanup();
    }

    @Override
    protected boolean usesNetwork() {
        return true;
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException, InterruptedException {
        // itemCount keeps the last total seen across passes, so the finishing check after the
        // switch can use it on a pass whose code was not the normal one; isFirst limits the cache
        // reset to the first normal page.
        int itemCount = 0;
        boolean isFirst = true;
        // Each pass requests the page at the current offset; the unknown-status branch clears
        // running itself.
        while (running) {
            Request httpRequest = buildRequest();
            Response response = HttpClientHolder.getClient().newCall(httpRequest).execute();
            setHttpStatus(response.code());

            ResponseBody body = response.body();
            // The whole body is read as text, logged compactly, then parsed into the response
            // type.
            String strReponse = body.string();
            AppLog.logDebugCompact(this, strReponse);

            Gson parser = new Gson();
            rootItems = parser.fromJson(strReponse, ResGetRootItems.class);
            if (rootItems.getStatus().equals(ApiResult.ResultCode.SUCCESS.getValue())) {
                // 成功時の処理
                // handling if http response is success

                GetRootItems getRootItems = rootItems.getGetRootItems();
                switch (getRootItems.getCode()) {
                    // NSSCS00001 is the only code handled as a normal result; every other code
                    // goes to default.
                    case "NSSCS00001":
                        // (正常終了)
                        // normal process
                        List<Item> items = getRootItems.getItems();
                        itemCount = getRootItems.getItemCount();
                        // The total is copied onto the response so the listener can read it from
                        // rootItems.
                        rootItems.setItemCount(itemCount);

                        // One group album row of the ItemKind.UnfindAlbumItems kind carries the
                        // total and the sort used, and it replaces the stored group albums for
                        // this sort.
                        GroupAlbum unfindAlbum = new GroupAlbum();
                        unfindAlbum.setGroupName(ItemKind.UnfindAlbumItems.getValue());
                        unfindAlbum.setGroupValue(ItemKind.UnfindAlbumItems.getValue());
                        unfindAlbum.setItemCount(itemCount);
                        unfindAlbum.setSortBy(sortBy);
                        unfindAlbum.setSortOrder(sortOrder);
                        List<GroupAlbum> list = new ArrayList<>();
                        list.add(unfindAlbum);

                        if(appendMode) {
                            // Only on the first normal page are the old item mappings for this
                            // album key dropped and the group album row replaced, before any page
                            // is appended.
                            if (isFirst) {
                                DataCache.getCacheStore().deleteAlbumItemMappings(listener.getKey());
                                DataCache.getCacheStore().replaceGroupAlbums(sortBy, sortOrder, list);
                                isFirst = false;
                            }
                            // process to append results
                            offset = offset + items.size();

                            // With items to append, the total and the page go into the AlbumList.
                            // The case then ends without continue and falls into default, whose
                            // condition is false here, and reaches the finishing check below.
                            if (hasItemsToAppend) {
                                listener.setCount(itemCount);
                                listener.appendItems(items);
                            }
                            else {
                                // Without items to append, each normal page only validates the
                                // group album and notifies, then starts the next pass at the
                                // advanced offset.
                                DataCache.getCacheStore().validateGroupAlbum(listener.getKey());
                                notifyListener();
                                resultCode = ApiResult.ResultCode.SUCCESS;
                                AppLog.logVerbose(this, "process success");
                                continue;
                            }
                        }
                        else {
                            // Outside append mode, limit > 0 stores one page at offset in the
                            // cache and in the AlbumList; limit <= 0 stores only the group album
                            // row.
                            if(limit > 0) {
                                // process to append results
                                DataCache.getCacheStore().replaceItems(items);
                                DataCache.getCacheStore().replaceGroupAlbumItems(
                                        ItemKind.UnfindAlbumItems.getValue(),
                                        ItemKind.UnfindAlbumItems.getValue(),
                                        items,
                                        offset);
                                if(listener != null) {
                                    listener.putItems(offset, items);
                                    if(notifyAppend) {
                                        listener.updateItemInfos(items, offset);
                                    }
                                }

                                // The flag records whether the page had items; only then is the
                                // first item's id copied onto the response.
                                rootItems.setExistItemFlg(items.size() != 0);
                                if (rootItems.checkExistItem()) {
                                    // Set first item id
                                    rootItems.setItemId(items.get(0).getItemId());
                                }
                            }
                            else {
                                DataCache.getCacheStore().replaceGroupAlbums(sortBy, sortOrder, list);
                                // When the AlbumList's known count differs from the new total,
                                // every cached record is invalidated; an equal count keeps them.
                                if(listener != null && listener.getCount() != itemCount) {
                                    DataCache.getCacheStore().invalidateAllRecords();
                                }

                                rootItems.setExistItemFlg(items.size() != 0);
                                if (rootItems.checkExistItem()) {
                                    // Set first item id
                                    rootItems.setItemId(items.get(0).getItemId());
                                }
                            }
                            notifyListener();
                            resultCode = ApiResult.ResultCode.SUCCESS;
                            AppLog.logVerbose(this, "process success");
                            continue;
                        }
                    default:
                        // Any other code under the success status notifies and counts as SUCCESS,
                        // except during append with items, where it only leads to the finishing
                        // check.
                        if (!appendMode || !hasItemsToAppend) {
                            notifyListener();
                            resultCode = ApiResult.ResultCode.SUCCESS;
                        }
                        break;
                }
                // Append finishes once the total is reached or no total is known. With itemCount
                // 250 and offset 250, the AlbumList's sections and groups are written and the
                // group album is validated. Because itemCount starts at 0, a non-normal code on
                // the first pass also reaches this step.
                if(appendMode && hasItemsToAppend && (itemCount <= 0 || itemCount <= offset)) {
                    // process to finish append results
                    DataCache.getCacheStore().replaceSections(listener.getKey(), listener.getGroups());
                    DataCache.getCacheStore().validateGroupAlbum(listener.getKey());
                    notifyListener();
                    resultCode = ApiResult.ResultCode.SUCCESS;
                    AppLog.logVerbose(this, "process success");
                }
            } else if (rootItems.getStatus().equals(ApiResult.ResultCode.ERROR_API.getValue())) {
                // error handling is main process
                resultCode = ApiResult.ResultCode.ERROR_API;
                AppLog.logError(this, "API error");

                // These two system error codes start a re-login; any other API error only
                // notifies.
                if (rootItems.getSystemError().getCode().equals("NSSYS00201")
                        || rootItems.getSystemError().getCode().equals("NSSYS00101")) {
                    // roll-in to call login task to re-create cookie
                    // Because Login is over other thread, GetRootItems process will do after Login result
                    CountDownLatch latch = new CountDownLatch(1);
                    // The latch holds this thread in await until onLoginResult counts down, which
                    // it does for every login outcome.
                    loginTask = new LoginTask();
                    loginTask.setListener(new LoginTask.LoginListener() {
                        @Override
                        public void onLoginResult(ApiResult.ResultCode resultCode, ResLogin rslt) {
                            if (resultCode == ApiResult.ResultCode.SUCCESS) {
                                if (rslt.getLogin().getCode().equals("NSSCS00001")) {
                                    // Cookie再作成成功
                                    AuthSession renewedSession = new AuthSession();
                                    // The new session keeps the stored data and swaps in the token
                                    // from the login reply.
                                    renewedSession.setData(DataCache.getNisSession().getData());
                                    renewedSession.setSessionToken(rslt.getLogin().getTokenId());
                                    DataCache.setNisSession(renewedSession);
                                } else {
                                    // Cookie再作成失敗
                                    notifyListener();
                                    GetRootItemsTask.this.resultCode = ApiResult.ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                }
                            } else {
                                // 通信失敗
                                notifyListener();
                            }
                            latch.countDown();
                        }
                    });
                    loginTask.execute();
                    latch.await();
                    // The request is sent again after every login outcome, a failed one included.
                    continue;
                }
                notifyListener();

            } else {
                // TODO 不明なステータスコード
                // TODO unknown StatusCode
                running = false;
                // An unknown status stops the loop: continue goes straight to the loop test, which
                // then fails.
                resultCode = ApiResult.ResultCode.ERROR_FATAL;
                AppLog.logError(this, "unknown Status Code:" + rootItems.getStatus());
                continue;
            }
        }
        // Returns the inherited succeeded flag; resultCode, set on each branch above, is what
        // onPostExecute reports.
        return succeeded;
    }

}
