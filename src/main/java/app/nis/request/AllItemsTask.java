/*
 * Fetches the full item list from the common NIS endpoint, one GetAllItems request per loop pass,
 * and writes the results into the DataCache store and an optional AlbumList. The constructors set
 * the sort keys, page window, list mode and paging flags. process() builds a request from those
 * fields and parses the JSON with Gson. On the item code it either saves a single page or, when
 * paging, clears the stored list once and then accumulates pages by advancing offset. An API error
 * carrying either of two session codes runs a LoginTask and blocks on a latch until it reports,
 * swapping in the new token before the next pass; onPostExecute() hands the result code, inner
 * code and parsed response to the listener.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;
import com.velviro.gadget.mypt.dto.nis.Item;
import com.velviro.gadget.mypt.dto.nis.ResGetAllItems;
import com.velviro.gadget.mypt.dto.nis.ResLogin;

import album.model.AlbumList;

import app.model.ApiResult.ResultCode;
import album.model.AlbumList.ItemKind;
import app.model.SortBy;
import app.model.SortOrder;
import app.model2.AuthSession;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;
import app.util2.SortHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AllItemsTask extends ApiTask {

    /**
     * Holds the reply from the most recent pass and is overwritten on each one, so onPostExecute()
     * reports only the last page that was parsed.
     */
    private ResGetAllItems response;

    private String sortBy;
    private String sortOrder;
    private String thumbSizes;
    /**
     * Index of the first item to request. It is always sent (0 by default), and while paging it
     * grows by each page's size so the next pass asks for the following page.
     */
    private int offset = 0;
    /**
     * Page size. A value of 0 or less leaves limit out of the request, and in non-paging mode it
     * also selects the whole-list branch instead of the page-save branch.
     */
    private int limit = 0;
    private ListMode listMode = null;
    private boolean paging = false; // 分割(累積)により取得
    /**
     * Matters only together with paging. Pages are appended into albumSource across passes, and
     * the sections are saved once offset reaches the total, instead of the task finishing after
     * the first page.
     */
    private boolean keepPaging = false;
    private boolean withExtra;
    /**
     * May be null outside paging, but the paging branches call getKey() and appendItems() on it,
     * so a caller that pages must supply one.
     */
    private AlbumList albumSource;

    // リフレッシュ用クラス
    private LoginTask loginRefresher;

    /**
     * Selects an extra request parameter and the ItemKind the results are stored under; a null
     * mode means the plain all-items list.
     */
    public enum ListMode {
        SnapBridge(ItemKind.SnapBridge.getValue()),
        LatestUpload(ItemKind.LatestUpload.getValue());

        private String label;

        private ListMode(String label) {
            this.label = label;
        }
    }

    /**
     * Takes the sort key and order from the cached all-items GroupAlbum when there is one, and
     * wraps that album as albumSource; otherwise it uses the SortHelper defaults. thumbSizes stays
     * null, offset and limit stay 0, and paging is off.
     */
    public AllItemsTask() {
        final GroupAlbum album = DataCache.getCacheStore().getGroupAlbum(AlbumList.ItemKind.AllItemList.getValue());
        if (album != null) {
            albumSource = new AlbumList(AlbumList.ViewType.AllItems, album);
            sortBy = albumSource.getGrouping().getValue();
            sortOrder = albumSource.getSortOrder().getValue();
        } else {
            sortBy = SortHelper.getDefaultSortKey(AlbumList.ViewType.AllItems).getValue();
            sortOrder = SortHelper.getDefaultSortOrder(AlbumList.ViewType.AllItems).getValue();
        }
    }

    /**
     * A single-shot request with no window, album or paging, so albumSource stays null and the
     * whole-list branch runs.
     */
    public AllItemsTask(SortBy sortBy, SortOrder sortOrder, String thumbSizes, ListMode listMode) {
        this(sortBy, sortOrder, thumbSizes, 0, 0, listMode, null, false, false);
    }

    /**
     * Leaves thumbSizes null, offset and limit 0, and paging off, so the whole-list branch runs
     * with albumSource available for the count comparison.
     */
    public AllItemsTask(SortBy sortBy, SortOrder sortOrder, ListMode listMode, AlbumList albumSource) {
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.listMode = listMode;
        this.albumSource = albumSource;
    }

    public AllItemsTask(SortBy sortBy, SortOrder sortOrder, ListMode listMode, int offset, AlbumList albumSource) {
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.offset = offset;
        this.listMode = listMode;
        this.albumSource = albumSource;
    }

    /**
     * Paging constructor that leaves withExtra false, so updateItemInfos() is never called.
     */
    public AllItemsTask(SortBy sortBy, SortOrder sortOrder, String thumbSizes,
                        int offset, int limit, ListMode listMode, AlbumList albumSource, boolean paging, boolean keepPaging) {
        this(sortBy, sortOrder, thumbSizes, offset, limit, listMode, albumSource, paging, keepPaging, false);
    }

    public AllItemsTask(SortBy sortBy, SortOrder sortOrder, String thumbSizes,
                        int offset, int limit, ListMode listMode, AlbumList albumSource, boolean paging, boolean keepPaging, boolean withExtra) {
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.thumbSizes = thumbSizes;
        this.offset = offset;
        this.limit = limit;
        this.listMode = listMode;
        this.albumSource = albumSource;
        this.paging = paging;
        this.keepPaging = keepPaging;
        this.withExtra = withExtra;
    }

    /**
     * Serializes the fields into a form body whose single jsondata field holds {"GetAllItems":
     * {...}}. thumbSizeList is added only when thumbSizes is non-null and limit only when it is
     * positive, while offset is always sent. For example, offset 100 and limit 50 in SnapBridge
     * mode send sortBy, sortOrder, offset "100", limit "50" and lsaFlg "true".
     */
    private Request buildRequest() throws MalformedURLException {
        //parameters
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("sortBy", sortBy);
        parameters.put("sortOrder", sortOrder);
        if(thumbSizes != null) {
            parameters.put("thumbSizeList", thumbSizes);
        }
        parameters.put("offset", String.valueOf(offset));
        if(limit > 0) {
            parameters.put("limit", String.valueOf(limit));
        }
        if(listMode != null) {
            if(ListMode.SnapBridge == listMode) {
                parameters.put("lsaFlg", String.valueOf(true));
            } else if(ListMode.LatestUpload == listMode) {
                parameters.put("latestUpload", String.valueOf(3));
            }
        }

        HashMap<String, Object> jsondata = new HashMap<String, Object>();
        jsondata.put("GetAllItems", parameters);
        final FormBody body = new FormBody.Builder()
                .add("jsondata", new JSONObject(jsondata).toString())
                .build();

        return HttpRequestBuilder.newBuilder()
                .url(ServerUrls.getNisCommonUrl())
                .post(body)
                .build();
    }

    @Override
    protected boolean isRetryable() {
        return true;
    }

    /**
     * The inner GetAllItems code stays null when nothing was parsed or the body is missing.
     * cleanup() runs even without a listener.
     */
    @Override
    protected void onPostExecute() {
        // cleanup() runs after this block whether or not a listener is set.
        if(listener != null) {
            String code = null;
            if(response != null && response.getGetAllItems() != null) {
                code = response.getGetAllItems().getCode();
            }
            listener.onResult(resultCode, code, response);
        }
        cleanup();
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException, InterruptedException {
        // prepare() runs once before the loop, not once per pass.
        prepare();
        // Guards the one-time wipe of the stored list, so later pages add to it instead of
        // clearing it again.
        boolean initialized = false;
        int itemCount = 0;
        while(running) {
            // The request is rebuilt on every pass so that it carries the offset advanced by the
            // previous page.
            Request request = buildRequest();
            final Response httpResponse = HttpClientHolder.getClient().newCall(request).execute();
            // The response is closed here only when checkHttpCode() throws; on the normal path
            // body().string() reads the body to the end and closes it.
            boolean httpOk = false;
            try {
                checkHttpCode(httpResponse.code());
                httpOk = true;
            } finally {
                if (!httpOk) {
                    httpResponse.close();
                }
            }
            final String responseJson = httpResponse.body().string();
            AppLog.logDebugCompact(this, responseJson);
            response = new Gson().fromJson(responseJson, ResGetAllItems.class);
            if(response.getStatus().equals(ResultCode.SUCCESS.getValue())) {
                final String responseCode = response.getGetAllItems().getCode();

                // Any inner code other than NSSCS00001 notifies the listener with SUCCESS and
                // leaves the cache and albumSource untouched. Its continue also skips the
                // end-of-paging check below.
                switch (responseCode) {
                    default: {
                        // Like the other list tasks: SUCCESS, and the caller reads the code.
                        notifyListener();
                        resultCode = ResultCode.SUCCESS;
                        continue;
                    }
                    case "NSSCS00001": {
                        // The server total is copied onto the response, so the listener sees it
                        // even when the page itself is empty.
                        itemCount = response.getGetAllItems().getItemCount();
                        response.setItemCount(itemCount);

                        // A null mode maps to AllItemList, SnapBridge maps to SnapBridge, and any
                        // other mode maps to LatestUpload. The chosen kind is used for the group
                        // name and value.
                        ItemKind type;
                        if (listMode == null) {
                            type = ItemKind.AllItemList;
                        } else if (listMode == ListMode.SnapBridge) {
                            type = ItemKind.SnapBridge;
                        } else {
                            type = ItemKind.LatestUpload;
                        }

                        // A single-entry GroupAlbum list that records the total and the sort this
                        // request used.
                        List<GroupAlbum> groupAlbum = new ArrayList<GroupAlbum>();
                        GroupAlbum ga = new GroupAlbum();
                        ga.setGroupName(type.getValue());
                        ga.setGroupValue(type.getValue());
                        ga.setItemCount(itemCount);
                        ga.setSortBy(sortBy);
                        ga.setSortOrder(sortOrder);
                        groupAlbum.add(ga);

                        List<Item> items = response.getGetAllItems().getItems();
                        // Holds the depth of albumSource's view type, or 0 when there is no
                        // albumSource.
                        int flag = 0;
                        if (albumSource != null) {
                            // 表示タイプを設定
                            flag |= AlbumList.ViewType.depthOf(albumSource.getType());
                        }

                        if (paging) {   // 分割(累積)により取得
                            // リストの保存を作成
                            if (!initialized) {
                                // This runs on the first item page only. It clears the stored
                                // items and this list's group items, then records the group album.
                                DataCache.getCacheStore().deleteAllItems();
                                DataCache.getCacheStore().removeGroupItems(albumSource.getKey());
                                DataCache.getCacheStore().replaceGroupAlbumsByMode(sortBy, sortOrder, groupAlbum, flag);
                                initialized = true;
                            }

                            // 取得したデータを保存
                            offset += items.size();
                            // offset has already been advanced by items.size(). For example, a
                            // 100-item page moves it from 0 to 100, so the next pass asks for
                            // items 100 onward.
                            if (keepPaging) {
                                albumSource.setCount(itemCount);
                                albumSource.appendItems(items);
                            } else {
                                // Without keepPaging, paging ends after the first page: the group
                                // album is validated and the listener is notified without any
                                // sections being saved.
                                DataCache.getCacheStore().validateGroupAlbum(albumSource.getKey());
                                notifyListener();
                                resultCode = ResultCode.SUCCESS;
                                AppLog.logVerbose(this, "process success");
                            }
                        } else {
                            // Page mode. The page is stored at offset in both the group-album
                            // items and the item table, and is also put into albumSource when one
                            // is present.
                            if(limit > 0) {
                                DataCache.getCacheStore().replaceGroupAlbumItems(type.getValue(), type.getValue() , items, offset);
                                DataCache.getCacheStore().replaceItems(items);
                                if (albumSource != null) {
                                    albumSource.putItems(offset, items);
                                    if (withExtra) {
                                        albumSource.updateItemInfos(items, offset);
                                    }
                                }
                                // The first item's id is set only when the page is non-empty,
                                // because items.get(0) would fail on an empty list.
                                response.setExistItemFlg(items.size() != 0);
                                if(response.checkExistItem()) {
                                    response.setItemId(items.get(0).getItemId());
                                }
                            } else {
                                // Whole-list mode only refreshes the group album record. It does
                                // not store the items themselves.
                                DataCache.getCacheStore().replaceGroupAlbumsByMode(sortBy, sortOrder, groupAlbum, flag);
                                // A changed total invalidates every cached record. For example,
                                // 120 items known locally against 125 reported by the server
                                // triggers it, while equal counts or a null albumSource skip it.
                                if (albumSource != null && (albumSource.getCount() != itemCount)) {
                                    DataCache.getCacheStore().invalidateAllRecords();
                                }
                                response.setExistItemFlg(items.size() != 0);
                                if(response.checkExistItem()) {
                                    response.setItemId(items.get(0).getItemId());
                                }
                            }

                            notifyListener();
                            resultCode = ResultCode.SUCCESS;
                            AppLog.logVerbose(this, "process success");
                        }
                    }
                    // no break
                }

                // Runs after every successful pass. It ends accumulation when the server reports
                // no items or offset has reached the total. For example, itemCount 250 with pages
                // of 100, 100 and 50 gives offset 250. The date sections built from the collected items
                // are then saved in one call, under the list's key that AlbumList.of reads.
                if (paging && keepPaging && (itemCount <= 0 || itemCount <= offset)) {
                    // 最後までデータを取得した
                    DataCache.getCacheStore().replaceSections(albumSource.getKey(), albumSource.getGroups());
                    DataCache.getCacheStore().validateGroupAlbum(albumSource.getKey());
                    notifyListener();
                    resultCode = ResultCode.SUCCESS;
                    AppLog.logVerbose(this, "process success");
                }
            } else if(response.getStatus().equals(ResultCode.ERROR_API.getValue())) {
                // ERROR_API is set before the session check. A successful refresh does not touch
                // running, so the while condition alone decides whether the request is sent again
                // with the new token.
                resultCode = ResultCode.ERROR_API;
                AppLog.logError(this, "API error");
                //トークン期限切れ session_expired or invalid_session_token
                if(response.getSystemError().getCode().equals("NSSYS00201") || response.getSystemError().getCode().equals("NSSYS00101")) {
                    // The latch starts at 1, and the listener counts it down on every outcome, so
                    // the await below always returns once the login reports.
                    final CountDownLatch latch = new CountDownLatch(1);
                    loginRefresher = new LoginTask();
                    loginRefresher.setListener(new LoginTask.LoginListener() {
                        @Override
                        public void onLoginResult(final ResultCode code, final ResLogin response) {
                            if(code == ResultCode.SUCCESS) {
                                if(response.getLogin().getCode().equals("NSSCS00001")) {
                                    //認証tokenの保存
                                    AuthSession session = new AuthSession();
                                    // Keeps the current NIS session data and replaces only the
                                    // session token.
                                    session.setData(DataCache.getNisSession().getData());
                                    // The rest of the session data is carried over, and only the
                                    // token is replaced.
                                    session.setSessionToken(response.getLogin().getTokenId());
                                    DataCache.setNisSession(session);
                                } else {
                                    // The login replied, but with a code other than NSSCS00001, so
                                    // the result becomes ERROR_NIS_API_INV_SESSION_TOKEN.
                                    notifyListener();
                                    resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                }
                            } else {
                                // The login itself failed, so resultCode stays ERROR_API.
                                notifyListener();
                            }
                            latch.countDown();
                        }
                    });
                    loginRefresher.execute();
                    // This blocks the task thread until the login listener runs; an interrupt here
                    // propagates as the InterruptedException this method declares.
                    latch.await();
                } else {
                    // Any other system error ends the loop with ERROR_API and no retry.
                    running = false;
                }
            } else  {
                // A status that is neither SUCCESS nor ERROR_API ends the loop with ERROR_FATAL.
                running = false;
                resultCode = ResultCode.ERROR_FATAL;
                AppLog.logError(this, "unknown Status Code:" + response.getStatus());
            }
        }
        // Returns the inherited succeeded flag, which no code in this method assigns.
        return succeeded;
    }
}
