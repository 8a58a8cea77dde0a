/*
 * Hands upload requests to UploadDownloadService as intents and keeps the transfer records in
 * DataCache within fixed limits. Every start and stop method goes through the static context set
 * by setContext, so setContext has to run before any of them. Each start calls
 * UploadReceiver.initController before starting the service, and stopUploadService stops the
 * service before releasing the controller. canUpload and trimFinishedTasks both scan every record
 * in DataCache and sort the records by their flag value.
 */
package com.velviro.gadget.mypt.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.broadcast.UploadReceiver;
import app.model2.TransferRecord;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.service.UploadDownloadService;

public class UploadDownloadUtil {

    /**
     * Shared by all static methods and null until setContext is called, so a start or stop call
     * before that throws a NullPointerException.
     */
    private static Context context = null;

    public static void setContext(Context context) {
        UploadDownloadUtil.context = context;
    }

    public static void startUpload(UploadInfo uploadInfo) {
        UploadReceiver.initController();
        // EXTRA_KIND is 0 here and 1 in startItemUpload, so it marks which set of extras the
        // intent carries; both kinds reuse the item group and album name keys.
        context.startService(
                new Intent(context, UploadDownloadService.class)
                        .putExtra("EXTRA_KIND", 0)
                        .putExtra("EXTRA_FILE_PATH", uploadInfo.filePaths)
                        .putExtra("EXTRA_ITEM_GROUP_TYPE", uploadInfo.itemGroupType)
                        .putExtra("EXTRA_ITEM_GROUP_ID", uploadInfo.itemGroupId)
                        .putExtra("EXTRA_ALBUM_NAME", uploadInfo.albumName)
                        .putExtra("EXTRA_DUPLICATE", uploadInfo.duplicate)
                        .putExtra("EXTRA_COMMENT", uploadInfo.comment)
        );
    }

    public static void startItemUpload(UploadItemRequest request) {
        UploadReceiver.initController();
        // Both itemIds and itemCountInAlbum are always sent, but the request's setters keep only
        // one meaningful: itemIds null with a count, or ids with a count of 0.
        context.startService(
                new Intent(context, UploadDownloadService.class)
                        .putExtra("EXTRA_KIND", 1)
                        .putExtra("EXTRA_ITEM_ID", request.itemIds)
                        .putExtra("EXTRA_ITEM_COUNT_IN_ALBUM", request.itemCountInAlbum)
                        .putExtra("EXTRA_IMAGE_TYPE", request.imageType)
                        .putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", request.parentItemGroupType)
                        .putExtra("EXTRA_PARENT_ITEM_GROUP_ID", request.parentItemGroupId)
                        .putExtra("EXTRA_ITEM_GROUP_TYPE", request.itemGroupType)
                        .putExtra("EXTRA_ITEM_GROUP_ID", request.itemGroupId)
                        .putExtra("EXTRA_ALBUM_NAME", request.albumName)
        );
    }

    public static boolean canUpload() {
        // The limit is strict: 19 active records gives true, 20 gives false.
        return (UploadDownloadUtil.countActiveTasks() < 20);
    }

    public static void stopUploadService() {
        context.stopService(new Intent(context, UploadDownloadService.class));
        UploadReceiver.releaseController();
    }

    public static void trimFinishedTasks() {
        // Which finished records survive depends on the order getRecordIds returns.
        long[] tasks = DataCache.getRecordIds();
        int finishedTaskCount = 0;
        for (int i = 0; i < tasks.length; i++) {
            // The record is used without a null check, so every id from getRecordIds must still
            // resolve to a record.
            TransferRecord task = DataCache.getRecord(tasks[i]);
            // Finished tasks beyond the first 20 are removed
            if (task.getFlag() == 5
                    || task.getFlag() == 7
                    || task.getFlag() == 6
                    || task.getFlag() == 8) {
                finishedTaskCount++;
                // The first 20 finished records in array order are kept and each later one is
                // deleted; with 23 finished records, the 21st, 22nd and 23rd are removed.
                if (finishedTaskCount > 20) DataCache.deleteRecord(tasks[i]);
            }
        }
    }

    /**
     * Counts records whose flag is 0, 1, 2, 3, 4 or 9; the flags that trimFinishedTasks treats as
     * finished (5 to 8) and any other value are not counted.
     */
    private static int countActiveTasks() {
        int count = 0;
        for (long id : DataCache.getRecordIds()) {
            int status = DataCache.getRecord(id).getFlag();
            // Statuses counted as active
            if (status == 0
                    || status == 1
                    || status == 2
                    || status == 3
                    || status == 9
                    || status == 4) count++;
        }
        return count;
    }

    /**
     * Holds the extras for an upload started by startUpload and can also be passed as a
     * Parcelable.
     */
    public static class UploadInfo implements Parcelable {

        private String[] filePaths;
        private int itemGroupType;
        private String itemGroupId;
        private String albumName;
        private boolean duplicate;
        private String comment;

        public UploadInfo() {
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them, so reordering or adding
         * a field in one method without the other corrupts every later field.
         */
        private UploadInfo(Parcel in) {
            this.filePaths = in.createStringArray();
            this.itemGroupType = in.readInt();
            this.itemGroupId = in.readString();
            this.albumName = in.readString();
            // The boolean travels as an int, 1 for true and 0 for false, and any nonzero value
            // reads back as true.
            this.duplicate = (in.readInt() != 0);
            this.comment = in.readString();
        }

        public void setItemGroup(int itemGroupType, String itemGroupId, String albumName) {
            this.itemGroupType = itemGroupType;
            this.itemGroupId = itemGroupId;
            this.albumName = albumName;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public void setDuplicate(boolean duplicate) {
            this.duplicate = duplicate;
        }

        public void setFilePaths(String[] filePaths) {
            this.filePaths = filePaths;
        }

        public String[] getFilePaths() {
            return this.filePaths;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(this.filePaths);
            dest.writeInt(this.itemGroupType);
            dest.writeString(this.itemGroupId);
            dest.writeString(this.albumName);
            dest.writeInt((this.duplicate) ? 1 : 0);
            dest.writeString(this.comment);
        }

        /**
         * A raw Creator whose createFromParcel and newArray pass the work to fromParcel and
         * newArrayOf, which return the typed UploadInfo results.
         */
        public static final Creator<UploadInfo> CREATOR = new Creator() {
            public UploadInfo fromParcel(Parcel in) {
                return new UploadInfo(in);
            }

            public UploadInfo[] newArrayOf(int size) {
                return new UploadInfo[size];
            }

            @Override
            public Object createFromParcel(Parcel in) {
                return fromParcel(in);
            }

            @Override
            public Object[] newArray(int size) {
                return newArrayOf(size);
            }
        };

    }

    /**
     * Carries the extras for startItemUpload; unlike UploadInfo it is not Parcelable.
     */
    public static class UploadItemRequest {

        private String[] itemIds;
        private int itemCountInAlbum;
        private String parentItemGroupId;
        private int parentItemGroupType;
        private String itemGroupId;
        private int itemGroupType;
        private int imageType;
        private String albumName;

        public void setImageType(int imageType) {
            this.imageType = imageType;
        }

        public void setParentItemGroup(int parentItemGroupType, String parentItemGroupId) {
            this.parentItemGroupType = parentItemGroupType;
            this.parentItemGroupId = parentItemGroupId;
        }

        public void setItemGroup(int itemGroupType, String itemGroupId, String albumName) {
            this.itemGroupType = itemGroupType;
            this.itemGroupId = itemGroupId;
            this.albumName = albumName;
        }

        public void setItemIds(String[] itemIds) {
            // Setting ids resets the count to 0, so the ids and the count never both carry a
            // value.
            this.itemIds = itemIds;
            this.itemCountInAlbum = 0;
        }

        public void setItemCountInAlbum(int itemCountInAlbum) {
            // Setting a count clears any ids set earlier, so whichever setter runs last decides
            // what the request carries.
            this.itemIds = null;
            this.itemCountInAlbum = itemCountInAlbum;
        }

    }

}
