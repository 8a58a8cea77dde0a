/*
 * Gives screens one shared entry point for service and device requests. Each public method
 * converts the caller's groups and items for RequestDispatcher, starts the request with a new
 * callback, and passes the callback's end (and sometimes its progress) back to the caller's
 * listener. Every callback is first registered with track under its owner and under a key built
 * from the operation and arguments. finish unregisters it and decides whether the owner is still
 * told, so detached or cancelled callers get nothing. Transfers and the video URL step also store
 * a cancel action in cancellers, which the cancel methods run outside the lock.
 */
package com.velviro.gadget.mypt.loader;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;

import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.model.item.LocalItem;
import com.velviro.gadget.mypt.service.UploadCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import album.model.PhotoItem;

import api.nis.RequestDispatcher;
import app.model.ApiResult;
import app.model.ShareSettings;
import app.model2.MediaItem;
import app.model2.MediaObject;
import app.model2.UserInfo;
import app.model3.LocalMediaItem;
import app.nis.request.VideoUrlTask;

/**
 * The screens' way to the service and the device: each call hands the request on to
 * RequestDispatcher and reports its end to the caller's listener, with this loader as the source
 * and the caller's own group and item objects. removeListener and cancel detach a caller from
 * every request it started; the cancel methods with arguments detach one request.
 */
public class ImageLoader {

    /** Result message of a share request that succeeded. */
    private static final String SHARE_SUCCESS = "NSSCS00001";

    /**
     * Created lazily by getInstance; all callers share this one loader and so share its request
     * and cancel maps.
     */
    private static ImageLoader instance;

    /**
     * The dispatcher callbacks started for each caller, by request key (operation and arguments),
     * so they can be detached again.
     */
    private final HashMap<ContentListener, HashMap<String, RequestDispatcher.Listener>> requests =
            new HashMap<ContentListener, HashMap<String, RequestDispatcher.Listener>>();

    /** Cancel actions of requests that RequestDispatcher.removeListener does not stop. */
    private final HashMap<RequestDispatcher.Listener, Runnable> cancellers =
            new HashMap<RequestDispatcher.Listener, Runnable>();

    /**
     * Receiver for clear when the caller passes no listener; null until setCacheChangeListener is
     * called, and it can be replaced at any time.
     */
    private CacheChangeListener cacheChangeListener;

    /**
     * Created on the first transfer by transferHandler() and reused after that, so upload,
     * download and saveItemToPhone all start and cancel through one handler.
     */
    private RequestDispatcher.DispatchHandler transferHandler;

    /**
     * Private so that getInstance is the only way to get a loader.
     */
    private ImageLoader() {
    }

    /**
     * Synchronized on the class, so two threads calling it first at the same time cannot create
     * two loaders with separate request maps.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Looked up on each call rather than stored in a field, so the loader uses whatever instance
     * RequestDispatcher.getInstance returns at that moment.
     */
    private static RequestDispatcher dispatcher() {
        return RequestDispatcher.getInstance();
    }

    /**
     * Same rule as the dispatcher: a finishing activity or a detached fragment gets no callback.
     */
    private static boolean isAlive(Object listener) {
        // A null owner can never be told anything, so its results are dropped.
        if (listener == null) {
            return false;
        }
        if (listener instanceof Activity) {
            return !((Activity) listener).isFinishing();
        }
        if (listener instanceof Fragment) {
            return ((Fragment) listener).isAdded();
        }
        if (listener instanceof androidx.fragment.app.Fragment) {
            return ((androidx.fragment.app.Fragment) listener).isAdded();
        }
        // Any other listener type, such as a plain object or view, counts as alive for as long as
        // it is registered.
        return true;
    }

    private static String key(Object... parts) {
        // Arrays.deepToString prints nested arrays element by element, so key("add", "A/9", new
        // String[] {"x", "y"}) gives "[add, A/9, [x, y]]". Two calls with equal id arrays
        // therefore share one key, even when the arrays are different objects.
        return Arrays.deepToString(parts);
    }

    private static String itemKey(Item item) {
        // Keys depend only on the id, so two Item objects with the same id map to the same request
        // of an owner, and either one can be used to cancel it.
        return item.getId();
    }

    private static String groupKey(ItemGroup group) {
        // A null group gives null, which key prints as "null". A group whose getType() gives A and
        // whose getId() gives 9 yields "A/9", so groups of different types that share an id keep
        // separate keys.
        return group == null ? null : group.getType() + "/" + group.getId();
    }

    /**
     * Registers the dispatcher callback of one request of owner. A request with the same key
     * that is still running keeps running; the newer callback replaces it for this owner.
     */
    private synchronized <T extends RequestDispatcher.Listener> T track(ContentListener owner, String key, T callback) {
        HashMap<String, RequestDispatcher.Listener> map = requests.get(owner);
        // The owner's first running request creates its map; detach, detachAll and finish remove
        // the map again once it is empty.
        if (map == null) {
            map = new HashMap<String, RequestDispatcher.Listener>();
            requests.put(owner, map);
        }
        // Putting a callback under an existing key drops the older callback from the map. When
        // that older request ends, finish finds it unknown and returns false, so only the newer
        // request reaches the owner. The older request itself is not stopped.
        map.put(key, callback);
        // The callback is returned unchanged, so callers can register it and hand it to the
        // dispatcher in one expression.
        return callback;
    }

    /**
     * Forgets a finished request; tells whether the owner is still there to be told.
     */
    private synchronized boolean finish(ContentListener owner, RequestDispatcher.Listener callback) {
        HashMap<String, RequestDispatcher.Listener> map = requests.get(owner);
        boolean known = false;
        if (map != null) {
            // The callback's key is not known here, so every entry is scanned and compared by
            // identity, and each entry holding this callback is removed.
            Iterator<Map.Entry<String, RequestDispatcher.Listener>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                if (it.next().getValue() == callback) {
                    it.remove();
                    known = true;
                }
            }
            // Dropping the empty map keeps requests from holding on to owners that have nothing
            // left running.
            if (map.isEmpty()) {
                requests.remove(owner);
            }
        }
        // The cancel action is dropped whether or not the request was still registered, so a
        // transfer that has ended can no longer be cancelled.
        cancellers.remove(callback);
        // A request that was detached earlier (known is false), or an owner that is finishing or
        // detached, yields false and the result is swallowed. For example, after
        // cancelItemGroupLoad the late onGetItemsEnd reports nothing.
        return known && isAlive(owner);
    }

    /**
     * Progress of a request: told only while the request is still registered.
     */
    private synchronized boolean isActive(ContentListener owner, RequestDispatcher.Listener callback) {
        HashMap<String, RequestDispatcher.Listener> map = requests.get(owner);
        // Unlike finish, nothing is removed here, since more progress reports and an end are still
        // to come.
        return map != null && map.containsValue(callback) && isAlive(owner);
    }

    /**
     * Removes only the entry under key and returns its callback, or null when the owner has no
     * such request; the caller decides how to stop it.
     */
    private synchronized RequestDispatcher.Listener detach(ContentListener owner, String key) {
        HashMap<String, RequestDispatcher.Listener> map = requests.get(owner);
        if (map == null) {
            return null;
        }
        RequestDispatcher.Listener callback = map.remove(key);
        if (map.isEmpty()) {
            requests.remove(owner);
        }
        return callback;
    }

    /**
     * Takes the owner's whole map at once under the lock and returns a copy of its callbacks, so
     * the caller can stop them without holding the lock. An unknown owner gives an empty list.
     */
    private synchronized ArrayList<RequestDispatcher.Listener> detachAll(ContentListener owner) {
        HashMap<String, RequestDispatcher.Listener> map = requests.remove(owner);
        return map != null ? new ArrayList<RequestDispatcher.Listener>(map.values())
                : new ArrayList<RequestDispatcher.Listener>();
    }

    /**
     * Removes and returns the cancel action, or null for a request that has none, so a stored
     * action can be taken and run at most once.
     */
    private synchronized Runnable takeCanceller(RequestDispatcher.Listener callback) {
        return cancellers.remove(callback);
    }

    private static int shareResult(String resultMessage) {
        // Any other message, including null, maps to -1, because equals is called on the constant.
        return SHARE_SUCCESS.equals(resultMessage) ? 0 : -1;
    }

    /**
     * Synchronized so that concurrent first transfers share one handler instead of each creating
     * its own.
     */
    private synchronized RequestDispatcher.DispatchHandler transferHandler() {
        if (transferHandler == null) {
            transferHandler = new RequestDispatcher.DispatchHandler(dispatcher());
        }
        return transferHandler;
    }

    // ------------------------------------------------------------------ listeners

    /**
     * Detaches the listener from all its requests; requests nobody else waits for are dropped.
     */
    public void removeListener(ContentListener listener) {
        // Cancel actions are taken and thrown away without running, so transfers keep going but
        // their progress and results no longer reach this listener.
        for (RequestDispatcher.Listener callback : detachAll(listener)) {
            takeCanceller(callback);
            dispatcher().removeListener(callback);
        }
    }

    /**
     * Like removeListener, and also stops the transfers the listener started.
     */
    public void cancel(ContentListener listener) {
        for (RequestDispatcher.Listener callback : detachAll(listener)) {
            // Running the cancel action asks the dispatcher to stop the upload, download or save,
            // or cancels the video URL task, before the callback is removed from the dispatcher.
            Runnable canceller = takeCanceller(callback);
            if (canceller != null) {
                canceller.run();
            }
            dispatcher().removeListener(callback);
        }
    }

    public void setCacheChangeListener(CacheChangeListener listener) {
        this.cacheChangeListener = listener;
    }

    // ------------------------------------------------------------------ cache and account

    /**
     * Deletes the cached data (see RequestDispatcher.deleteData). The result goes to the given
     * listener, or to the one set with setCacheChangeListener when none is given.
     */
    public void clear(boolean first, boolean second, UserInfo userInfo, CacheChangeListener listener) {
        // A listener passed here takes precedence over the one set with setCacheChangeListener.
        // The choice is fixed when the request starts, so a later setCacheChangeListener does not
        // redirect a clear already running.
        final CacheChangeListener target = listener != null ? listener : cacheChangeListener;
        // With no target at all, a new anonymous owner still lets track and finish register and
        // unregister the request; the result is then dropped by the target check below.
        final ContentListener owner = target != null ? target : new ContentListener() { };
        // Keyed by the two flags only, so a second clear with the same flags for the same owner
        // replaces the first one in the map, and only its end is reported.
        dispatcher().deleteData(first, second, userInfo, track(owner, key("clear", first, second),
                new RequestDispatcher.DeleteDataListener() {
                    @Override
                    public void onDeleteDataEnd(RequestDispatcher d, boolean firstFlag, boolean secondFlag,
                            UserInfo info, int messageCode) {
                        if (finish(owner, this) && target != null) {
                            target.onCacheCleared(ImageLoader.this, firstFlag, secondFlag, info, messageCode);
                        }
                    }
                }));
    }

    /**
     * Measures the bytes the cache takes on the device.
     */
    public void calculateCacheSize(final CacheSizeListener listener) {
        // One fixed key per owner: a second call before the first ends leaves only the newer
        // callback registered, and only its size is reported.
        dispatcher().calculateCacheSize(track(listener, key("cacheSize"), new RequestDispatcher.CalculateCacheSizeListener() {
            @Override
            public void onCalculateCacheSizeEnd(RequestDispatcher d, int messageCode, long size) {
                if (finish(listener, this)) {
                    listener.onCacheSizeCalculated(ImageLoader.this, messageCode, size);
                }
            }
        }));
    }

    // ------------------------------------------------------------------ groups

    /**
     * Loads the child groups of group, reporting progress and the end.
     */
    public void loadAlbums(final ItemGroup group, final AlbumListLoadListener listener) {
        // Progress and end are both reported with the caller's own group object, not with the
        // MediaObject the dispatcher hands back.
        dispatcher().getItemGroupList(ItemRepository.toMediaObject(group),
                track(listener, key("albums", groupKey(group)), new RequestDispatcher.ItemGroupListListener() {
                    @Override
                    public void onGetItemGroupListEnd(RequestDispatcher d, MediaObject itemGroup, int messageCode) {
                        if (finish(listener, this)) {
                            listener.onAlbumLoaded(ImageLoader.this, group, messageCode);
                        }
                    }

                    @Override
                    public void onGetItemGroupListNotified(RequestDispatcher d, MediaObject itemGroup, int arg1,
                            int arg2) {
                        // Progress uses isActive, so it stops once removeListener or cancel has
                        // detached the listener, even while the request itself may still be
                        // running.
                        if (isActive(listener, this)) {
                            listener.onAlbumLoadProgress(ImageLoader.this, group, arg1, arg2);
                        }
                    }
                }));
    }

    /**
     * Loads the group's first (second=false) or second thumbnail.
     */
    public void loadThumbnail(ItemGroup group, boolean second, ItemGroupThumbnailListener listener) {
        // false maps to index 0 and true to index 1, so the listener gets back the same boolean
        // that was passed in.
        loadThumbnail(group, second ? 1 : 0, listener);
    }

    /**
     * Loads the group's thumbnail at index; the listener is told whether it was not the first.
     */
    public void loadThumbnail(final ItemGroup group, int index, final ItemGroupThumbnailListener listener) {
        // The index is part of the key, so the first and second thumbnails of one group can load
        // side by side for one listener without replacing each other.
        dispatcher().getItemGroupImage(ItemRepository.toMediaObject(group), index,
                track(listener, key("thumbnail", groupKey(group), index),
                        new RequestDispatcher.ItemGroupImageListener() {
                    @Override
                    public void onGetItemGroupImageEnd(RequestDispatcher d, MediaObject itemGroup, int imageIndex,
                            int messageCode, BitmapDrawable image) {
                        if (finish(listener, this)) {
                            // imageIndex != 0 turns the index back into a flag: index 0 reports
                            // false, and index 1 or any higher index reports true.
                            listener.onThumbnailLoaded(ImageLoader.this, group, imageIndex != 0, messageCode, image);
                        }
                    }
                }));
    }

    /**
     * Loads the positions of the items of the group named groupId.
     */
    public void loadGroupItems(String groupId, final LoadListener listener) {
        // Keyed by the plain group id rather than groupKey; the id the dispatcher gives back is
        // passed on as target, with no group object.
        dispatcher().getNonEmptyAlbumIndices(groupId, track(listener, key("groupItems", groupId),
                new RequestDispatcher.NonEmptyAlbumIndicesListener() {
                    @Override
                    public void onGetNonEmptyAlbumIndicesEnd(RequestDispatcher d, String target, int messageCode,
                            int[] itemCodes, String message) {
                        if (finish(listener, this)) {
                            listener.onGroupItemsLoaded(ImageLoader.this, target, messageCode, itemCodes, message);
                        }
                    }
                }));
    }

    /**
     * Reads the information of group (in parent) again.
     */
    public void updateItemGroup(final ItemGroup parent, final ItemGroup group, final ItemGroupChangeListener listener) {
        // A null parent is passed on as null rather than converted, and its part of the key prints
        // as null.
        dispatcher().getItemGroupInfo(parent == null ? null : ItemRepository.toMediaObject(parent),
                ItemRepository.toMediaObject(group),
                track(listener, key("info", groupKey(parent), groupKey(group)),
                        new RequestDispatcher.ItemGroupInfoListener() {
                    @Override
                    public void onGetItemGroupInfoEnd(RequestDispatcher d, MediaObject p, MediaObject itemGroup,
                            int messageCode) {
                        if (finish(listener, this)) {
                            listener.onItemGroupUpdated(ImageLoader.this, parent, group, messageCode);
                        }
                    }
                }));
    }

    /**
     * Loads count items of group from start.
     */
    public void loadItems(final ItemGroup group, int start, int count, final ItemGroupLoadListener listener) {
        // start and count are in the key, so cancelItemGroupLoad called with the same three
        // arguments finds exactly this page, while other pages of the same group keep loading.
        dispatcher().getItems(ItemRepository.toMediaObject(group), start, count,
                track(listener, key("items", groupKey(group), start, count), new RequestDispatcher.ItemsListener() {
                    @Override
                    public void onGetItemsEnd(RequestDispatcher d, MediaObject itemGroup, int offset, int limit,
                            int messageCode) {
                        if (finish(listener, this)) {
                            // offset and limit are passed on as the dispatcher reports them,
                            // together with the caller's group object.
                            listener.onItemGroupLoaded(ImageLoader.this, group, offset, limit, messageCode);
                        }
                    }
                }));
    }

    /**
     * Detaches the listener from the page loadItems asked for.
     */
    public void cancelItemGroupLoad(ItemGroup group, int start, int count, ItemGroupLoadListener listener) {
        // Only the dispatcher callback is removed, since loadItems registers no cancel action.
        // Even if the request still ends, finish no longer finds the entry and reports nothing.
        RequestDispatcher.Listener callback = detach(listener, key("items", groupKey(group), start, count));
        if (callback != null) {
            dispatcher().removeListener(callback);
        }
    }

    /**
     * Sorts the group's items; useCache is handed back with the result.
     */
    public void sortItems(final ItemGroup group, String sortBy, String sortOrder, final boolean useCache,
            final SortListener listener) {
        // The key holds only the group, so a new sort of the same group by the same listener
        // replaces an unfinished one as far as reporting goes.
        dispatcher().updateItemSort(ItemRepository.toMediaObject(group), sortBy, sortOrder,
                track(listener, key("sort", groupKey(group)), new RequestDispatcher.UpdateItemSortListener() {
                    @Override
                    public void onUpdateItemSortEnd(RequestDispatcher d, MediaObject itemGroup, String sortKey,
                            String order, int messageCode) {
                        if (finish(listener, this)) {
                            // useCache is never sent to the dispatcher; it is captured when the
                            // call is made and returned unchanged with the result.
                            listener.onSortChanged(ImageLoader.this, group, sortKey, order, useCache, messageCode);
                        }
                    }
                }));
    }

    /**
     * Creates a folder or an album named name under parent.
     */
    public void createItemGroup(final ItemGroup parent, String name,
            boolean flag, final ItemGroupSaveListener listener) {
        // The name is part of the key, so creating two differently named groups under one parent
        // runs and reports both.
        dispatcher().addItemGroup(ItemRepository.toMediaObject(parent), name, flag,
                track(listener, key("create", groupKey(parent), name), new RequestDispatcher.AddItemGroupListener() {
                    @Override
                    public void onAddItemGroupEnd(RequestDispatcher d, MediaObject p, String groupName,
                            boolean groupFlag, int messageCode, String groupId) {
                        if (finish(listener, this)) {
                            // groupId is the id the dispatcher gives the newly created group;
                            // parent is the caller's object.
                            listener.onItemGroupSaved(ImageLoader.this, parent, groupName, groupFlag, messageCode,
                                    groupId);
                        }
                    }
                }));
    }

    /**
     * Renames a folder or an album.
     */
    public void rename(final ItemGroup group, String name, final RenameItemGroupListener listener) {
        // Keyed by the group only, so a second rename of the same group before the first ends
        // reports only the second.
        dispatcher().renameItemGroup(ItemRepository.toMediaObject(group), name,
                track(listener, key("rename", groupKey(group)), new RequestDispatcher.RenameItemGroupListener() {
                    @Override
                    public void onRenameItemGroupEnd(RequestDispatcher d, MediaObject itemGroup, String newName,
                            int messageCode) {
                        if (finish(listener, this)) {
                            listener.onSaveResult(ImageLoader.this, group, newName, messageCode);
                        }
                    }
                }));
    }

    /**
     * Deletes a folder or an album (see RequestDispatcher.deleteItemGroup for the flags).
     */
    public void deleteItemGroup(final ItemGroup group, boolean firstFlag, boolean secondFlag,
            final ItemGroupDeleteListener listener) {
        // Both flags go to the dispatcher unchanged, and the dispatcher's own copies are what the
        // listener gets back.
        dispatcher().deleteItemGroup(ItemRepository.toMediaObject(group), firstFlag, secondFlag,
                track(listener, key("delete", groupKey(group)), new RequestDispatcher.DeleteItemGroupListener() {
                    @Override
                    public void onDeleteItemGroupEnd(RequestDispatcher d, MediaObject itemGroup, boolean first,
                            boolean second, int messageCode) {
                        if (finish(listener, this)) {
                            listener.onItemGroupDeleted(ImageLoader.this, group, first, second, messageCode);
                        }
                    }
                }));
    }

    /**
     * Adds the items to the album.
     */
    public void addItems(final ItemGroup album, String[] itemIds, final AddItemsListener listener) {
        // album is dereferenced for its name while the arguments are evaluated, so a null album
        // throws before any request is registered. itemIds is part of the key through
        // deepToString.
        dispatcher().addItemsToAlbum(ItemRepository.toMediaObject(album), album.getName(), itemIds,
                track(listener, key("add", groupKey(album), itemIds), new RequestDispatcher.AlbumAddListener() {
                    @Override
                    public void onAddItemsToAlbumEnd(RequestDispatcher d, MediaObject mediaObject, String albumName,
                            String[] contentIds, int messageCode) {
                        if (finish(listener, this)) {
                            // contentIds are the ids the dispatcher reports, given to the listener
                            // with the caller's album object.
                            listener.onItemsAdded(ImageLoader.this, album, contentIds, messageCode);
                        }
                    }
                }));
    }

    /**
     * Deletes the items from the group; flag is handed on to the dispatcher.
     */
    public void deleteItems(final ItemGroup group, String[] itemIds, boolean flag, final DeleteListener listener) {
        // flag goes to the dispatcher as is; the listener receives the ids and flag the dispatcher
        // reports back.
        dispatcher().deleteItems(ItemRepository.toMediaObject(group), itemIds, flag,
                track(listener, key("deleteItems", groupKey(group), itemIds),
                        new RequestDispatcher.DeleteItemsListener() {
                    @Override
                    public void onDeleteItemsEnd(RequestDispatcher d, MediaObject itemGroup, String[] ids,
                            boolean resultFlag, int messageCode) {
                        if (finish(listener, this)) {
                            listener.onItemsDeleted(ImageLoader.this, group, ids, resultFlag, messageCode);
                        }
                    }
                }));
    }

    /**
     * Moves album from source to destination.
     */
    public void moveAlbum(final ItemGroup source, final ItemGroup destination, final ItemGroup album,
            final AlbumMoveListener listener) {
        // The dispatcher takes the album first and then source and destination, while this method
        // takes source first. The listener gets all three back in the caller's own order and as
        // the caller's objects.
        dispatcher().moveAlbum(ItemRepository.toMediaObject(album), ItemRepository.toMediaObject(source),
                ItemRepository.toMediaObject(destination),
                track(listener, key("move", groupKey(album)), new RequestDispatcher.MoveAlbumListener() {
                    @Override
                    public void onMoveAlbumEnd(RequestDispatcher d, MediaObject movedAlbum, MediaObject sourceGroup,
                            MediaObject destinationGroup, int messageCode) {
                        if (finish(listener, this)) {
                            listener.onAlbumMoved(ImageLoader.this, album, source, destination, messageCode);
                        }
                    }
                }));
    }

    /**
     * Moves the item at index to position order in the group.
     */
    public void moveItem(final ItemGroup group, int index, int order, final ItemOrderListener listener) {
        // index and order are both in the key, so different moves within one group are tracked
        // separately for the same listener.
        dispatcher().changeItemOrder(ItemRepository.toMediaObject(group), index, order,
                track(listener, key("order", groupKey(group), index, order),
                        new RequestDispatcher.ChangeItemOrderListener() {
                    @Override
                    public void onChangeItemOrderEnd(RequestDispatcher d, MediaObject itemGroup, int resultIndex,
                            int resultOrder, int messageCode) {
                        if (finish(listener, this)) {
                            listener.onItemMoved(ImageLoader.this, group, resultIndex, resultOrder,
                                    messageCode);
                        }
                    }
                }));
    }

    /**
     * Finds where the items between from and to stand in the group.
     */
    public void loadItemRange(final ItemGroup group, int from, int to, final ItemRangeListener listener) {
        dispatcher().getItemPosition(ItemRepository.toMediaObject(group), from, to,
                track(listener, key("range", groupKey(group), from, to), new RequestDispatcher.ItemPositionListener() {
                    @Override
                    public void onGetItemPositionEnd(RequestDispatcher d, MediaObject itemGroup, int index,
                            int fromIndex, int messageCode, int page, MediaItem item) {
                        if (finish(listener, this)) {
                            // The MediaItem the dispatcher found is wrapped in a new Item; a null
                            // item stays null.
                            listener.onItemPositionLoaded(ImageLoader.this, group, index, fromIndex, messageCode, page,
                                    item == null ? null : new Item(item));
                        }
                    }
                }));
    }

    /**
     * Checks whether the group can be shown as a slide show.
     */
    public void checkSlideShow(final ItemGroup group, final SlideShowCheckListener listener) {
        // result is the dispatcher's yes or no, passed on together with messageCode and the
        // caller's group.
        dispatcher().checkItemGroup(ItemRepository.toMediaObject(group),
                track(listener, key("check", groupKey(group)), new RequestDispatcher.ItemGroupCheckListener() {
                    @Override
                    public void onItemGroupCheckEnd(RequestDispatcher d, MediaObject itemGroup, int messageCode,
                            boolean result) {
                        if (finish(listener, this)) {
                            listener.onSlideShowAvailable(ImageLoader.this, group, messageCode, result);
                        }
                    }
                }));
    }

    // ------------------------------------------------------------------ phone albums

    /**
     * Reads the phone's albums, reporting each batch and then their number.
     */
    public void loadAlbums(final AlbumCountListener listener) {
        // The library list is read from DataCache before the request and read again at the end, so
        // the total reflects the list as the scan left it.
        final MediaObject library = DataCache.getLocalLibraryList(null);
        dispatcher().getItemGroupList(library, track(listener, key("localAlbums"),
                new RequestDispatcher.ItemGroupListListener() {
                    @Override
                    public void onGetItemGroupListEnd(RequestDispatcher d, MediaObject itemGroup, int messageCode) {
                        if (finish(listener, this)) {
                            MediaObject list = DataCache.getLocalLibraryList(null);
                            // the scan keeps the number of phone albums as the list's height
                            int total = list != null ? list.getHeightValue() : 0;
                            // Sent as a last change whose start equals the total and whose count
                            // is zero; for example, 12 albums gives (12, 12, 0), followed by the
                            // count report.
                            listener.onAlbumsChanged(ImageLoader.this, total, total, 0);
                            listener.onAlbumCountLoaded(ImageLoader.this, messageCode);
                        }
                    }

                    @Override
                    public void onGetItemGroupListNotified(RequestDispatcher d, MediaObject itemGroup, int start,
                            int count) {
                        if (isActive(listener, this)) {
                            // The first argument is the number known so far: a batch starting at
                            // 20 with 10 albums reports (30, 20, 10).
                            listener.onAlbumsChanged(ImageLoader.this, start + count, start, count);
                        }
                    }
                }));
    }

    /**
     * Reads a phone album again and then its items: the count first, then the items read, then a
     * batch of zero. preview is handed back with each report.
     */
    public void loadItems(final ItemGroup album, final boolean preview, final AlbumListener listener) {
        // The parent is the phone library list from DataCache, not a caller group, and the key is
        // separate from the service-side "info" key.
        dispatcher().getItemGroupInfo(DataCache.getLocalLibraryList(null), ItemRepository.toMediaObject(album),
                track(listener, key("localInfo", groupKey(album)), new RequestDispatcher.ItemGroupInfoListener() {
                    @Override
                    public void onGetItemGroupInfoEnd(RequestDispatcher d, MediaObject parent, MediaObject itemGroup,
                            int messageCode) {
                        // A detached or finishing listener stops here, so the item load in the
                        // second step never starts.
                        if (!finish(listener, this)) {
                            return;
                        }
                        MediaObject list = ItemRepository.toMediaObject(album);
                        // The refreshed list's width is stored as the album's item count, and
                        // loadAlbumItems then asks for exactly that many items starting at 0.
                        album.setItemCount(list.getWidthValue());
                        listener.onItemCountLoaded(ImageLoader.this, album, preview, messageCode);
                        // Items are loaded only after a successful info read; any other code ends
                        // the sequence after the count report.
                        if (messageCode == 0) {
                            loadAlbumItems(album, preview, listener);
                        }
                    }
                }));
    }

    /**
     * Registered under its own key, so the listener still has a request it can be detached from
     * while the items load.
     */
    private void loadAlbumItems(final ItemGroup album, final boolean preview, final AlbumListener listener) {
        dispatcher().getItems(ItemRepository.toMediaObject(album), 0, album.getItemCount(),
                track(listener, key("localItems", groupKey(album)), new RequestDispatcher.ItemsListener() {
                    @Override
                    public void onGetItemsEnd(RequestDispatcher d, MediaObject itemGroup, int offset, int limit,
                            int messageCode) {
                        if (finish(listener, this)) {
                            listener.onItemsChanged(ImageLoader.this, album, preview, offset, limit);
                            // The zero-length batch at offset + limit marks the end: offset 0 and
                            // limit 25 reports (0, 25) and then (25, 0).
                            listener.onItemsChanged(ImageLoader.this, album, preview, offset + limit, 0);
                        }
                    }
                }));
    }

    /**
     * Loads the thumbnail of a photo or movie on the phone.
     */
    public void loadThumbnail(final LocalItem item, final LocalThumbnailListener listener) {
        // Phone items go through a LocalMediaItem built from their URI with image type 0, and are
        // keyed under their own operation name, so they never share a key with loadImage.
        dispatcher().getItemImage(LocalMediaItem.fromUri(item.getUri()), 0,
                track(listener, key("localThumbnail", item.getId()), new RequestDispatcher.ItemImageListener() {
                    @Override
                    public void onGetItemImageEnd(RequestDispatcher d, MediaItem mediaItem, int type, int messageCode,
                            BitmapDrawable image) {
                        if (finish(listener, this)) {
                            listener.onThumbnailLoaded(ImageLoader.this, item, messageCode, image);
                        }
                    }
                }));
    }

    // ------------------------------------------------------------------ items

    /**
     * Loads the item's image of the given type (thumbnail, preview, original ...).
     */
    public void loadImage(final Item item, final int type, final ImageListener listener) {
        // The type is in the key, so a thumbnail and an original of one item load side by side,
        // and cancel must be given the same type to find the request.
        dispatcher().getItemImage(ItemRepository.toMediaItem(item), type,
                track(listener, key("image", itemKey(item), type), new RequestDispatcher.ItemImageListener() {
                    @Override
                    public void onGetItemImageEnd(RequestDispatcher d, MediaItem mediaItem, int imageType,
                            int messageCode, BitmapDrawable image) {
                        if (finish(listener, this)) {
                            listener.onImageLoaded(ImageLoader.this, item, imageType, messageCode, image);
                        }
                    }
                }));
    }

    /**
     * Stops the image request loadImage made for this listener.
     */
    public void cancel(Item item, int type, ImageListener listener) {
        RequestDispatcher.Listener callback = detach(listener, key("image", itemKey(item), type));
        if (callback != null) {
            // The dispatcher is told to cancel this one image request with the same item, type and
            // callback it was started with, rather than only having its listener removed.
            dispatcher().cancelItemImage(ItemRepository.toMediaItem(item), type,
                    (RequestDispatcher.ItemImageListener) callback);
        }
    }

    /**
     * Reads the item's data again.
     */
    public void requestItem(final Item item, final ItemLoadListener listener) {
        dispatcher().refreshItem(ItemRepository.toMediaItem(item),
                track(listener, key("item", itemKey(item)), new RequestDispatcher.ItemRefreshListener() {
                    @Override
                    public void onItemRefreshEnd(RequestDispatcher d, MediaItem mediaItem, int messageCode) {
                        // A video also needs its playback URL (Item.getMetadata) before it plays.
                        if (messageCode == 0 && item.isVideo() && isActive(listener, this)) {
                            // The callback is not finished here. It stays registered under the
                            // item key, so cancelItem and cancel still reach the URL task, and
                            // onItemLoaded is sent only after the URL result.
                            requestVideoUrl(item, listener, this);
                        } else if (finish(listener, this)) {
                            listener.onItemLoaded(ImageLoader.this, item, messageCode);
                        }
                    }
                }));
    }

    /**
     * Fetches the video item's playback URL from the video server and keeps it in ItemRepository;
     * ends the requestItem request whose callback is given.
     */
    private void requestVideoUrl(final Item item, final ItemLoadListener listener,
            final RequestDispatcher.Listener callback) {
        // The task works on a PhotoItem wrapping the repository's MediaItem for this item.
        final VideoUrlTask task = new VideoUrlTask(new PhotoItem(ItemRepository.toMediaItem(item)));
        task.setListener(new VideoUrlTask.VideoUrlListener() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String url) {
                // Only a successful result updates the stored URL; a failed one still ends the
                // request, with the result code mapped by messageCodeOf.
                if (resultCode == ApiResult.ResultCode.SUCCESS) {
                    ItemRepository.setVideoUrl(item.getId(), url);
                }
                // finish uses the requestItem callback, so a cancelItem or removeListener that has
                // detached it makes the URL result silent.
                if (finish(listener, callback)) {
                    listener.onItemLoaded(ImageLoader.this, item, messageCodeOf(resultCode));
                }
            }
        });
        synchronized (this) {
            // The cancel action is stored before execute, so a cancel that comes right after the
            // start already finds it.
            cancellers.put(callback, new Runnable() {
                @Override
                public void run() {
                    task.cancel();
                }
            });
        }
        task.execute();
    }

    /**
     * The dispatcher's result code for a task result: 0 done, -2 offline, -9 maintenance, -1
     * failed.
     */
    private static int messageCodeOf(ApiResult.ResultCode resultCode) {
        // ERROR_OFFLINE and ERROR_NETWORK both become -2, and any result code not listed here
        // becomes -1.
        switch (resultCode) {
            case SUCCESS:
                return 0;
            case ERROR_OFFLINE:
            case ERROR_NETWORK:
                return -2;
            case ERROR_MAINTENANCE:
                return -9;
            default:
                return -1;
        }
    }

    /**
     * Stops the request requestItem made for this listener.
     */
    public void cancelItem(Item item, ItemLoadListener listener) {
        RequestDispatcher.Listener callback = detach(listener, key("item", itemKey(item)));
        if (callback != null) {
            // For a video whose URL is being fetched this runs task.cancel; for a plain refresh
            // there is no action, and only the dispatcher callback is removed.
            Runnable canceller = takeCanceller(callback);
            if (canceller != null) {
                canceller.run();
            }
            dispatcher().removeListener(callback);
        }
    }

    /**
     * Turns the item by a quarter.
     */
    public void rotate(final Item item, final RotateListener listener) {
        // The service item is looked up once and used both for its album list and as the item
        // itself.
        MediaItem mediaItem = ItemRepository.toMediaItem(item);
        // SaveRotation's rotateFlg is the turn in clockwise degrees; the service answers the new
        // rotation. (getRotation() of a service item is its height, not its rotation.)
        dispatcher().setItemAttribute(albumOf(mediaItem), mediaItem, 90,
                track(listener, key("rotate", itemKey(item)), new RequestDispatcher.SetItemAttributeListener() {
                    @Override
                    public void onSetItemAttributeEnd(RequestDispatcher d, MediaObject itemGroup, MediaItem m,
                            int value, int messageCode) {
                        if (finish(listener, this)) {
                            listener.onRotateResult(ImageLoader.this, item, messageCode);
                        }
                    }
                }));
    }

    /**
     * Replaces the item's tags.
     */
    public void editTag(final Item item, String tag, final ItemTagListener listener) {
        MediaItem mediaItem = ItemRepository.toMediaItem(item);
        // The tag string is sent as one value; the listener gets back the tags the dispatcher
        // reports, which are passed on unchanged.
        dispatcher().setItemTags(albumOf(mediaItem), mediaItem, tag,
                track(listener, key("tag", itemKey(item)), new RequestDispatcher.SetItemTagsListener() {
                    @Override
                    public void onSetItemTagsEnd(RequestDispatcher d, MediaObject itemGroup, MediaItem m, String tags,
                            int messageCode) {
                        if (finish(listener, this)) {
                            listener.onEditTagResult(ImageLoader.this, item, tags, messageCode);
                        }
                    }
                }));
    }

    /**
     * Saves the item's title; flag is handed back with the result.
     */
    public void saveTitle(final Item item, String title, final boolean flag, final EditTitleListener listener) {
        dispatcher().updateItemText(ItemRepository.toMediaItem(item), title,
                track(listener, key("title", itemKey(item)), new RequestDispatcher.UpdateItemTextListener() {
                    @Override
                    public void onUpdateItemTextEnd(RequestDispatcher d, MediaItem mediaItem, String text,
                            int messageCode) {
                        if (finish(listener, this)) {
                            // flag is never sent to the dispatcher; it is captured when the call
                            // is made and returned with the saved text.
                            listener.onTitleSaved(ImageLoader.this, item, text, flag, messageCode);
                        }
                    }
                }));
    }

    /**
     * The album list of the data cache the item belongs to.
     */
    private static MediaObject albumOf(MediaItem item) {
        // The item's album id names a data cache list; rotate, editTag and saveItemToPhone pass
        // this list as the item's group.
        return DataCache.getNamedList(item.getAlbumId());
    }

    // ------------------------------------------------------------------ transfer

    /**
     * Uploads the local items into itemGroup; allowDuplicate also sends items uploaded before.
     * cancel stops it.
     */
    public void upload(final ItemGroup itemGroup, final String[] localItemIds, final boolean allowDuplicate,
            final UploadCallback listener) {
        // One duplicate flag per local id, all equal: three ids with allowDuplicate true give
        // {true, true, true}.
        final boolean[] flags = new boolean[localItemIds.length];
        Arrays.fill(flags, allowDuplicate);
        // The shared handler is captured so that the cancel action addresses the same handler the
        // upload was started on.
        final RequestDispatcher.DispatchHandler handler = transferHandler();
        final MediaObject target = ItemRepository.toMediaObject(itemGroup);
        // Registered before anything starts, so the upload can already be found by cancel and
        // removeListener.
        final RequestDispatcher.UploadItemsListener callback = track(listener, key("upload", groupKey(itemGroup),
                localItemIds), new RequestDispatcher.UploadItemsListener() {
                    @Override
                    public void onUploadItemsEnd(RequestDispatcher d, MediaObject group, String[] itemIds, boolean[] f,
                            int messageCode, int[] resultCodes, String[] resultMessages, int failedCount) {
                        if (finish(listener, this)) {
                            // The listener gets the caller's group and the allowDuplicate it asked
                            // for, not the dispatcher's MediaObject or flag array.
                            listener.onUploadFinished(ImageLoader.this, itemGroup, itemIds, allowDuplicate,
                                    messageCode, resultMessages, failedCount);
                        }
                    }

                    @Override
                    public void onUploadItemsProgress(RequestDispatcher d, MediaObject group, String[] itemIds,
                            boolean[] f, int[] resultCodes, String[] resultMessages, int doneCount) {
                        if (isActive(listener, this)) {
                            listener.onUploadProgress(ImageLoader.this, itemGroup, itemIds, allowDuplicate, doneCount);
                        }
                    }
                });
        synchronized (this) {
            // The cancel action repeats the exact start arguments, so the dispatcher can match the
            // upload to stop.
            cancellers.put(callback, new Runnable() {
                @Override
                public void run() {
                    dispatcher().cancelUploadItems(handler, target, localItemIds, flags, callback);
                }
            });
        }
        dispatcher().uploadItems(handler, target, localItemIds, flags, callback);
    }

    /**
     * Downloads the items (all of group when itemIds is null) of group in parent to the device in
     * the given image type; encache is handed back with the progress and the result. cancel
     * stops it.
     */
    public void download(final ItemGroup parent, final ItemGroup group, final boolean encache, final String[] itemIds,
            final int imageType, final DownloadListener listener) {
        // Source and destination are converted once and reused for both start and cancel.
        final RequestDispatcher.DispatchHandler handler = transferHandler();
        final MediaObject source = ItemRepository.toMediaObject(parent);
        final MediaObject destination = ItemRepository.toMediaObject(group);
        final RequestDispatcher.TransferItemsListener callback = track(listener, key("download", groupKey(group),
                itemIds, imageType), new RequestDispatcher.TransferItemsListener() {
                    @Override
                    public void onTransferItemsProgress(RequestDispatcher d, MediaObject s, MediaObject t,
                            String[] ids, int mode, String[] resultIds, int[] resultCodes, String[] resultMessages,
                            int doneCount) {
                        if (isActive(listener, this)) {
                            // The total is the dispatcher's id count. With null ids (a whole-group
                            // download) the done count stands in for it, so 7 done reports 7 of 7.
                            listener.onDownloadProgress(ImageLoader.this, parent, group, encache, itemIds, imageType,
                                    doneCount, ids == null ? doneCount : ids.length);
                        }
                    }

                    @Override
                    public void onTransferItemsEnd(RequestDispatcher d, MediaObject s, MediaObject t, String[] ids,
                            int mode, int messageCode, String[] resultIds, int[] resultCodes, String[] resultMessages,
                            int failedCount) {
                        if (finish(listener, this)) {
                            // Only messageCode is passed on; the per-item result ids, codes and
                            // messages are not reported.
                            listener.onDownloadResult(ImageLoader.this, parent, group, encache, itemIds, imageType,
                                    messageCode);
                        }
                    }
                });
        synchronized (this) {
            cancellers.put(callback, new Runnable() {
                @Override
                public void run() {
                    // Cancelling repeats the start arguments, including the possibly null itemIds,
                    // so the dispatcher can match this download.
                    dispatcher().cancelTransferItems(handler, source, destination, itemIds, imageType, callback);
                }
            });
        }
        dispatcher().transferItems(handler, source, destination, itemIds, imageType, callback);
    }

    /**
     * Saves one item on the phone in the given image type. cancelSaveItemToPhone stops it.
     */
    public void saveItemToPhone(final Item item, final int imageType, final ImageTypeListener listener) {
        final RequestDispatcher.DispatchHandler handler = transferHandler();
        // The source is passed as null and the destination is the item's album list, and the
        // cancel action repeats the same pair.
        final MediaObject album = albumOf(ItemRepository.toMediaItem(item));
        // A one-element id array, shared between start and cancel.
        final String[] itemIds = new String[] { item.getId() };
        final RequestDispatcher.TransferItemsListener callback = track(listener, key("type", itemKey(item), imageType),
                new RequestDispatcher.TransferItemsListener() {
                    // Progress is ignored; only the end is reported.
                    @Override
                    public void onTransferItemsProgress(RequestDispatcher d, MediaObject s, MediaObject t,
                            String[] ids, int mode, String[] resultIds, int[] resultCodes, String[] resultMessages,
                            int doneCount) {
                    }

                    @Override
                    public void onTransferItemsEnd(RequestDispatcher d, MediaObject s, MediaObject t, String[] ids,
                            int mode, int messageCode, String[] resultIds, int[] resultCodes, String[] resultMessages,
                            int failedCount) {
                        if (finish(listener, this)) {
                            listener.onItemSaved(ImageLoader.this, item, imageType, messageCode);
                        }
                    }
                });
        synchronized (this) {
            cancellers.put(callback, new Runnable() {
                @Override
                public void run() {
                    dispatcher().cancelTransferItems(handler, null, album, itemIds, imageType, callback);
                }
            });
        }
        dispatcher().transferItems(handler, null, album, itemIds, imageType, callback);
    }

    /**
     * Stops the save that saveItemToPhone started for this listener.
     */
    public void cancelSaveItemToPhone(Item item, int imageType, ImageTypeListener listener) {
        RequestDispatcher.Listener callback = detach(listener, key("type", itemKey(item), imageType));
        // Detaching first makes a later end report nothing; then the stored cancel action, if the
        // save has not ended yet, asks the dispatcher to stop it.
        if (callback != null) {
            Runnable canceller = takeCanceller(callback);
            if (canceller != null) {
                canceller.run();
            }
        }
    }

    /**
     * Fetches the share URL of one item.
     */
    public void loadItemShareUrl(final Item item, final ShareListener listener) {
        // Keyed by the item only, so a second request for the same item before the first ends
        // reports only the second.
        dispatcher().getItemShareUrl(ItemRepository.toMediaItem(item),
                track(listener, key("detail", itemKey(item)), new RequestDispatcher.ItemShareUrlListener() {
                    @Override
                    public void onGetItemShareUrlEnd(RequestDispatcher d, MediaItem mediaItem,
                            int messageCode, String detail) {
                        if (finish(listener, this)) {
                            listener.onItemShareUrlLoaded(ImageLoader.this, item, messageCode, detail);
                        }
                    }
                }));
    }

    // ------------------------------------------------------------------ share

    /**
     * Tags the items with tag (the share target).
     */
    public void addTags(String[] itemIds, String tag, final AddTagsListener listener) {
        // Both the id array and the tag are in the key, so tagging the same ids with different
        // tags runs and reports each one.
        dispatcher().addTags(itemIds, tag, track(listener, key("tags", itemIds, tag),
                new RequestDispatcher.TagsListener() {
            @Override
            public void onAddTagsEnd(RequestDispatcher d, String[] ids, String t, int messageCode) {
                if (finish(listener, this)) {
                    listener.onTagsAdded(ImageLoader.this, ids, t, messageCode);
                }
            }
        }));
    }

    /**
     * Gets the short URL of url.
     */
    public void loadShortUrl(String url, boolean isInternal, final ShortUrlCallback listener) {
        // The URL and the internal flag are both in the key; the listener gets back the URL and
        // flag the dispatcher reports.
        dispatcher().getShortUrlData(url, isInternal, track(listener, key("short", url, isInternal),
                new RequestDispatcher.ShortUrlListener() {
                    @Override
                    public void onGetShortUrlEnd(RequestDispatcher d, String u, boolean internal, int messageCode,
                            String shortUrl) {
                        if (finish(listener, this)) {
                            listener.onShortUrlLoaded(ImageLoader.this, u, internal, messageCode, shortUrl);
                        }
                    }
                }));
    }

    /**
     * Shares the album the share settings name; the result is 0 when the service accepted it.
     */
    public void shareAlbum(final ShareSettings shareInfo, final AlbumShareCallback listener) {
        // Keyed without arguments, so a second album share by the same listener before the first
        // ends leaves only the newer one reported.
        dispatcher().shareAlbum(shareInfo, track(listener, key("shareAlbum"),
                new RequestDispatcher.ShareAlbumListener() {
            @Override
            public void onShareAlbumEnd(RequestDispatcher d, ShareSettings settings, String resultMessage,
                    String shareUrl) {
                if (finish(listener, this)) {
                    // The code is derived from the message: the success message gives 0, anything
                    // else gives -1.
                    listener.onAlbumShared(ImageLoader.this, shareInfo, shareResult(resultMessage), shareUrl);
                }
            }
        }));
    }

    /**
     * Several items: a new album of the share's name is made, the items are added to it and the
     * album is shared (as the share screen does with loose items).
     */
    private void shareItemsAsAlbum(final ShareSettings shareInfo, final ShareItemCallback listener) {
        // The new album is named after the share's message and created under the add-album list
        // from DataCache, with false as its flag.
        dispatcher().addItemGroup(DataCache.getAddAlbumList(), shareInfo.getMessage(), false,
                track(listener, key("shareItemsAlbum"), new RequestDispatcher.AddItemGroupListener() {
            @Override
            public void onAddItemGroupEnd(RequestDispatcher d, MediaObject p, String n, boolean f, int messageCode,
                    String listName) {
                // Each step checks finish before going on, so detaching the listener at any point
                // stops the chain at the next step.
                if (!finish(listener, this)) {
                    return;
                }
                // A failed create ends the share with its own code and no URL.
                if (messageCode != 0) {
                    listener.onItemsShared(ImageLoader.this, shareInfo, messageCode, null);
                    return;
                }
                // listName is the id the create step returned; it names the data cache list that
                // receives the share's items, with no album name.
                dispatcher().addItemsToAlbum(DataCache.getNamedList(listName), null, shareInfo.getItemIds(),
                        track(listener, key("shareItemsAdd"), new RequestDispatcher.AlbumAddListener() {
                    @Override
                    public void onAddItemsToAlbumEnd(RequestDispatcher d, MediaObject album, String albumName,
                            String[] contentIds, int code) {
                        if (!finish(listener, this)) {
                            return;
                        }
                        if (code != 0) {
                            listener.onItemsShared(ImageLoader.this, shareInfo, code, null);
                            return;
                        }
                        // The album's key becomes the share's album id, so the last step shares
                        // the album that was just filled.
                        shareInfo.setAlbumId(album.getKey());
                        dispatcher().shareAlbum(shareInfo, track(listener, key("shareItemsShare"),
                                new RequestDispatcher.ShareAlbumListener() {
                            @Override
                            public void onShareAlbumEnd(RequestDispatcher d, ShareSettings settings,
                                    String resultMessage, String shareUrl) {
                                if (finish(listener, this)) {
                                    listener.onItemsShared(ImageLoader.this, shareInfo,
                                            shareResult(resultMessage), shareUrl);
                                }
                            }
                        }));
                    }
                }));
            }
        }));
    }

    /**
     * Shares the items the share settings name; the result is 0 when the service accepted it.
     */
    public void shareItems(final ShareSettings shareInfo, final ShareItemCallback listener) {
        // One item is shared as a single post (its own page), named by its id.
        if (shareInfo.getItemIds() != null && shareInfo.getItemIds().length == 1) {
            shareInfo.setOriginalUrl(shareInfo.getItemIds()[0]);
            shareInfo.setPageFlag(true);
        } else if (shareInfo.getItemIds() != null) {
            // Any other non-null id array, including an empty one, takes the album path and
            // returns without calling shareItem.
            shareItemsAsAlbum(shareInfo, listener);
            return;
        }
        // Reached for one item, or for null ids, in which case the settings go to shareItem
        // unchanged.
        dispatcher().shareItem(shareInfo, track(listener, key("shareItems"), new RequestDispatcher.ShareItemListener() {
            @Override
            public void onShareItemEnd(RequestDispatcher d, ShareSettings settings, String resultMessage,
                    String shareUrl) {
                if (finish(listener, this)) {
                    listener.onItemsShared(ImageLoader.this, shareInfo, shareResult(resultMessage), shareUrl);
                }
            }
        }));
    }
}
