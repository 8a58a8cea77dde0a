package com.velviro.gadget.mypt.data;

import android.graphics.drawable.BitmapDrawable;
import android.util.SparseIntArray;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.model.ShareOptions;
import com.velviro.gadget.mypt.model.UploadSettings;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.model.item.LocalItem;
import com.velviro.gadget.mypt.support.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.model2.AppSettings;
import app.model2.AuthPreferences;
import app.model2.MaintenanceInfo;
import app.model2.MediaItem;
import app.model2.MediaObject;
import app.model2.UserInfo;
import app.model3.LocalMediaItem;

/**
 * What the screens read about the account, the settings and the item groups. The upload settings
 * and share options are kept in the application's encrypted preferences; the account, the
 * membership, the app settings and the groups come from the data cache.
 */
public final class ItemRepository {

    /** The data cache's list type for each item group type. */
    private static final SparseIntArray LIST_TYPES = new SparseIntArray();

    static {
        // 3: the list of all the user's items, 0: the library, as the share screens name them.
        LIST_TYPES.put(3, 65539);
        LIST_TYPES.put(0, 65536);
        LIST_TYPES.put(ItemGroup.TYPE_ADD_FOLDER, 65543);
        LIST_TYPES.put(ItemGroup.TYPE_ADD_ALBUM, 65544);
        LIST_TYPES.put(ItemGroup.TYPE_MOVE_TO_DEFAULT, 65545);
        LIST_TYPES.put(ItemGroup.TYPE_NEW_ALBUM, 65546);
        // The album picker's "new album" row, named next: the same new-album list.
        LIST_TYPES.put(ItemGroup.TYPE_RENAME_NEW_ALBUM, 65546);
        LIST_TYPES.put(ItemGroup.TYPE_FOLDER, 65547);
        LIST_TYPES.put(ItemGroup.TYPE_ALBUM, 65548);
        // The old category screens: the category list, the items in no album, and the lists of
        // shot-date, upload-date and camera-model groups.
        LIST_TYPES.put(17, 65556);
        LIST_TYPES.put(18, 65557);
        LIST_TYPES.put(19, 65558);
        LIST_TYPES.put(20, 65559);
        LIST_TYPES.put(21, 65560);
    }

    /**
     * Data cache list types with no item group type of their own; their groups carry the list
     * type: the library (the user's folders and albums) and the list of all folders.
     */
    private static final int LIBRARY_LIST_TYPE = 65536;
    private static final int ALL_FOLDER_LIST_TYPE = 65537;
    /** Data cache list type of the list of all the user's albums. */
    private static final int ALL_ALBUM_LIST_TYPE = 65538;

    /** Ids of the default album and of the new album draft. */
    private static final String DEFAULT_ALBUM_ID = "MoveToRoot";
    private static final String NEW_ALBUM_ID = "NewAlbum";

    /** Type flag of the items kept on the service. */
    private static final int SERVICE_ITEM_TYPE = 65536;

    /** Playback URLs of the video items fetched so far, by item id. */
    private static final HashMap<String, String> videoUrls = new HashMap<String, String>();

    private ItemRepository() {
    }

    // ------------------------------------------------------------------ stored settings

    public static AppSettings getAppSettings() {
        return DataCache.getAppSettings();
    }

    public static void setAppSettings(AppSettings settings) {
        DataCache.setAppSettings(settings);
    }

    public static UploadSettings getUploadSettings() {
        return new UploadSettings(MyptApplication.getPreferences());
    }

    public static void setUploadSettings(UploadSettings settings) {
        settings.save(MyptApplication.getPreferences());
    }

    public static ShuffleSettings getShuffleSettings() {
        return new ShuffleSettings(MyptApplication.getPreferences());
    }

    public static void saveShuffleSettings(ShuffleSettings settings) {
        settings.save(MyptApplication.getPreferences());
    }

    public static ShareOptions getShareOptions() {
        return new ShareOptions(MyptApplication.getPreferences());
    }

    public static void setShareOptions(ShareOptions options) {
        options.save(MyptApplication.getPreferences());
    }

    /**
     * Forgets the groups kept in memory; the account and the settings stay.
     */
    public static void clear() {
        DataManager.clear();
        synchronized (videoUrls) {
            videoUrls.clear();
        }
    }

    /**
     * The playback URL fetched for the video item, or null.
     */
    public static String getVideoUrl(String itemId) {
        synchronized (videoUrls) {
            return videoUrls.get(itemId);
        }
    }

    public static void setVideoUrl(String itemId, String url) {
        synchronized (videoUrls) {
            videoUrls.put(itemId, url);
        }
    }

    // ------------------------------------------------------------------ account

    /**
     * The login state of the user.
     */
    public static AuthPreferences getAccount() {
        return DataCache.getAccount();
    }

    /**
     * The user's membership as the service reported it.
     */
    public static UserInfo getMembership() {
        return DataCache.getUserInfo();
    }

    /**
     * The service state; under maintenance no request is made.
     */
    public static MaintenanceInfo getAccountState() {
        return DataCache.getMaintenanceInfo();
    }

    // ------------------------------------------------------------------ conversion

    /**
     * The data cache's list for group (the stored one when there is one).
     */
    public static MediaObject toMediaObject(ItemGroup group) {
        int type = LIST_TYPES.get(group.getType(), group.getType());
        MediaObject list = DataCache.loadList(type, group.getId());
        return list != null ? list : MediaObject.create(type, group.getId());
    }

    /**
     * The data cache's item for item.
     */
    public static MediaItem toMediaItem(Item item) {
        return item.getMediaItem();
    }

    /**
     * The screens' group for a data cache list; the list's title is its getMimeTypeValue.
     */
    private static ItemGroup toItemGroup(int type, MediaObject list) {
        if (list == null) {
            return null;
        }
        ItemGroup group = new ItemGroup(type, list.getKey(), list.getMimeTypeValue());
        group.setItemCount(list.getWidthValue());
        setSort(group, list);
        return group;
    }

    /**
     * The item group type of a data cache list: the screens' type, else the list type itself.
     */
    private static int itemGroupType(MediaObject list) {
        int index = LIST_TYPES.indexOfValue(list.getFlags());
        return index < 0 ? list.getFlags() : LIST_TYPES.keyAt(index);
    }

    // ------------------------------------------------------------------ groups and items

    public static ItemGroup getItemGroup(int type, String id) {
        return DataManager.getItemGroup(type, id);
    }

    public static ItemGroup getAlbum(String id) {
        return getItemGroup(ItemGroup.TYPE_ALBUM, id);
    }

    public static ItemGroup getFolder(String id) {
        return getItemGroup(ItemGroup.TYPE_FOLDER, id);
    }

    /**
     * The group new albums are created under.
     */
    public static ItemGroup getAlbumRoot() {
        return toItemGroup(ItemGroup.TYPE_ADD_ALBUM, DataCache.getAddAlbumList());
    }

    /**
     * The group new folders are created under.
     */
    public static ItemGroup getFolderRoot() {
        return toItemGroup(ItemGroup.TYPE_ADD_FOLDER, DataCache.getAddFolderList());
    }

    /**
     * The library: the list of the user's folders and albums.
     */
    public static ItemGroup getLibrary() {
        return toItemGroup(LIBRARY_LIST_TYPE, DataCache.getRootList());
    }

    /**
     * The list of all the user's folders.
     */
    public static ItemGroup getRootFolder() {
        return toItemGroup(ALL_FOLDER_LIST_TYPE, DataCache.getAllFolders());
    }

    /**
     * The list of all the user's albums.
     */
    public static ItemGroup getGroups() {
        return loadItemGroup(ALL_ALBUM_LIST_TYPE, "AllAlbumList");
    }

    /**
     * The groups offered besides the albums: all the user's items (the home slide show's default).
     */
    public static ItemGroup[] getFixedGroups() {
        ItemGroup all = loadItemGroup(3, "AllItemList");
        all.setName(MyptApplication.getContext().getString(R.string.all_photos));
        return new ItemGroup[] { all };
    }

    /**
     * Logged in with a session, so the user's groups can be read from the service.
     */
    public static boolean isReady() {
        return SessionManager.isSessionValid();
    }

    /**
     * The child group at index in parent, as the data cache holds it.
     */
    public static ItemGroup getChildGroup(ItemGroup parent, int index) {
        MediaObject child = DataCache.loadChildList(toMediaObject(parent), index);
        return child == null ? null : toItemGroup(itemGroupType(child), child);
    }

    /**
     * The folders and albums the data cache holds in parent, in its order.
     */
    public static List<ItemGroup> getChildren(ItemGroup parent) {
        MediaObject list = toMediaObject(parent);
        List<ItemGroup> children = new ArrayList<ItemGroup>();
        int count = list.getHeightValue();
        for (int i = 0; i < count; i++) {
            MediaObject child = DataCache.loadChildList(list, i);
            if (child != null) {
                children.add(toItemGroup(itemGroupType(child), child));
            }
        }
        return children;
    }

    /**
     * The album uploads go to when the user picks none. A fresh start reads it again from the
     * data cache; otherwise the one read before is kept.
     */
    public static ItemGroup getDefaultAlbum(boolean reload) {
        ItemGroup album = reload ? null : DataManager.find(ItemGroup.TYPE_MOVE_TO_DEFAULT, DEFAULT_ALBUM_ID);
        if (album == null) {
            album = toItemGroup(ItemGroup.TYPE_MOVE_TO_DEFAULT, DataCache.loadList(
                    LIST_TYPES.get(ItemGroup.TYPE_MOVE_TO_DEFAULT), DEFAULT_ALBUM_ID));
            if (album == null) {
                album = new ItemGroup(ItemGroup.TYPE_MOVE_TO_DEFAULT, DEFAULT_ALBUM_ID, null);
            }
            DataManager.putItemGroup(album);
        }
        return album;
    }

    /**
     * The draft of a new album being named.
     */
    public static ItemGroup getTemporaryAlbum() {
        return getItemGroup(ItemGroup.TYPE_NEW_ALBUM, NEW_ALBUM_ID);
    }

    /**
     * The phone album at index in the list of the phone's albums.
     */
    public static ItemGroup getLocalAlbum(int index) {
        MediaObject album = DataCache.loadChildList(DataCache.getLocalLibraryList(null), index);
        return album == null ? null : toItemGroup(album.getFlags(), album);
    }

    /**
     * The phone's photo or movie at position in the phone album.
     */
    public static LocalItem getLocalItem(ItemGroup album, int position) {
        MediaItem item = DataCache.loadItemAt(toMediaObject(album), position);
        if (!(item instanceof LocalMediaItem)) {
            return null;
        }
        return new LocalItem(item.getKey(), ((LocalMediaItem) item).getUri());
    }

    /**
     * Reads a group from the data cache, or a fresh one of that type and id when none is stored;
     * null for a type the data cache does not know.
     */
    static ItemGroup loadItemGroup(int type, String id) {
        int listType = LIST_TYPES.get(type, type);
        MediaObject list = DataCache.loadList(listType, id);
        if (list == null) {
            list = MediaObject.create(listType, id);
        }
        if (list == null) {
            return null;
        }
        // Kept under the id it was asked for, also when the list names itself otherwise.
        ItemGroup group = new ItemGroup(type, id, list.getMimeTypeValue());
        group.setItemCount(list.getWidthValue());
        setSort(group, list);
        return group;
    }

    /**
     * The list's sort key and order (kept as its description and url values).
     */
    private static void setSort(ItemGroup group, MediaObject list) {
        group.setSortBy(list.getDescriptionValue());
        group.setSortOrder(list.getUrlValue());
    }

    /**
     * The service item stored under id, or null.
     */
    public static Item getItem(String id) {
        MediaItem item = DataCache.loadItem(SERVICE_ITEM_TYPE, id);
        return item == null ? null : new Item(item);
    }

    /**
     * The item at index in the group, or null when the data cache has not loaded it.
     */
    public static Item getItem(ItemGroup group, int index) {
        MediaItem item = DataCache.loadItemAt(toMediaObject(group), index);
        return item == null ? null : new Item(item);
    }

    public static String getItemId(ItemGroup group, int index) {
        Item item = getItem(group, index);
        return item == null ? null : item.getId();
    }

    /**
     * Whether the data cache holds the item at index of the group.
     */
    public static boolean isItemLoaded(ItemGroup group, int index) {
        return DataCache.hasItemAt(toMediaObject(group), index);
    }

    /**
     * The indexes from from (inclusive) to to (exclusive) whose items are loaded.
     */
    public static int[] getItemIndexes(ItemGroup group, int from, int to) {
        MediaObject list = toMediaObject(group);
        int[] found = new int[Math.max(0, to - from)];
        int n = 0;
        for (int i = from; i < to; i++) {
            if (DataCache.hasItemAt(list, i)) {
                found[n++] = i;
            }
        }
        return Arrays.copyOf(found, n);
    }

    /**
     * The item's thumbnail if it is in the cache, else null.
     */
    public static BitmapDrawable getThumbnail(Item item) {
        return DataCache.getItemBitmap(toMediaItem(item));
    }

    /**
     * The thumbnail of the phone's photo or movie if it is in the cache, else null.
     */
    public static BitmapDrawable getThumbnail(LocalItem item) {
        return DataCache.getItemBitmap(LocalMediaItem.fromUri(item.getUri()));
    }

    /**
     * Whether the item's image of the given size is stored on the device.
     */
    public static boolean isCached(Item item, int size) {
        return DataCache.isThumbCached(toMediaItem(item), size);
    }

    /**
     * The group's first (second=false) or second thumbnail if it is in the cache, else null.
     */
    public static BitmapDrawable getThumbnail(ItemGroup group, boolean second) {
        MediaObject list = toMediaObject(group);
        int index = second ? 1 : 0;
        // a group with fewer thumbnails has none at that index in the cache either
        return list.getTags() != null && index < list.getTags().length ? DataCache.getListBitmap(list, index) : null;
    }

    /** The groups hidden from the library on this device, by type and id. */
    private static final java.util.Set<String> HIDDEN_GROUPS = new java.util.HashSet<String>();

    /**
     * Takes the group off the device's list of hidden groups.
     */
    public static synchronized void removeHiddenItem(ItemGroup group) {
        HIDDEN_GROUPS.remove(group.getType() + "/" + group.getId());
    }

    /**
     * Drops the cached bitmaps.
     */
    public static void clearCache() {
        DataCache.clearCache();
    }
}
