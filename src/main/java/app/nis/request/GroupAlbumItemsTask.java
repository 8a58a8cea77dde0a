/*
 * Fetches the items of one group album, given as a name and value pair, with GetGroupAlbumItems.
 * It stores them in DataCache and the given AlbumList in one of three modes chosen by the
 * constructor flags. Paging advances offset and can accumulate every page before saving sections;
 * countOnly records the total and compares it with the known count; otherwise a single page is
 * saved at offset. process() loops while running, rebuilding the request each pass, and after the
 * switch handles the empty-group and end-of-accumulation cases. An API error with either of two
 * session codes runs a LoginTask and blocks until it reports.
 */
package app.nis.request;

import android.accounts.NetworkErrorException;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.GetGroupAlbumItems;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;
import com.velviro.gadget.mypt.dto.nis.Item;
import com.velviro.gadget.mypt.dto.nis.ResGetGroupAlbumItems;
import com.velviro.gadget.mypt.dto.nis.ResLogin;

import album.model.AlbumGroup;
import album.model.AlbumList;

import app.model.ApiResult.ResultCode;
import app.model.SortBy;
import app.model.SortOrder;
import app.model2.AuthSession;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;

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

public class GroupAlbumItemsTask extends ApiTask {

    private ResGetGroupAlbumItems response;

    private String groupName;
    private String groupValue;
    private String sortBy;
    private String sortOrder;
    private String thumbSizes;
    private int offset;
    private int limit;
    /**
     * Used only when albumSource is an AlbumGroup, as the position passed to putItems() instead of
     * offset.
     */
    private int groupOffset;
    private boolean paging = false; // 分割(累積)により取得
    private boolean keepPaging = false;
    /**
     * Selects the mode that records the total and compares counts, with no page stored; paging
     * takes priority when both flags are set.
     */
    private boolean countOnly;
    private boolean withExtra;
    /**
     * When set, bit 1 is ORed into the mode flag on top of the view-type depth.
     */
    private boolean viewFlag;
    private AlbumList albumSource;

    // リフレッシュ用クラス
    private LoginTask loginRefresher;

    /**
     * limit stays 0, so the request sends limit "1", and thumbSizes is empty rather than null.
     */
    public GroupAlbumItemsTask(final String groupName, final String groupValue, SortBy sortBy, SortOrder sortOrder, int offset, AlbumList albumSource, boolean countOnly) {
        this.groupName = groupName;
        this.groupValue = groupValue;
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.thumbSizes = "";
        this.offset = offset;
        this.albumSource = albumSource;
        this.countOnly = countOnly;
    }

    /**
     * Plain page-save constructor. groupOffset matters only when albumSource is an AlbumGroup.
     */
    public GroupAlbumItemsTask(final String groupName, final String groupValue, SortBy sortBy, SortOrder sortOrder, String thumbSizes, int offset, int limit, AlbumList albumSource, int groupOffset) {
        this.groupName = groupName;
        this.groupValue = groupValue;
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.thumbSizes = thumbSizes;
        this.offset = offset;
        this.limit = limit;
        this.albumSource = albumSource;
        this.groupOffset = groupOffset;
    }

    public GroupAlbumItemsTask(final String groupName, final String groupValue, SortBy sortBy, SortOrder sortOrder, String thumbSizes, int offset, int limit, AlbumList albumSource, boolean paging, boolean keepPaging) {
        this(groupName, groupValue, sortBy, sortOrder, thumbSizes, offset, limit, albumSource, paging, keepPaging, false);
    }

    /**
     * Paging constructor. withExtra takes effect only in page-save mode, which this constructor
     * leaves unused whenever paging is true.
     */
    public GroupAlbumItemsTask(String groupName, String groupValue, SortBy sortBy, SortOrder sortOrder, String thumbSizes, int offset, int limit, AlbumList albumSource, boolean paging, boolean keepPaging, boolean withExtra) {
        this.groupName = groupName;
        this.groupValue = groupValue;
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.thumbSizes = thumbSizes;
        this.offset = offset;
        this.limit = limit;
        this.albumSource = albumSource;
        this.paging = paging;
        this.keepPaging = keepPaging;
        this.withExtra = withExtra;
    }

    public GroupAlbumItemsTask(final String groupName, final String groupValue, SortBy sortBy, SortOrder sortOrder, AlbumList albumSource, boolean countOnly) {
        this(groupName, groupValue, sortBy, sortOrder, albumSource, countOnly, false);
    }

    /**
     * offset and limit stay 0, so the request omits offset and sends limit "1".
     */
    public GroupAlbumItemsTask(final String groupName, final String groupValue, SortBy sortBy, SortOrder sortOrder, AlbumList albumSource, boolean countOnly, boolean viewFlag) {
        this.groupName = groupName;
        this.groupValue = groupValue;
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.thumbSizes = "";
        this.albumSource = albumSource;
        this.countOnly = countOnly;
        this.viewFlag = viewFlag;
    }

    /**
     * thumbSizeList is always sent, offset only when it is non-zero, and a limit of 0 becomes "1".
     * For example, offset 0 and limit 0 send limit "1" with no offset, while offset 120 and limit
     * 60 send both values.
     */
    private Request buildRequest() throws MalformedURLException {
        //parameters
        final HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("groupName", groupName);
        parameters.put("groupValue", groupValue);
        parameters.put("sortBy", sortBy);
        parameters.put("sortOrder", sortOrder);
        parameters.put("thumbSizeList", thumbSizes);
        if (offset != 0) {
            parameters.put("offset", String.valueOf(offset));
        }
        parameters.put("limit", String.valueOf((limit == 0) ? 1 : limit));

        final HashMap<String, Object> jsondata = new HashMap<String, Object>();
        jsondata.put("GetGroupAlbumItems", parameters);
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

    @Override
    protected void onPostExecute() {
        if(listener != null) {
            String code = null;
            if(response != null && response.getGetGroupAlbumItems() != null) {
                code = response.getGetGroupAlbumItems().getCode();
            }
            listener.onResult(resultCode, code, response);
        }
        cleanup();
    }

    @Override
    protected boolean process() throws NetworkErrorException, IOException, InterruptedException {
        prepare();
        // Lives outside the loop, so a pass whose inner code is not NSSCS00001 keeps the previous
        // pass's total (0 on the first pass).
        int itemCount = 0;
        while(running) {
            Request request = buildRequest();
            final Response httpResponse = HttpClientHolder.getClient().newCall(request).execute();
            final String responseJson;
            try {
                checkHttpCode(httpResponse.code());
                responseJson = httpResponse.body().string();
            } finally {
                // Only the body is closed, and this also happens when checkHttpCode() throws.
                httpResponse.body().close();
            }
            AppLog.logDebugCompact(this, responseJson);
            response = new Gson().fromJson(responseJson, ResGetGroupAlbumItems.class);
            if(response.getStatus().equals(ResultCode.SUCCESS.getValue())) {
                final GetGroupAlbumItems body = response.getGetGroupAlbumItems();

                // 表示タイプを設定
                int flag = AlbumList.ViewType.depthOf(albumSource.getType());
                if (viewFlag) {
                    flag |= 1;
                }

                // Any other inner code skips the case. With itemCount still 0 on the first pass,
                // the zero-count block below then removes the group items and notifies the
                // listener.
                switch (body.getCode()) {
                    case "NSSCS00001": {
                        itemCount = body.getItemCount();
                        response.setItemCount(itemCount);

                        List<GroupAlbum> groupAlbum = new ArrayList<GroupAlbum>();
                        GroupAlbum ga = new GroupAlbum();
                        ga.setGroupName(groupName);
                        ga.setGroupValue(groupValue);
                        ga.setItemCount(itemCount);
                        ga.setSortBy(sortBy);
                        ga.setSortOrder(sortOrder);
                        groupAlbum.add(ga);

                        List<Item> items = response.getGetGroupAlbumItems().getItems();
                        if(paging) {
                            // While paging, the group album record is rewritten on every page with
                            // the latest total.
                            DataCache.getCacheStore().replaceGroupAlbumsByMode(sortBy, sortOrder, groupAlbum, flag);

                            offset += items.size();
                            // A zero total clears the group's items here, and the zero-count block
                            // after the switch clears them again.
                            if(itemCount == 0) {
                                DataCache.getCacheStore().removeGroupItems(groupValue);
                            } else {
                                if (keepPaging) {
                                    // The break leaves the switch before notifyListener(), so the loop
                                    // continues with the advanced offset until the end check below
                                    // stops it.
                                    albumSource.setCount(itemCount);
                                    albumSource.appendItems(items);
                                    // 残りは次のループで取得する
                                    break;
                                }
                            }
                            // Reached without keepPaging, or with keepPaging when the total is 0.
                            // The first page is then the whole result.
                            DataCache.getCacheStore().validateGroupAlbumByMode(albumSource.getKey(), flag);
                        } else if(countOnly) {
                            DataCache.getCacheStore().replaceGroupAlbumsByMode(sortBy, sortOrder, groupAlbum, flag);
                            // For an AlbumGroup, the child album for groupValue is looked up and
                            // its count compared with the total.
                            if (albumSource instanceof AlbumGroup) {
                                AlbumGroup source = (AlbumGroup)albumSource;
                                AlbumList album = source.findAlbumByKey(groupValue);
                                if (album.getCount() != itemCount) {
                                    DataCache.getCacheStore().invalidateAllRecords();
                                }
                            } else if (albumSource != null && albumSource.getCount() != itemCount) {
                                DataCache.getCacheStore().invalidateAllRecords();
                                albumSource.setCount(itemCount);
                            } else {
                                // Runs when albumSource is null or its count already matches, and
                                // it still invalidates all records.
                                DataCache.getCacheStore().invalidateAllRecords();
                            }
                            // The first item's id is read only when the page is non-empty.
                            response.setExistItemFlg(items.size() != 0);
                            if(response.checkExistItem()) {
                                response.setItemId(items.get(0).getItemId());
                            }
                        } else {
                            // Page-save mode stores the items in the item table and under the
                            // group at offset.
                            DataCache.getCacheStore().replaceItems(items);
                            DataCache.getCacheStore().replaceGroupAlbumItems(groupName, groupValue, items, offset);
                            // An AlbumGroup takes the page at groupOffset, and withExtra is not
                            // applied on that path.
                            if (albumSource instanceof AlbumGroup) {
                                albumSource.putItems(groupOffset, items);
                            } else if (albumSource != null) {
                                albumSource.putItems(offset, items);
                                if (withExtra) {
                                    albumSource.updateItemInfos(items, offset);
                                }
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
                        // no break
                }

                // 画像枚数が0の場合
                if(itemCount == 0) {
                    DataCache.getCacheStore().removeGroupItems(groupValue);
                    notifyListener();
                    resultCode = ResultCode.SUCCESS;
                    AppLog.logVerbose(this, "process success");
                } else if(paging && keepPaging && itemCount <= offset) {
                    // 最後までデータを取得した
                    DataCache.getCacheStore().replaceSections(albumSource.getKey(), albumSource.getGroups());
                    // The sections of the collected items were saved once offset reached the total. For example,
                    // itemCount 120 with pages of 50, 50 and 20 gives offset 120.
                    DataCache.getCacheStore().validateGroupAlbum(albumSource.getKey());
                    notifyListener();
                    resultCode = ResultCode.SUCCESS;
                    AppLog.logVerbose(this, "process success");
                }
            } else if(response.getStatus().equals(ResultCode.ERROR_API.getValue())) {
                // ERROR_API is set before the session check, and a successful refresh does not
                // touch running.
                resultCode = ResultCode.ERROR_API;
                AppLog.logError(this, "API error");
                //トークン期限切れ session_expired or invalid_session_token
                if (response.getSystemError().getCode().equals("NSSYS00201") || response.getSystemError().getCode().equals("NSSYS00101")) {
                    // The latch starts at 1, and every listener branch counts it down, so the
                    // await below always returns.
                    final CountDownLatch latch = new CountDownLatch(1);
                    loginRefresher = new LoginTask();
                    loginRefresher.setListener(new LoginTask.LoginListener() {
                        @Override
                        public void onLoginResult(final ResultCode code, final ResLogin response) {
                            if (code == ResultCode.SUCCESS) {
                                if (response.getLogin().getCode().equals("NSSCS00001")) {
                                    //認証tokenの保存
                                    AuthSession session = new AuthSession();
                                    // The existing session data is kept, and only the token is
                                    // replaced.
                                    session.setData(DataCache.getNisSession().getData());
                                    session.setSessionToken(response.getLogin().getTokenId());
                                    DataCache.setNisSession(session);
                                } else {
                                    // The login replied with a code other than NSSCS00001, so the
                                    // result becomes ERROR_NIS_API_INV_SESSION_TOKEN.
                                    notifyListener();
                                    resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                                }
                            } else {
                                // The login failed, so resultCode stays ERROR_API.
                                notifyListener();
                            }
                            latch.countDown();
                        }
                    });
                    loginRefresher.execute();
                    latch.await();
                } else {
                    // Other system errors only notify the listener and, unlike AllItemsTask, leave
                    // running unchanged.
                    notifyListener();
                }
            } else {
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
