/*
 * Gathers the app's saved state behind static methods: a PreferenceStore for settings and session
 * objects, a DatabaseHelper for names, transfer records and recorded local items, a BitmapCache
 * for thumbnails, and list and item files read through PageCacheFile or AlbumItemStore, chosen by
 * a type's or object's service or device flag. initStores must run first, because it builds every
 * store and the lock, and the static fields are null until then. Most methods take the read lock
 * for lookups and the write lock for changes, and release it in finally, so reads can overlap
 * while a write runs alone. Composite methods such as containsItem, getHasGpsInfoItemIndexList and
 * refreshCache lock step by step through the single-step methods, not across the whole operation.
 * Bitmaps are keyed by strings built from each item kind, so a get finds an entry only when it
 * builds the same key the matching cache method used.
 */
package com.velviro.gadget.mypt.datastore;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.velviro.gadget.mypt.dto.ga.GetCheckSoftTokenEnable;
import com.velviro.gadget.mypt.dto.ga.GetMemberInfo;
import com.velviro.gadget.mypt.dto.ga.GetProfile;
import com.velviro.gadget.mypt.dto.ga.GetRefreshMdata;
import com.velviro.gadget.mypt.dto.nis.ThumbUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import app.model3.LocalMediaItem;
import remote.AlbumItemGroup;
import album.AlbumItemStore;
import app.util2.CacheStore;
import app.model2.AccountInfo;
import app.model2.AppSettings;
import app.model2.AuthPreferences;
import app.model2.AuthSession;
import app.model2.BrowseState;
import app.model2.DialogPreferences;
import app.model2.MaintenanceInfo;
import app.model2.MediaItem;
import app.model2.TransferRecord;
import app.model2.MediaObject;
import app.model2.OpenSessionInfo;
import app.model2.UserInfo;
import album.model.ListItem;
import api.request.BaseListItem;
import api.request.PageCacheFile;
import api.request.PhotoItem;

/**
 * Static access to preferences, database, bitmap cache and list files,
 * all guarded by one read/write lock.
 */
public class DataCache {

    /**
     * Holds settings, session and profile objects. Set by initStores; every getter and setter for
     * those objects goes through it under rwLock.
     */
    private static PreferenceStore dataStore;
    /**
     * Holds the name list, transfer records and recorded local items. clearStores empties it
     * together with dataStore.
     */
    private static DatabaseHelper database;
    /**
     * Thumbnail cache keyed by strings. It is written only through cacheBitmap, read through
     * loadCachedBitmap, and emptied by clearCache or by refreshCache when the user is null.
     */
    private static BitmapCache bitmaps;
    /**
     * Stays null until initStores, so any locking method called earlier throws
     * NullPointerException. ReentrantReadWriteLock does not upgrade a held read lock to a write
     * lock, so calling a write method from inside a read-locked section would block forever.
     */
    private static ReentrantReadWriteLock rwLock = null;
    /**
     * Handed out by getCacheStore without taking rwLock. refreshCache wipes its tables one after
     * another through that getter.
     */
    private static NisDatabase cacheStore = null;

    /**
     * MediaObject.initialize runs before the stores are built. Calling initStores again replaces
     * every store and the lock, and a thread still holding the old lock would then not exclude
     * threads using the new one.
     */
    public static void initStores(Context app) {
        MediaObject.initialize(app);
        dataStore = new PreferenceStore(app);
        database = new DatabaseHelper(app);
        bitmaps = new BitmapCache(app);
        rwLock = new ReentrantReadWriteLock();
        cacheStore = new NisDatabase(app);
    }

    /**
     * Returns null before initStores. Callers use the returned store without rwLock.
     */
    public static NisDatabase getCacheStore() {
        return cacheStore;
    }

    /**
     * Only preferences and database rows are cleared. Bitmaps, list files and cacheStore are left
     * as they are, and clearCache and refreshCache handle those.
     */
    public static void clearStores() {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            // Both clears happen under one write lock, so no reader sees preferences already
            // cleared while database rows remain.
            dataStore.clearAllPreferences();
            database.clearAll();
        } finally {
            writeLock.unlock();
        }
    }

    public static String getTermsVersion() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getTermsVersion();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Calls PreferenceStore.saveDeviceUuid, a separate store method from the one setDeviceUuid
     * calls, though both take the write lock the same way.
     */
    public static void saveDeviceUuid(String uuid) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveDeviceUuid(uuid);
        } finally {
            writeLock.unlock();
        }
    }

    public static ArrayList<String> getNameList() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return database.getNameList();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The whole list goes to database.saveNames in one call under the write lock, so getNameList
     * never sees a partly saved list.
     */
    public static void setNameList(ArrayList<String> names) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            database.saveNames(names);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns the long that database.saveItem reports, passed through unchanged.
     */
    public static long insertRecord(TransferRecord record) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            return database.saveItem(record);
        } finally {
            writeLock.unlock();
        }
    }

    public static void deleteRecord(long id) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            database.deleteItem(id);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The array comes from one loadAllIds call. A record deleted after it returns can still appear
     * in the array, so getRecord on such an id depends on how loadItem handles a missing row.
     */
    public static long[] getRecordIds() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return database.loadAllIds();
        } finally {
            readLock.unlock();
        }
    }

    public static TransferRecord getRecord(long id) {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return database.loadItem(id);
        } finally {
            readLock.unlock();
        }
    }

    public static AuthSession getNisSession() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getNisSession();
        } finally {
            readLock.unlock();
        }
    }

    public static void setNisSession(AuthSession session) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveNisSession(session);
        } finally {
            writeLock.unlock();
        }
    }

    public static String getDeviceUuid() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getDeviceUuid();
        } finally {
            readLock.unlock();
        }
    }

    public static void setDeviceUuid(String uuid) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.setDeviceUuid(uuid);
        } finally {
            writeLock.unlock();
        }
    }

    public static AuthPreferences getAccount() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getAccountInfo();
        } finally {
            readLock.unlock();
        }
    }

    public static void setAccount(AuthPreferences account) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveAccountInfo(account);
        } finally {
            writeLock.unlock();
        }
    }

    public static BrowseState getLastViewInfo() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getLastViewInfo();
        } finally {
            readLock.unlock();
        }
    }

    public static void setLastViewInfo(final BrowseState settings) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveLastViewInfo(settings);
        } finally {
            writeLock.unlock();
        }
    }

    public static OpenSessionInfo getOpenSession() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getOpenSession();
        } finally {
            readLock.unlock();
        }
    }

    public static void setOpenSession(OpenSessionInfo data) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveOpenSession(data);
        } finally {
            writeLock.unlock();
        }
    }

    public static AccountInfo getUaMemberInfo() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getUaMemberInfo();
        } finally {
            readLock.unlock();
        }
    }

    public static void setUaMemberInfo(AccountInfo info) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveUaMemberInfo(info);
        } finally {
            writeLock.unlock();
        }
    }

    public static AppSettings getAppSettings() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getAppSettings();
        } finally {
            readLock.unlock();
        }
    }

    public static void setAppSettings(AppSettings info) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveAppSettings(info);
        } finally {
            writeLock.unlock();
        }
    }

    public static MaintenanceInfo getMaintenanceInfo() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getMaintenanceInfo();
        } finally {
            readLock.unlock();
        }
    }

    public static void setMaintenanceInfo(MaintenanceInfo info) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveMaintenanceInfo(info);
        } finally {
            writeLock.unlock();
        }
    }

    public static int getVersionCode() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getVersionCode();
        } finally {
            readLock.unlock();
        }
    }

    public static void setVersionCode(int code) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.setVersionCode(code);
        } finally {
            writeLock.unlock();
        }
    }

    public static DialogPreferences getDialogInfo() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getDialogInfo();
        } finally {
            readLock.unlock();
        }
    }

    public static void setDialogInfo(DialogPreferences info) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveDialogInfo(info);
        } finally {
            writeLock.unlock();
        }
    }

    public static UserInfo getUserInfo() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getUserInfo();
        } finally {
            readLock.unlock();
        }
    }

    public static void setUserInfo(UserInfo info) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveUserInfo(info);
        } finally {
            writeLock.unlock();
        }
    }

    public static GetCheckSoftTokenEnable getSoftTokenEnable() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getCheckSoftTokenEnable();
        } finally {
            readLock.unlock();
        }
    }

    public static void setSoftTokenEnable(GetCheckSoftTokenEnable info) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveCheckSoftTokenEnable(info);
        } finally {
            writeLock.unlock();
        }
    }

    public static GetMemberInfo getMemberInfo() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getMemberInfo();
        } finally {
            readLock.unlock();
        }
    }

    public static void setMemberInfo(GetMemberInfo info) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveMemberInfo(info);
        } finally {
            writeLock.unlock();
        }
    }

    public static GetProfile getProfile() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.getProfile();
        } finally {
            readLock.unlock();
        }
    }

    public static void setProfile(GetProfile profile) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveProfile(profile);
        } finally {
            writeLock.unlock();
        }
    }

    public static void setRefreshMdata(GetRefreshMdata refreshMdata) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.saveRefreshMdata(refreshMdata);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Calls PreferenceStore.readDeviceUuid, a separate call from getDeviceUuid above, under the
     * same read lock.
     */
    public static String readDeviceUuid() {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            return dataStore.readDeviceUuid();
        } finally {
            readLock.unlock();
        }
    }

    public static void setTermsVersion(String version) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.setTermsVersion(version);
        } finally {
            writeLock.unlock();
        }
    }

    public static void setTermsAgreed(Boolean agreed) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            dataStore.setTermsAgreed(agreed);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * A null key or null bitmap is dropped without storing anything and without taking the lock.
     * Otherwise the put replaces any bitmap already held under the same key.
     */
    private static void cacheBitmap(String key, BitmapDrawable bitmap) {
        if (key != null && bitmap != null) {
            WriteLock writeLock = rwLock.writeLock();
            try {
                writeLock.lock();
                bitmaps.put(key, bitmap);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * A null key returns null without locking. Lookups share the read lock, so several threads can
     * call bitmaps.get at once while puts and evictions wait.
     */
    private static BitmapDrawable loadCachedBitmap(String key) {
        if (key != null) {
            ReadLock readLock = rwLock.readLock();
            try {
                readLock.lock();
                return bitmaps.get(key);
            } finally {
                readLock.unlock();
            }
        }
        return null;
    }

    /**
     * Only the bitmap cache is emptied. Preferences, database rows and list files stay.
     */
    public static void clearCache() {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            bitmaps.evictAll();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The key is always the thumb key at size 1 with the item's orientation, whatever flags the
     * item has.
     */
    public static void cacheItemBitmap(MediaItem item, BitmapDrawable bitmap) {
        cacheBitmap(item.getThumbKey(1, item.getOrientation()), bitmap);
    }

    /**
     * Page-type items are looked up by thumb key at size 1 with their thumb version. Every other
     * item must be a LocalMediaItem, or the cast throws ClassCastException.
     */
    public static BitmapDrawable getItemBitmap(MediaItem item) {
        // The non-service branch uses getCacheKey, the same key cacheAlbumItemBitmap stores under.
        return loadCachedBitmap(item.hasServiceFlag()
                ? item.getThumbKey(1, Integer.valueOf(item.getOrientation()))
                : ((LocalMediaItem) item).getCacheKey());
    }

    /**
     * The tags array is indexed without a null or bounds check, so tags must be non-null and index
     * must lie inside it.
     */
    public static void cacheListBitmap(MediaObject list, int index, BitmapDrawable bitmap) {
        cacheBitmap(list.getTags()[index], bitmap);
    }

    /**
     * Null or empty tags give null. A non-empty array is still indexed unchecked, so an index past
     * its end throws ArrayIndexOutOfBoundsException.
     */
    public static BitmapDrawable getListBitmap(MediaObject list, int index) {
        if (list.getTags() != null && list.getTags().length != 0) {
            return loadCachedBitmap(list.getTags()[index]);
        }
        return null;
    }

    public static void cacheAlbumItemBitmap(LocalMediaItem item, BitmapDrawable bitmap) {
        cacheBitmap(item.getCacheKey(), bitmap);
    }

    /**
     * The key is the item's small image URL for its orientation, the same string
     * cacheNisItemBitmap stores under, so the two methods find each other's entries.
     */
    public static BitmapDrawable getNisItemBitmap(album.model.PhotoItem item) {
        return loadCachedBitmap(item.getImageUrl(album.model.PhotoItem.ImageSize.Small, item.getOrientation()));
    }

    public static void cacheNisItemBitmap(album.model.PhotoItem item, BitmapDrawable bitmap) {
        cacheBitmap(item.getImageUrl(album.model.PhotoItem.ImageSize.Small, item.getOrientation()), bitmap);
    }

    /**
     * An item without thumb URLs, a null URL list, or an index at or past the list size all give
     * null. For 3 URLs, index 2 is looked up and index 3 returns null.
     */
    public static BitmapDrawable getGroupBitmap(ListItem group, int index) {
        if (!group.hasThumbUrl()) {
            return null;
        }
        List<String> urls = group.getThumbUrlsForSize(album.model.PhotoItem.ImageSize.Small);
        if (urls == null || urls.size() <= index) {
            return null;
        }
        return loadCachedBitmap(urls.get(index));
    }

    /**
     * The key is getUrl320240 of the index'th ThumbUrl. getGroupBitmap finds the entry only when
     * getThumbUrlsForSize(Small) yields the same string at that index. The list is indexed and
     * cast unchecked.
     */
    public static void cacheGroupBitmap(ListItem group, int index, BitmapDrawable bitmap) {
        cacheBitmap(((ThumbUrl) group.getThumbUrls().get(index)).getUrl320240(), bitmap);
    }

    public static MediaObject getRootList() {
        return getLibraryList(null);
    }

    public static MediaObject getAllFolders() {
        return getAllFolderList(null);
    }

    /**
     * The fixed type code decides in loadList whether PageCacheFile or AlbumItemStore reads the
     * list, and the string names the list.
     */
    public static MediaObject getAllFolderList(byte[] fileData) {
        return loadList(65537, "AllFolderList", fileData);
    }

    public static MediaObject getAllAlbums() {
        return getAllAlbumList(null);
    }

    public static MediaObject getAllAlbumList(byte[] fileData) {
        return loadList(65538, "AllAlbumList", fileData);
    }

    public static MediaObject getAllItems() {
        return getAllItemList(null);
    }

    public static MediaObject getAllItemList(byte[] fileData) {
        return loadList(65539, "AllItemList", fileData);
    }

    /**
     * Builds a new object through MediaObject.create and does not read a stored file, so nothing
     * is locked.
     */
    public static MediaObject getAddFolderList() {
        return MediaObject.create(65543, "AddFolder");
    }

    public static MediaObject getAddAlbumList() {
        return MediaObject.create(65544, "AddAlbum");
    }

    public static MediaObject getLocalLibraryList(byte[] fileData) {
        return loadList(131072, "LocalLibraryList", fileData);
    }

    public static MediaObject getLibraryList(byte[] fileData) {
        return loadList(65536, "LibraryList", fileData);
    }

    public static MediaObject getLocalAllItems() {
        return getLocalAllItems(null);
    }

    public static MediaObject getLocalAllItems(byte[] fileData) {
        return loadList(131073, "LocalAllItemList", fileData);
    }

    public static MediaObject getUploadDateGroupList(byte[] fileData) {
        return loadList(65559, "UploadDateGroupList", fileData);
    }

    public static MediaObject getShotDateGroupList(byte[] fileData) {
        return loadList(65558, "ShotDateGroupList", fileData);
    }

    public static MediaObject getUnalbumedItemList(byte[] fileData) {
        return loadList(65557, "UnalbumedItemList", fileData);
    }

    public static MediaObject getModelGroupList(byte[] fileData) {
        return loadList(65560, "ModelGroupList", fileData);
    }

    public static MediaObject getSharedAlbumList(byte[] fileData) {
        return loadList(65561, "SharedAlbumList", fileData);
    }

    public static MediaObject getSnapBridgeList(byte[] fileData) {
        return loadList(65564, "SnapBridgeList", fileData);
    }

    public static MediaObject getNamedList(String name) {
        return getNamedList(name, null);
    }

    /**
     * The caller's name is passed as the list name with a fixed type code, so different names read
     * different stored lists of the same type.
     */
    public static MediaObject getNamedList(String name, byte[] fileData) {
        return loadList(65548, name, fileData);
    }

    public static MediaObject getNamedItem(String name) {
        return getNamedItem(name, null);
    }

    /**
     * Same as getNamedList but with another fixed type code. The loading is still done by
     * loadList, which returns a MediaObject.
     */
    public static MediaObject getNamedItem(String name, byte[] fileData) {
        return loadList(65547, name, fileData);
    }

    public static MediaObject loadList(int type, String name) {
        return loadList(type, name, null);
    }

    /**
     * The service flag is checked before the device flag, and a type with neither returns null.
     * The lock is held only for the read, so the returned list can go stale once a writer runs.
     */
    public static MediaObject loadList(int type, String name, byte[] fileData) {
        ReadLock readLock = rwLock.readLock();
        MediaObject list;
        try {
            readLock.lock();
            list = null;
            if (MediaObject.isServiceFlag(type)) {
                list = PageCacheFile.readListing(type, name, fileData);
            } else if (MediaObject.isDeviceFlag(type)) {
                list = AlbumItemStore.loadList(type, name, fileData);
            }
        } finally {
            readLock.unlock();
        }
        return list;
    }

    public static MediaObject loadChildList(MediaObject param, int index) {
        return loadChildList(param, index, null);
    }

    /**
     * The list methods below share this dispatch. hasServiceFlag is tested first, so a list that
     * also reports hasDeviceFlag goes to PageCacheFile. A list that is neither gets the method's
     * empty result: null, -1, false, or no change.
     */
    public static MediaObject loadChildList(MediaObject param, int index, byte[] fileData) {
        ReadLock readLock = rwLock.readLock();
        MediaObject child;
        try {
            readLock.lock();
            child = null;
            if (param.hasServiceFlag()) {
                // param is cast to BaseListItem when the service flag is set and to AlbumItemGroup
                // when the device flag is set. An object whose class does not match its flag
                // throws ClassCastException.
                child = PageCacheFile.readListingAt((BaseListItem) param, index, fileData);
            } else if (param.hasDeviceFlag()) {
                child = AlbumItemStore.loadChildList((AlbumItemGroup) param, index, fileData);
            }
        } finally {
            readLock.unlock();
        }
        return child;
    }

    /**
     * Writes with null fileData. The single write lock covers the whole save, so a concurrent
     * loadList sees the list either before the save or after it.
     */
    public static void saveList(MediaObject param) {
        saveList(param, null);
    }

    public static void saveList(MediaObject param, byte[] fileData) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            if (param.hasServiceFlag()) {
                PageCacheFile.saveListing((BaseListItem) param, fileData);
            } else if (param.hasDeviceFlag()) {
                AlbumItemStore.saveList((AlbumItemGroup) param, fileData);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * types and names are passed unchanged with index to the chosen store. How the two arrays are
     * matched up is left to that store.
     */
    public static void addItems(MediaObject param, int index, int[] types, String[] names, byte[] fileData) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            if (param.hasServiceFlag()) {
                PageCacheFile.writeEntries((BaseListItem) param, index, types, names, fileData);
            } else if (param.hasDeviceFlag()) {
                AlbumItemStore.addItems((AlbumItemGroup) param, index, types, names, fileData);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Same dispatch and arguments as addItems. Page lists go to writeEntriesSecondary, and album
     * lists go to AlbumItemStore.replaceItems.
     */
    public static void replaceItems(MediaObject param, int index, int[] types, String[] names, byte[] fileData) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            if (param.hasServiceFlag()) {
                PageCacheFile.writeEntriesSecondary((BaseListItem) param, index, types, names, fileData);
            } else if (param.hasDeviceFlag()) {
                AlbumItemStore.replaceItems((AlbumItemGroup) param, index, types, names, fileData);
            }
        } finally {
            writeLock.unlock();
        }
    }

    public static MediaItem loadItem(int type, String name) {
        return loadItem(type, name, null);
    }

    /**
     * A fresh PhotoItem or LocalMediaItem is built from name for the lookup. Types that are neither
     * return null.
     */
    public static MediaItem loadItem(int type, String name, byte[] fileData) {
        ReadLock readLock = rwLock.readLock();
        MediaItem item;
        try {
            readLock.lock();
            item = null;
            if (MediaItem.isServiceFlag(type)) {
                // A page item is looked up as a new PhotoItem built from name, and an album item
                // as a new LocalMediaItem. Only the stored copy that the store returns is handed
                // back.
                item = PageCacheFile.readItem(new PhotoItem(name), fileData);
            } else if (MediaItem.isDeviceFlag(type)) {
                item = AlbumItemStore.loadItem(new LocalMediaItem(name), fileData);
            }
        } finally {
            readLock.unlock();
        }
        return item;
    }

    public static MediaItem loadItemAt(MediaObject param, int index) {
        return loadItemAt(param, index, null);
    }

    public static MediaItem loadItemAt(MediaObject param, int index, byte[] fileData) {
        ReadLock readLock = rwLock.readLock();
        MediaItem item;
        try {
            readLock.lock();
            item = null;
            if (param.hasServiceFlag()) {
                // Reads one item at index from the list's file under the read lock. Null comes
                // back when neither flag is set.
                item = PageCacheFile.readItemAt((BaseListItem) param, index, fileData);
            } else if (param.hasDeviceFlag()) {
                item = AlbumItemStore.loadItemAt((AlbumItemGroup) param, index, fileData);
            }
        } finally {
            readLock.unlock();
        }
        return item;
    }

    /**
     * hasServiceFlag is tested first. Items that are neither page nor album items are not saved.
     */
    public static void saveItem(MediaItem item, byte[] fileData) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            if (item.hasServiceFlag()) {
                // The cast must match the flag: PhotoItem for service items and LocalMediaItem for
                // device items, or ClassCastException is thrown.
                PageCacheFile.saveItem((PhotoItem) item, fileData);
            } else if (item.hasDeviceFlag()) {
                AlbumItemStore.saveItem((LocalMediaItem) item, fileData);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * from and type are handed to the store's search. -1 means no match or a list with neither
     * flag.
     */
    public static int findItemIndex(MediaObject param, int from, int type, byte[] fileData) {
        ReadLock readLock = rwLock.readLock();
        int index;
        try {
            readLock.lock();
            index = -1;
            if (param.hasServiceFlag()) {
                index = PageCacheFile.findMarkedIndex((BaseListItem) param, from, type, fileData);
            } else if (param.hasDeviceFlag()) {
                index = AlbumItemStore.findIndex((AlbumItemGroup) param, from, type, fileData);
            }
        } finally {
            readLock.unlock();
        }
        return index;
    }

    public static boolean hasItemAt(MediaObject param, int index) {
        ReadLock readLock = rwLock.readLock();
        boolean found;
        try {
            readLock.lock();
            found = false;
            if (param.hasServiceFlag()) {
                // Both branches pass null fileData, so the check always reads from the store's
                // default source.
                found = PageCacheFile.hasPage((BaseListItem) param, index, null);
            } else if (param.hasDeviceFlag()) {
                found = AlbumItemStore.hasItem((AlbumItemGroup) param, index, null);
            }
        } finally {
            readLock.unlock();
        }
        return found;
    }

    /**
     * Indexes from..to (both included, within the group's item count) of the read items that
     * carry a position, in order; null when there is none.
     */
    public static int[] getHasGpsInfoItemIndexList(MediaObject group, int from, int to) {
        java.util.List<Integer> found = new java.util.ArrayList<>();
        // The range is clamped to the group. For from -2, to 10 and getWidthValue 5, indexes 0
        // through 4 are read. A from above the clamped end reads nothing and returns null.
        for (int i = Math.max(0, from), last = Math.min(to, group.getWidthValue() - 1); i <= last; i++) {
            // Each loadItemAt takes and releases the read lock on its own, so a write between two
            // reads can change items that were not yet read.
            MediaItem item = loadItemAt(group, i);
            if (item != null && item.getLatLng() != null) found.add(i);
        }
        if (found.isEmpty()) return null;
        int[] indexes = new int[found.size()];
        // Copies the boxed indexes into a plain int array in the order they were found, which is
        // ascending.
        for (int i = 0; i < indexes.length; i++) indexes[i] = found.get(i);
        return indexes;
    }

    public static String getItemText(MediaObject param, int index) {
        ReadLock readLock = rwLock.readLock();
        String text;
        try {
            readLock.lock();
            // The service flag is read once and tested first. A list with both flags gets the page
            // text.
            boolean isPageList = param.hasServiceFlag();
            text = null;
            if (isPageList) {
                text = PageCacheFile.readStringAt((BaseListItem) param, index, null);
            } else if (param.hasDeviceFlag()) {
                text = AlbumItemStore.readItemText((AlbumItemGroup) param, index, null);
            }
        } finally {
            readLock.unlock();
        }
        return text;
    }

    /**
     * Reads the second text of a row through the offset reader for page lists, or readItemSubText
     * for album lists. containsItem compares names against it.
     */
    public static String getItemSubText(MediaObject param, int index) {
        ReadLock readLock = rwLock.readLock();
        String text;
        try {
            readLock.lock();
            boolean isPageList = param.hasServiceFlag();
            text = null;
            if (isPageList) {
                text = PageCacheFile.readOffsetStringAt((BaseListItem) param, index, null);
            } else if (param.hasDeviceFlag()) {
                text = AlbumItemStore.readItemSubText((AlbumItemGroup) param, index, null);
            }
        } finally {
            readLock.unlock();
        }
        return text;
    }

    public static String getListLabel(MediaObject param, byte[] fileData) {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            // Only page lists have a label. Device lists and lists with neither flag get null.
            return param.hasServiceFlag() ? PageCacheFile.readNames((BaseListItem) param, fileData) : null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Only album items are recorded, by path or URI, size and dates; itemId is not stored. Other
     * items are ignored here and report false from isLocalItemRecorded.
     */
    public static void recordLocalItem(MediaItem item, String itemId) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            // A LocalMediaItem is recorded only when the device flag is set. Any other item leaves
            // the database untouched.
            if (item.hasDeviceFlag()) {
                database.saveRecord((LocalMediaItem) item, itemId);
            }
        } finally {
            writeLock.unlock();
        }
    }

    public static boolean isLocalItemRecorded(MediaItem item) {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            // The cast happens only on the device branch. Any other item reports false without
            // touching the database.
            return item.hasDeviceFlag() ? database.exists((LocalMediaItem) item) : false;
        } finally {
            readLock.unlock();
        }
    }

    public static boolean isThumbCached(MediaItem item, int size) {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            // Looks for the item's file at the given size and the item's own orientation, so the
            // same item at another size is a separate check.
            return CacheStore.hasItemFile(item, size, item.getOrientation());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * A throwaway PhotoItem carrying the NIS item id and its video flag lets the page-item file
     * check answer for a NIS item. The lock is taken inside isThumbCached.
     */
    public static boolean isNisThumbCached(album.model.PhotoItem item, album.model.PhotoItem.ImageSize size) {
        PhotoItem photo = new PhotoItem(item.getItemId());
        photo.setVideoType(item.isVideo());
        // size.getValue() becomes the int size that isThumbCached passes to
        // CacheStore.hasItemFile.
        return isThumbCached(photo, size.getValue());
    }

    public static boolean isListLoaded(MediaObject param, byte[] fileData) {
        ReadLock readLock = rwLock.readLock();
        try {
            readLock.lock();
            if (param.hasServiceFlag()) {
                // Only page lists can report loaded. Every other list is false even if its store
                // holds data.
                return PageCacheFile.hasFlagged((BaseListItem) param, fileData);
            }
            return false;
        } finally {
            readLock.unlock();
        }
    }

    public static boolean containsItem(MediaObject param, String name) {
        // The row count comes from getHeightValue. For a value of 3, indexes 0, 1 and 2 are read.
        // Rows are the child lists (their keys), which getHeightValue counts.
        for (int i = 0; i < param.getHeightValue(); i++) {
            // name must be non-null or equals throws NullPointerException. A null sub text counts
            // as no match. Each getItemSubText call locks separately, so the scan as a whole is
            // not atomic.
            if (name.equals(getItemSubText(param, i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the index directory that CacheStore finds from the object's flags and key. The
     * object itself is not changed.
     */
    public static void syncItem(MediaObject param) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            CacheStore.deleteIndexDir(param.getFlags(), param.getKey());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Only the flags are passed, so CacheStore.clearIndexFor works on the index for those flags,
     * not on this object's key alone.
     */
    public static void deleteItem(MediaObject param) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            CacheStore.clearIndexFor(param.getFlags());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Deletes the info directory for the object's flags and key under the write lock.
     */
    public static void updateItem(MediaObject param) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            CacheStore.deleteInfoDir(param.getFlags(), param.getKey());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Deletes the temporary index directory for the object's flags and key under the write lock.
     */
    public static void removeItem(MediaObject param) {
        WriteLock writeLock = rwLock.writeLock();
        try {
            writeLock.lock();
            CacheStore.deleteTmpIndexDir(param.getFlags(), param.getKey());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * With a null user, three lists are read first and the bitmap cache is emptied. With any
     * other user nothing is kept and the bitmaps stay cached.
     */
    public static void refreshCache(UserInfo user, byte[] fileData) {
        MediaObject allItems = null;
        MediaObject snapBridgeItems = null;
        MediaObject unalbumedItems = null;
        if (user == null) {
            // These three reads happen before the wipe below, so their content can be written back
            // once the stores are cleared. Each read locks separately.
            allItems = getAllItemList(fileData);
            snapBridgeItems = getSnapBridgeList(fileData);
            unalbumedItems = getUnalbumedItemList(fileData);
            bitmaps.evictAll();
        }
        // The user object is passed on to both CacheStore clears. The wipe calls here and on the
        // cacheStore tables do not take rwLock, and only the saveList calls at the end do.
        CacheStore.clearBaseExcept(user);
        CacheStore.clearStorageExcept(user);
        // Each deleteAll call clears one cacheStore table in turn. A failure partway leaves the
        // earlier tables already cleared.
        getCacheStore().deleteAllItems();
        getCacheStore().deleteAllItemInfos();
        getCacheStore().deleteAllAlbumItemMappings();
        getCacheStore().deleteAllRootLibraries();
        getCacheStore().deleteAllAlbumRacks();
        getCacheStore().deleteAllAlbums();
        getCacheStore().deleteAllGroupAlbums();
        getCacheStore().deleteAllGroupAlbumItemMappings();
        getCacheStore().deleteAllSections();
        getCacheStore().deleteAllThumbUrls();
        // Lists read before the wipe are reset and written back afterwards.
        if (allItems != null) {
            // refresh runs before saveList, so each saved list is the reset form of what was read,
            // not the content of the deleted files.
            allItems.refresh();
            saveList(allItems, fileData);
        }
        if (snapBridgeItems != null) {
            snapBridgeItems.refresh();
            saveList(snapBridgeItems, fileData);
        }
        if (unalbumedItems != null) {
            unalbumedItems.refresh();
            saveList(unalbumedItems, fileData);
        }
    }

    /**
     * Runs without rwLock. Types without the device flag are checked through CacheStore.infoExists
     * with false as its third argument.
     */
    public static boolean hasStoredValue(int type, String keyValue) {
        // the device lists are kept by AlbumItemStore
        if (MediaObject.isDeviceFlag(type)) {
            return AlbumItemStore.hasList(type, keyValue);
        }
        return CacheStore.infoExists(type, keyValue, false);
    }
}
