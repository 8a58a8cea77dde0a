/*
 * Starts and stops the upload/download service and keeps the transfer records in DataCache within
 * limits. init must store the context before any service method runs. Callers fill in a
 * FileUploadRequest or ItemUploadRequest and pass it to startFileUpload or startItemUpload. Those
 * methods prepare UploadReceiver's controller and send every field as an Intent extra, with
 * EXTRA_KIND 0 for files or 1 for items. hasCapacity and trimCompletedItems scan the records held
 * by DataCache and sort them by their flag value.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.broadcast.UploadReceiver;
import app.model2.TransferRecord;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.service.UploadDownloadService;

public class UploadServiceHelper {

    private static Context appContext;

    private static int countPendingItems() {
        // Counts records whose flag is 0, 1, 2, 3, 4 or 9; the 5 to 8 flags that
        // trimCompletedItems looks at are not counted.
        int pending = 0;
        long[] ids = DataCache.getRecordIds();
        for (long id : ids) {
            int status = DataCache.getRecord(id).getFlag();
            if (status == 0 || status == 1 || status == 2 || status == 3 || status == 9 || status == 4) {
                pending++;
            }
        }
        return pending;
    }

    public static void init(Context context) {
        appContext = context;
    }

    public static boolean hasCapacity() {
        // With 19 counted records this returns true; with 20 or more it returns false.
        return countPendingItems() < 20;
    }

    public static void startFileUpload(FileUploadRequest attemptInfo) {
        // The receiver's controller is set up before the service starts, and stopUploadService
        // releases it only after stopping the service.
        UploadReceiver.initController();
        appContext.startService(new Intent(appContext, UploadDownloadService.class)
                .putExtra("EXTRA_KIND", 0)
                .putExtra("EXTRA_FILE_PATH", attemptInfo.filePaths)
                .putExtra("EXTRA_ITEM_GROUP_TYPE", attemptInfo.groupType)
                .putExtra("EXTRA_ITEM_GROUP_ID", attemptInfo.groupId)
                .putExtra("EXTRA_ALBUM_NAME", attemptInfo.albumName)
                .putExtra("EXTRA_DUPLICATE", attemptInfo.duplicate)
                .putExtra("EXTRA_COMMENT", attemptInfo.comment)
                .putExtra("EXTRA_FILE_URI", attemptInfo.fileUris));
    }

    public static void startItemUpload(ItemUploadRequest uploadInfo) {
        UploadReceiver.initController();
        // The request's private fields are read directly, which Java allows from the enclosing
        // class; because the setters clear each other, only one of itemIds and itemCount carries a
        // value.
        appContext.startService(new Intent(appContext, UploadDownloadService.class)
                .putExtra("EXTRA_KIND", 1)
                .putExtra("EXTRA_ITEM_ID", uploadInfo.itemIds)
                .putExtra("EXTRA_ITEM_COUNT_IN_ALBUM", uploadInfo.itemCount)
                .putExtra("EXTRA_IMAGE_TYPE", uploadInfo.imageType)
                .putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", uploadInfo.parentGroupType)
                .putExtra("EXTRA_PARENT_ITEM_GROUP_ID", uploadInfo.parentGroupId)
                .putExtra("EXTRA_ITEM_GROUP_TYPE", uploadInfo.groupType)
                .putExtra("EXTRA_ITEM_GROUP_ID", uploadInfo.groupId)
                .putExtra("EXTRA_ALBUM_NAME", uploadInfo.albumName));
    }

    public static void stopUploadService() {
        appContext.stopService(new Intent(appContext, UploadDownloadService.class));
        UploadReceiver.releaseController();
    }

    // Keeps the first 20 entries with status 5 to 8 and removes the rest.
    public static void trimCompletedItems() {
        int completed = 0;
        long[] ids = DataCache.getRecordIds();
        // Records are visited in the order getRecordIds returns, so that order decides which
        // survive; with 25 matching records, the last 5 visited are deleted.
        for (int i = 0; i < ids.length; i++) {
            TransferRecord item = DataCache.getRecord(ids[i]);
            if (item.getFlag() == 5 || item.getFlag() == 7 || item.getFlag() == 6 || item.getFlag() == 8) {
                completed++;
                if (completed > 20) {
                    DataCache.deleteRecord(ids[i]);
                }
            }
        }
    }

    /**
     * Parameters for an item upload, read field by field by startItemUpload.
     */
    public static class ItemUploadRequest {
        private String albumName;
        private int groupType;
        private String groupId;
        private String[] itemIds;
        private int itemCount;
        private int imageType;
        private int parentGroupType;
        private String parentGroupId;

        public String getGroupId() {
            return groupId;
        }

        public void setImageType(int imageType) {
            this.imageType = imageType;
        }

        public void setItemCount(int itemCount) {
            this.itemCount = itemCount;
            // Setting a count drops any id list, and setItemIds resets the count to 0, so only the
            // later of the two calls takes effect.
            itemIds = null;
        }

        public void setGroupInfo(int groupType, String groupId, String albumName) {
            this.groupType = groupType;
            this.groupId = groupId;
            this.albumName = albumName;
        }

        public void setItemIds(String[] itemIds) {
            this.itemIds = itemIds;
            itemCount = 0;
        }

        public void setParentGroup(int groupType, String groupId) {
            // Unless this is called, the parent group fields stay 0 and null.
            parentGroupType = groupType;
            parentGroupId = groupId;
        }
    }

    /**
     * File upload parameters that can be written to a Parcel and rebuilt from it through CREATOR.
     */
    public static class FileUploadRequest implements Parcelable {
        public static final Creator<FileUploadRequest> CREATOR = new Creator<FileUploadRequest>() {
            @Override
            public FileUploadRequest createFromParcel(Parcel in) {
                return new FileUploadRequest(in);
            }

            @Override
            public FileUploadRequest[] newArray(int size) {
                return new FileUploadRequest[size];
            }
        };
        private String[] filePaths;
        private int groupType;
        private String groupId;
        private String albumName;
        private boolean duplicate;
        private String comment;
        private String[] fileUris;

        public FileUploadRequest() {

        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; adding or reordering a
         * field means changing both, or later fields are read from the wrong positions.
         */
        private FileUploadRequest(Parcel in) {
            filePaths = in.createStringArray();
            groupType = in.readInt();
            groupId = in.readString();
            albumName = in.readString();
            // duplicate travels as an int, 1 for true and 0 for false.
            duplicate = in.readInt() != 0;
            comment = in.readString();
            fileUris = in.createStringArray();
        }

        @Override
        public int describeContents() {
            // 0 because no field holds a file descriptor.
            return 0;
        }

        public String[] getFileUris() {
            return fileUris;
        }

        public String[] getFilePaths() {
            return filePaths;
        }

        public void setDuplicate(boolean duplicate) {
            this.duplicate = duplicate;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public void setFilePaths(String[] filePaths) {
            this.filePaths = filePaths;
        }

        public void setFileUris(String[] uriStr) {
            fileUris = uriStr;
        }

        public void setGroupAndAlbum(int groupType, String groupId, String albumName) {
            this.groupType = groupType;
            this.groupId = groupId;
            this.albumName = albumName;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(filePaths);
            dest.writeInt(groupType);
            dest.writeString(groupId);
            dest.writeString(albumName);
            dest.writeInt(duplicate ? 1 : 0);
            dest.writeString(comment);
            dest.writeStringArray(fileUris);
        }
    }
}
