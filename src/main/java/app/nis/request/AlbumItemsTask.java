/*
 * Fetches one album's items from the NIS common endpoint and, depending on constructor flags,
 * returns only item IDs, pages through the whole album into an AlbumList, or stores one page in
 * DataCache. process() loops while the base-class running flag holds. Each pass builds a POST from
 * the current fields and parses the reply with Gson into result. A successful page updates the
 * album cache, the AlbumList and result before notifyListener() is called. An API error carrying
 * either session code runs a LoginTask synchronously and repeats the request, and onPostExecute()
 * hands resultCode, the NIS code and result to the base-class listener before calling cleanup().
 */
package app.nis.request;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.Item;
import com.velviro.gadget.mypt.dto.nis.ResGetAlbumItems;
import com.velviro.gadget.mypt.dto.nis.ThumbUrl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.model.ApiResult.ResultCode;
import app.model.SortBy;
import app.model.SortOrder;
import app.model2.AuthSession;
import com.google.gson.Gson;
import app.util2.AppLog;
import app.util2.HttpClientHolder;
import app.util2.HttpRequestBuilder;
import app.util2.ServerUrls;
import album.model.AlbumList;
import album.model.PhotoItem;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Nis通信アルバム別アイテムリスト取得
 */
public class AlbumItemsTask extends ApiTask {

    /**
     * Parsed reply of the latest pass; process() also writes the album's item count, the
     * item-exists flag and the first item's ID into it before onPostExecute() reports it.
     */
    private ResGetAlbumItems result;
    private String albumId;
    private String sortBy;
    private String sortOrder;
    private String thumbSize;
    /**
     * Page size; zero or below is sent as 1 and also selects the count-check path in process()
     * instead of the page-storing one.
     */
    private int limit;
    /**
     * Start of the next page; in the withThumbs path it grows by each page's size, which is how
     * the loop pages through the album.
     */
    private int offset;
    /**
     * The AlbumList that receives items; it hides the base-class result listener, which
     * onPostExecute() reaches through super.listener.
     */
    private AlbumList listener;
    /**
     * With withThumbs, keeps requesting pages until the whole album is loaded instead of stopping
     * after one.
     */
    private boolean fetchAll;
    private boolean withThumbs;
    /**
     * When set, each stored page is also passed to updateItemInfos() with its offset.
     */
    private boolean sortNeeded;
    /**
     * Sends allIdFlg true and omits thumbnail size, offset and limit; the reply then goes to the
     * listener without touching the cache.
     */
    private boolean allIds;
    private LoginTask loginTask;



    /**
     * Leaves limit at 0 and withThumbs and fetchAll false, so process() takes the count-check
     * path; thumbSize is sent as an empty string.
     */
    public AlbumItemsTask(String albumId, SortBy sortBy, SortOrder sortOrder, int offset, AlbumList listener) {
        this.albumId = albumId;
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.thumbSize = "";
        this.offset = offset;
        this.listener = listener;
    }

    public AlbumItemsTask(String albumId, SortBy sortBy, SortOrder sortOrder, String thumbSize, int offset, int limit) {
        this.albumId = albumId;
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.thumbSize = thumbSize;
        this.offset = offset;
        this.limit = limit;
    }
    /**
     * Same as the next constructor with sortNeeded false.
     */
    public AlbumItemsTask(String albumId, SortBy sortBy, SortOrder sortOrder, String thumbSize, int offset, int limit, AlbumList listener, boolean withThumbs, boolean fetchAll) {
        this(albumId, sortBy, sortOrder, thumbSize, offset, limit, listener, withThumbs, fetchAll, false);
    }

    public AlbumItemsTask(String albumId, SortBy sortBy, SortOrder sortOrder, String thumbSize, int offset, int limit, AlbumList listener, boolean withThumbs, boolean fetchAll, boolean sortNeeded) {
        this.albumId = albumId;
        this.sortBy = sortBy.getValue();
        this.sortOrder = sortOrder.getValue();
        this.thumbSize = thumbSize;
        this.offset = offset;
        this.limit = limit;
        this.listener = listener;
        this.withThumbs = withThumbs;
        this.fetchAll = fetchAll;
        this.sortNeeded = sortNeeded;
    }

    /**
     * The null thumbSize and zero offset and limit are not sent when allIds is true, because
     * buildRequest() skips those three parameters.
     */
    public AlbumItemsTask(String albumId, SortBy sortBy, SortOrder sortOrder, boolean allIds) {
        this(albumId, sortBy, sortOrder, null, 0, 0);
        this.allIds = allIds;
    }




    /**
     * Wraps the parameters under a GetAlbumItems key and posts them as one jsondata form field;
     * fields are read at call time, so every loop pass picks up the current offset.
     */
    private Request buildRequest() throws MalformedURLException {
        HashMap<String, String> params = new HashMap<>();
        params.put("albumId", albumId);
        params.put("sortBy", sortBy);
        params.put("sortOrder", sortOrder);

        params.put("allIdFlg", String.valueOf(allIds));
        if(!allIds) {
            params.put("thumbSizeList", this.thumbSize);
            params.put("offset", String.valueOf(offset));
            // Example: limit 0 sends "1" and limit 50 sends "50".
            params.put("limit", String.valueOf(this.limit > 0 ? this.limit : 1));
        }

        HashMap<String, HashMap<String, String>> jsondata = new HashMap<>();
        jsondata.put("GetAlbumItems", params);

        FormBody formBody = new FormBody.Builder()
                .add("jsondata", new JSONObject(jsondata).toString())
                .build();

        return HttpRequestBuilder.newBuilder()
                .url(ServerUrls.getNisCommonUrl())
                .post(formBody)
                .build();
    }




    @Override
    protected void onPostExecute() {
        if(super.listener != null) {
            String nisStatusCode = null;
            // The NIS code stays null when nothing was parsed or the reply lacks a GetAlbumItems
            // part.
            if(result!=null && result.getGetAlbumItems() != null) {
                nisStatusCode = result.getGetAlbumItems().getCode();
            }
            super.listener.onResult(resultCode, nisStatusCode, result);
        }

        // cleanup() runs only after the listener has received the result.
        cleanup();
    }



    @Override
    protected boolean isRetryable() {
        return true;
    }







    /**
     * Returns the base-class succeeded flag; within this method running is cleared directly only
     * for an unknown status.
     */
    @Override
    public boolean process() throws NetworkErrorException, IOException, InterruptedException {
        List<Item> itemList = null;
        Album album = null;
        // Becomes true on the first successful page, so the album reset below runs once per call
        // rather than once per page.
        boolean getting_id_list_first = false;


        prepare();
        // The request is rebuilt on each pass, so an advanced offset fetches the next page. Paging
        // and re-login both go round again, and each finished branch calls notifyListener()
        // before continuing.
        while(running) {
            Request request = buildRequest();
            final Response response = HttpClientHolder.getClient().newCall(request).execute();
            String json = readBody(response);
            AppLog.logDebugCompact(this, json);

            Gson parser = new Gson();
            result = parser.fromJson(json, ResGetAlbumItems.class);

            if (result.getStatus().equals(ResultCode.SUCCESS.getValue())) {
                // A success status whose GetAlbumItems code differs from NSSCS00001 is reported
                // with resultCode SUCCESS, leaving cache and list untouched.
                if(result.getGetAlbumItems().getCode().equals("NSSCS00001") == false){
                    notifyListener();
                    resultCode = ResultCode.SUCCESS;
                    AppLog.logVerbose(this, "process success");
                    continue;
                }

                // The ID-only result goes to the listener as it is, with no cache update.
                if(allIds){
                    notifyListener();
                    resultCode = ResultCode.SUCCESS;
                    AppLog.logVerbose(this, "process success");
                    continue;
                }

                album = result.getGetAlbumItems().getAlbum();
                itemList = result.getGetAlbumItems().getItems();
                int itemCount = 0;
                if(getting_id_list_first == false){
                    getting_id_list_first = true;
                    // itemListから該当アルバムの対象画像を取得しサムネイルを置換
                    if(!TextUtils.isEmpty(album.getThumbItemId()) ) {
                        for (Item item : itemList) {
                            if (TextUtils.equals(album.getThumbItemId(), item.getItemId())){
                                PhotoItem photoItem = new PhotoItem(item);
                                if(photoItem.getThumbUrl() != null && !TextUtils.isEmpty(photoItem.getThumbUrl().getUrl320240())) {
                                    List<ThumbUrl> t = new ArrayList<>();
                                    ThumbUrl thumbUrl = new ThumbUrl();
                                    thumbUrl.setUrl320240(photoItem.getImageUrl(PhotoItem.ImageSize.Small, photoItem.getOrientation()));
                                    t.add(thumbUrl);
                                    album.setThumbUrlList(t);
                                }
                                break;
                            }
                        }
                    }
                    // Stores the album, marks it invalid and drops its item mappings before any
                    // page is written; a full fetch also drops its sections, which are saved again
                    // once the last page arrives.
                    DataCache.getCacheStore().replaceAlbum(album, null);
                    DataCache.getCacheStore().invalidateAlbum(albumId);
                    DataCache.getCacheStore().deleteAlbumItemMappings(albumId);

                    if (fetchAll) {
                        DataCache.getCacheStore().deleteSections(albumId);
                    }
                }

                // itemCount is the album's total, not this page's size; a negative total skips the
                // block below and goes straight to the completion check.
                itemCount = album.getItemCount();
                result.setItemCount(itemCount);
                if (itemCount >= 0) {
                    if(withThumbs) {
                        // Example: 250 items with limit 100 move offset from 0 to 100, 200 and
                        // then 250 over three passes.
                        offset += itemList.size();
                        listener.setGrouping(SortBy.fromValue(album.getSortBy()));
                        listener.setSortOrder(SortOrder.fromValue(album.getSortOrder()));
                        // A full fetch appends each page without notifying, so the loop requests
                        // again until the completion check below ends it.
                        if (fetchAll) {
                            listener.setCount(itemCount);
                            listener.appendItems(itemList);
                        }else{
                            // A single thumbnail page drops stored sections when the list groups
                            // by date, then marks the album valid.
                            if (listener.hasDateGroups()){
                                DataCache.getCacheStore().deleteSections(albumId);
                            }
                            DataCache.getCacheStore().validateAlbum(albumId);

                            notifyListener();
                            resultCode = ResultCode.SUCCESS;
                            AppLog.logVerbose(this, "process success");
                            continue;
                        }
                    }else{
                        if (limit > 0) {
                            // Writes the page at the current offset to the album, the album-item
                            // mapping and the item store, then into the AlbumList; this path never
                            // advances offset.
                            if (listener != null) { // アイテムリストを端末に保存するための処理
                                if(!TextUtils.isEmpty(album.getThumbItemId()) ) {
                                    for (Item item : itemList) {
                                        if (TextUtils.equals(album.getThumbItemId(), item.getItemId())){
                                            PhotoItem photoItem = new PhotoItem(item);
                                            if(photoItem.getThumbUrl() != null && !TextUtils.isEmpty(photoItem.getThumbUrl().getUrl320240())) {
                                                List<ThumbUrl> t = new ArrayList<>();
                                                ThumbUrl thumbUrl = new ThumbUrl();
                                                thumbUrl.setUrl320240(photoItem.getImageUrl(PhotoItem.ImageSize.Small, photoItem.getOrientation()));
                                                t.add(thumbUrl);
                                                album.setThumbUrlList(t);
                                            }
                                            break;
                                        }
                                    }
                                }

                                DataCache.getCacheStore().replaceAlbum(album, null);
                                DataCache.getCacheStore().replaceAlbumItems(albumId, itemList, offset);
                                DataCache.getCacheStore().replaceItems(itemList);

                                listener.putItems(offset, itemList);

                                if (sortNeeded) {
                                    listener.updateItemInfos(itemList, offset);
                                }

                            }

                            // Records whether the page had items and, if so, the first item's ID.
                            result.setExistItemFlg(itemList.size() != 0);
                            if (result.checkExistItem()) {
                                result.setItemId(itemList.get(0).getItemId());
                            }
                        } else {
                            // Here only a one-item page was requested; if the album total differs
                            // from the listener's count, all stored item infos are cleared.
                            if (listener != null && listener.getCount() != itemCount) {
                                DataCache.getCacheStore().deleteAllItemInfos();
                            }
                            result.setExistItemFlg(itemList.size() != 0);
                            if (result.checkExistItem()) {
                                result.setItemId(itemList.get(0).getItemId());
                            }
                        }

                        notifyListener();
                        resultCode = ResultCode.SUCCESS;
                        AppLog.logVerbose(this, "process success");
                        continue;
                    }
                }

                // 全件取得が終わったらグループ情報を保存
                if(withThumbs && fetchAll && (itemCount <= 0 || itemCount <= offset || itemList.isEmpty())){
                    if(!TextUtils.isEmpty(album.getThumbItemId()) ) {
                        for (Item item : itemList) {
                            if (TextUtils.equals(album.getThumbItemId(), item.getItemId())){
                                PhotoItem photoItem = new PhotoItem(item);
                                if(photoItem.getThumbUrl() != null && !TextUtils.isEmpty(photoItem.getThumbUrl().getUrl320240())) {
                                    List<ThumbUrl> t = new ArrayList<>();
                                    ThumbUrl thumbUrl = new ThumbUrl();
                                    thumbUrl.setUrl320240(photoItem.getImageUrl(PhotoItem.ImageSize.Small, photoItem.getOrientation()));
                                    t.add(thumbUrl);
                                    album.setThumbUrlList(t);
                                }
                                break;
                            }
                        }
                    }
                    DataCache.getCacheStore().replaceAlbum(album, null);
                    DataCache.getCacheStore().replaceSections(albumId, listener.getGroups());
                    DataCache.getCacheStore().validateAlbum(albumId);

                    notifyListener();
                    resultCode = ResultCode.SUCCESS;
                    AppLog.logVerbose(this, "process success");
                } else if (!(withThumbs && fetchAll)) {
                    notifyListener();
                    resultCode = ResultCode.SUCCESS;
                    AppLog.logVerbose(this, "process success");
                }
                continue;
            } else if (result.getStatus().equals(ResultCode.ERROR_API.getValue())) {
                resultCode = ResultCode.ERROR_API;
                AppLog.logError(this, "API error");

                // Either session code triggers a re-login; any other system error code is reported
                // as ERROR_API.
                if(result.getSystemError().getCode().equals("NSSYS00201") ||
                        result.getSystemError().getCode().equals("NSSYS00101")){

                    // The latch lets this worker thread wait for the LoginTask callback, which
                    // counts it down on every path.
                    final CountDownLatch findLatch = new CountDownLatch(1);
                    loginTask = new LoginTask();
                    // The lambda parameter resultCode hides the field, so the field is set through
                    // this.resultCode, where this is still the enclosing task.
                    loginTask.setListener((resultCode, resLogin) -> {
                        if (resultCode == ResultCode.SUCCESS) {
                            if (resLogin.getLogin().getCode().equals("NSSCS00001")) {
                                AuthSession authData = new AuthSession();
                                // Builds a fresh session from the cached session data plus the new
                                // token, then stores it in DataCache.
                                authData.setData(DataCache.getNisSession().getData());
                                authData.setSessionToken(resLogin.getLogin().getTokenId());;

                                DataCache.setNisSession(authData);
                            } else {
                                // A login that succeeded at transport level but returned another
                                // code ends as ERROR_NIS_API_INV_SESSION_TOKEN.
                                notifyListener();
                                this.resultCode = ResultCode.ERROR_NIS_API_INV_SESSION_TOKEN;
                            }
                        } else {
                            notifyListener();
                        }
                        findLatch.countDown();
                    });
                    loginTask.execute();
                    // May throw InterruptedException, which process() declares.
                    findLatch.await();
                } else {
                    notifyListener();
                }
                // After a token refresh the loop sends the same request again with the same
                // offset.
                continue;
            } else {
                // An unknown status stops the loop directly, without notifyListener().
                running = false;
                resultCode = ResultCode.ERROR_FATAL;
                AppLog.logError(this, "unknown Status Code:" + result.getStatus());
            }
        }
        return succeeded;
    }




}
