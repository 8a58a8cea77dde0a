package app.util2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velviro.gadget.mypt.datastore.DataCache;

import app.model2.MediaItem;
import app.model2.MediaObject;
import app.model2.UserInfo;

import java.io.File;
import java.util.Date;

public class CacheStore {
    private static final Object lock = new Object();
    private static File baseDir, publicDir, storageDir, legacyDir;
    private static Uri mediaUri;
    private static String uploadDir;
    private static long reservedBytes;

    private static final char[] typeCodes = new char[]{'t', 's', 'm', 'l', 'p'};

    // Returns true if the specified item file exists.
    public static boolean hasItemFile(MediaItem item, int type, int index) {
        File file = getItemFile(item, type, index, false);
        return file != null && file.exists();
    }

    // Returns the hidden legacy directory on Android 10 and earlier, if one is set.
    public static File getLegacyNmpicDir() {
        // Above Q, null is returned whatever legacyDir holds.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) return null;
        return legacyDir != null ? new File(legacyDir, ".nmpic") : null;
    }

    // Initializes the storage directories and upload directory.
    public static void init(Context context) {
        baseDir = new File(context.getFilesDir(), "nmpic");
        baseDir.setReadable(true, true);
        baseDir.setWritable(true, true);
        baseDir.setExecutable(true, true);

        // Below Q, images go to a DCIM subdirectory and the storage directory sits in the external
        // cache. From Q on, the MediaStore files URI is kept instead of a public directory, and
        // the storage directory is the same path as baseDir.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            publicDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM), "nmpic");
            storageDir = new File(context.getExternalCacheDir(), "nmpic");
            publicDir.mkdirs();
        } else {
            mediaUri = MediaStore.Files.getContentUri("external");
            storageDir = new File(context.getFilesDir(), "nmpic");
        }
        storageDir.mkdirs();

        File file = new File(context.getCacheDir(), "upload");
        if (!file.exists()) file.mkdir();
        uploadDir = file.getPath();

        // Marks the cache size as not yet calculated. Until calculateCacheSize runs, tryReserve
        // accepts every request under a nonzero limit.
        setReservedBytes(-1);
    }

    // Deletes all files in the upload directory.
    public static void clearUpload() {
        for (File file : new File(uploadDir).listFiles()) file.delete();
    }

    // Deletes the specified file from the upload directory.
    public static void deleteUpload(String name) {
        for (File file : new File(uploadDir).listFiles()) {
            if (TextUtils.equals(name, file.getName())) {
                file.delete();
                break;
            }
        }
    }

    // Tries to reserve the specified number of bytes if the limit is not exceeded.
    public static boolean tryReserve(long size) {
        return reserveWithin(size, DataCache.getAppSettings().getMaxCacheSizeBytes());
    }

    // Reserves bytes under the given limit; -1 means calculation is not done yet.
    private static boolean reserveWithin(long size, long limit) {
        // A zero limit refuses every request, and it is checked before the -1 sentinel, so it
        // refuses even while the size is uncalculated. While reservedBytes is -1, any request is
        // accepted without being counted. Otherwise a request is added only if it fits: with 900
        // reserved, 200 requested and a limit of 1000, the request is refused and 900 stays.
        synchronized (lock) {
            if (limit == 0) return false;
            if (reservedBytes == -1) return true;
            if (reservedBytes + size <= limit) {
                reservedBytes += size;
                return true;
            }
            return false;
        }
    }

    // Sets the reserved byte count and returns the new value.
    private static long setReservedBytes(long size) {
        // Returns the assigned value so calculateCacheSize can hand back the total it stored.
        synchronized (lock) { return reservedBytes = size; }
    }

    // Calculates the total storage cache size in bytes.
    public static long calculateCacheSize() {
        // Resetting to -1 first means reservations made during the scan are accepted uncounted.
        // The final assignment then replaces the counter with the scanned total.
        setReservedBytes(-1);

        long size = 0;
        if (storageDir != null) {
            File[] files = storageDir.listFiles();
            if (files != null) {
                // Loose top-level files are counted, and every subdirectory except local_user is
                // counted recursively.
                for (File file : files) {
                    if (file.isFile()) {
                        size += file.length();
                    } else if (!file.getName().equals("local_user")) {
                        size += directorySize(file);
                    }
                }
            }
        }
        return setReservedBytes(size);
    }

    // Clears storage except the local user's and the specified user's directories.
    public static void clearStorageExcept(UserInfo user) {
        // Loose top-level files are always deleted, and local_user is always kept. The given
        // user's directory is kept only when its id is non-null, so a null user clears every other
        // directory.
        if (storageDir != null) {
            String userId = null;
            if (user != null && user.getUserId() != null) userId = user.getUserId();
            File[] files = storageDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (!file.getName().equals("local_user")) {
                        if (userId == null || !file.getName().equals(userId))
                            deleteRecursive(file);
                    }
                }
            }
        }
    }

    // Calculates the size of a directory and all of its files.
    private static long directorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? directorySize(file) : file.length();
            }
        }
        return size;
    }

    // Deletes the cached data directory related to the specified media object type.
    public static void clearIndexFor(int type) {
        // Types other than the three listed leave category at -1 and delete nothing.
        int category = -1;
        switch (type) {
            case 65558:
                category = 65549;
                break;
            case 65559:
                category = 65552;
                break;
            case 65560:
                category = 65555;
                break;
        }
        if (category != -1) {
            // The "0" id only serves to build a path. The info file is user/kind/0/info.dat, so
            // two parents up is the kind directory: dates for 65549, upload_dates for 65552 and
            // models for 65555. getInfoFile creates the 0 directory on the way, and it is removed
            // with the rest.
            File file = getInfoFile(category, "0", false);
            // directory of specified media object type
            File dir = file.getParentFile().getParentFile();
            deleteRecursive(dir);
        }
    }

    // Checks whether the info file for the specified media object exists.
    public static boolean infoExists(int type, String id, boolean temp) {
        return getInfoFile(type, id, temp).exists();
    }

    // Clears the base directory except the local user's and the specified user's directories.
    public static void clearBaseExcept(UserInfo user) {
        // Same rules as clearStorageExcept, applied under baseDir, which holds info and index
        // files rather than item and album files.
        String userId = null;
        if (user != null && user.getUserId() != null) userId = user.getUserId();
        File[] files = baseDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (!file.getName().equals("local_user")) {
                    if (userId == null || !file.getName().equals(userId))
                        deleteRecursive(file);
                }
            }
        }
    }

    // Deletes a file or directory and its child items recursively.
    private static void deleteRecursive(File fileOrDir) {
        // Children go first because File.delete fails on a non-empty directory. For a plain file,
        // listFiles returns null and only the file itself is deleted.
        File[] files = fileOrDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursive(file);
                } else {
                    file.delete();
                }
            }
        }
        fileOrDir.delete();
    }

    // Deletes the item group index directory for the specified media object.
    public static void deleteIndexDir(int type, String id) {
        // Only the ItemGroup/index directory is removed; its ItemGroup parent and the info file
        // stay. getIndexFile creates this directory first if it is missing.
        File file = getIndexFile(type, id, false, 0, false);
        // index directory
        deleteRecursive(file.getParentFile());
    }

    // Deletes the info directory for the specified media object.
    public static void deleteInfoDir(int type, String id) {
        // The info file's parent is the object's own directory. That directory also holds the
        // object's Item and ItemGroup index trees, so those are deleted too.
        File file = getInfoFile(type, id, false);
        // info directory
        deleteRecursive(file.getParentFile());
    }

    // Deletes the item index directory for the specified media object.
    public static void deleteTmpIndexDir(int type, String id) {
        // itemD true selects the Item subtree. The temp flag only picks a file name, and .tmp and
        // .dat index files share one directory, so both kinds are deleted.
        File file = getIndexFile(type, id, true, 0, false);
        // index directory
        deleteRecursive(file.getParentFile());
    }

    // Ensures the storage directory exists and is writable.
    public static boolean ensureStorageDir() {
        if (storageDir == null) return false;
        // mkdirs returns false when the directory already exists, so an existing but unwritable
        // directory gives false.
        return isWritableDir(storageDir) || storageDir.mkdirs();
    }

    // Returns true if the public storage is ready for image output.
    public static boolean isPublicStorageReady() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (publicDir != null) {
                return isWritableDir(publicDir) || publicDir.mkdirs();
            }
        } else {
            if (mediaUri != null) {
                // From Q there is no directory to test, so only the mount state of external
                // storage is checked.
                return Environment.MEDIA_MOUNTED.equals(
                        Environment.getExternalStorageState());
            }
        }
        return false;
    }

    // Returns true if the directory exists and is writable.
    private static boolean isWritableDir(File file) {
        return file.exists() && file.isDirectory() && file.canWrite();
    }

    // Returns the available byte count for the specified storage directory.
    private static long getAvailableBytes(File file) {
        StatFs statFs = new StatFs(file.getAbsolutePath());
        // Both factors are long, so the product is computed in long: 1,000,000 blocks of 4096
        // bytes gives 4,096,000,000.
        return statFs.getAvailableBlocksLong() * 1L * statFs.getBlockSizeLong();
    }

    // Returns the available space in bytes for the media object storage.
    public static long getStorageAvailable() {
        if (ensureStorageDir()) {
            return getAvailableBytes(storageDir);
        }
        return -1;
    }

    // Returns the available space in bytes for the public image directory.
    public static long getPublicAvailable() {
        if (isPublicStorageReady()) {
            return getAvailableBytes(publicDir != null
                    ? publicDir : Environment.getExternalStorageDirectory());
        }
        return -1;
    }

    // Returns true if there is enough available storage space.
    public static boolean hasMinFreeSpace() {
        // The -1 returned when storage is unavailable counts as not enough. The threshold is
        // 31,457,280 bytes and must be strictly exceeded.
        return getStorageAvailable() > 1024L * 1024L * 30L; // 30MB
    }

    // Returns a new image file in the public storage directory for the
    // given capture time and shot sequence.
    public static File newImageFile(Date dateTime, int shotSequence, boolean temp) {
        if (publicDir != null) {
            // The timestamp always has 17 digits, so the shot sequence is whatever follows them,
            // with no separator. publicDir is assigned only below Q, so from Q this returns null.
            String date = DateUtil.formatWithPattern(dateTime, "yyyyMMddHHmmssSSS", false);
            return new File(publicDir, "img_" + date + shotSequence + (temp ? ".tmp" : ".jpg"));
        }
        return null;
    }

    // Returns the destination file for the given upload file name.
    public static File getUploadFile(String fileName) {
        return new File(uploadDir, fileName);
    }

    // Returns the destination file for the album thumbnail.
    public static File getAlbumFile(MediaObject album, int sequence, boolean temp) {
        // Album and item files live under storageDir, while info and index files live under
        // baseDir; the two paths are the same only from Q. Objects with the service flag go under
        // the id from DataCache status, and all others under local_user.
        if (storageDir != null) {
            String userId = album.hasServiceFlag() ?  // owner user id
                    DataCache.getUserInfo().getUserId() : "local_user";
            String albumKey = album.getKey();
            return new File(storageDir, userId + "/albums/" + albumKey
                    + "/t" + sequence + (temp ? ".tmp" : ".dat"));
        }
        return null;
    }

    // Returns the index file for the given media object ID, reference type,
    // item or item group flag, index sequence, and temporary flag.
    public static File getIndexFile(int rType, String id,
                                    boolean itemD, int sequence, boolean temp) {
        // 65548 and 131074 share albums, and the date and upload-date codes each share one
        // directory. Any unlisted type falls back to groups.
        String userId = MediaObject.isServiceFlag(rType) ?   // owner user id
                DataCache.getUserInfo().getUserId() : "local_user";
        String itemDir = itemD ? "/Item" : "/ItemGroup";

        File file;
        switch (rType) {
            case 65548:
            case 131074:
                file = new File(baseDir, userId + "/albums/" + id + itemDir
                        + "/index/" + sequence + (temp ? ".tmp" : ".dat"));
                break;

            case 65549:
            case 65550:
            case 65551:
                file = new File(baseDir, userId + "/dates/" + id + itemDir
                        + "/index/" + sequence + (temp ? ".tmp" : ".dat"));
                break;

            case 65552:
            case 65553:
            case 65554:
                file = new File(baseDir, userId + "/upload_dates/" + id + itemDir
                        + "/index/" + sequence + (temp ? ".tmp" : ".dat"));
                break;

            case 65555:
                file = new File(baseDir, userId + "/models/" + id + itemDir
                        + "/index/" + sequence + (temp ? ".tmp" : ".dat"));
                break;

            case 65562:
                file = new File(baseDir, userId + "/shareds/" + id + itemDir
                        + "/index/" + sequence + (temp ? ".tmp" : ".dat"));
                break;

            case 65547:
                file = new File(baseDir, userId + "/folders/" + id + itemDir
                        + "/index/" + sequence + (temp ? ".tmp" : ".dat"));
                break;

            case 65563:
                file = new File(baseDir, userId + "/sections/" + id + itemDir
                        + "/index/" + sequence + (temp ? ".tmp" : ".dat"));
                break;

            default:
                file = new File(baseDir, userId + "/groups/" + id + itemDir
                        + "/index/" + sequence + (temp ? ".tmp" : ".dat"));
                break;
        } // index file

        // Parent directories are created whenever the file is missing. So even a lookup leaves
        // empty directories behind, and callers can write without creating them.
        if (!file.exists()) file.getParentFile().mkdirs();
        return file;
    }

    // Returns the info file for the given media object ID and temporary flag.
    public static File getInfoFile(int rType, String id, boolean temp) {
        String userId = MediaObject.isServiceFlag(rType) ?  // owner user id
                DataCache.getUserInfo().getUserId() : "local_user";

        File file;
        switch (rType) {
            case 65548:
            case 131074:
                file = new File(baseDir, userId + "/albums/" + id
                        + "/info" + (temp ? ".tmp" : ".dat"));
                break;

            case 65549:
            case 65550:
            case 65551:
                file = new File(baseDir, userId + "/dates/" + id
                        + "/info" + (temp ? ".tmp" : ".dat"));
                break;

            case 65552:
            case 65553:
            case 65554:
                file = new File(baseDir, userId + "/upload_dates/" + id
                        + "/info" + (temp ? ".tmp" : ".dat"));
                break;

            case 65555:
                file = new File(baseDir, userId + "/models/" + id
                        + "/info" + (temp ? ".tmp" : ".dat"));
                break;

            case 65562:
                file = new File(baseDir, userId + "/shareds/" + id
                        + "/info" + (temp ? ".tmp" : ".dat"));
                break;

            case 65547:
                file = new File(baseDir, userId + "/folders/" + id
                        + "/info" + (temp ? ".tmp" : ".dat"));
                break;

            case 65563:
                file = new File(baseDir, userId + "/sections/" + id
                        + "/info" + (temp ? ".tmp" : ".dat"));
                break;

            default:
                file = new File(baseDir, userId + "/groups/" + id
                        + "/info" + (temp ? ".tmp" : ".dat"));
                break;
        } // info file

        if (!file.exists()) file.getParentFile().mkdirs();
        return file;
    }

    // Returns the file for the given media item, type code index, index,
    // and temporary flag.
    public static File getItemFile(MediaItem item, int size, int index, boolean temporary) {
        // size indexes typeCodes, so only 0 to 4 are valid. Size 0, index 3, not temporary gives
        // user/items/key/t3.dat. Unlike info files, no directory is created here, so hasItemFile
        // has no side effect.
        if (storageDir != null) {
            // owner user id
            String userId = item.hasServiceFlag() ?
                    DataCache.getUserInfo().getUserId() : "local_user";
            String itemKey = item.getKey();
            return new File(storageDir, userId + "/items/" + itemKey + "/" +
                    typeCodes[size] + index + (temporary ? ".tmp" : ".dat"));
        }
        return null;
    }

    // Returns the info file for the given media item ID and temporary flag.
    public static File getItemInfoFile(int rType, String id, boolean temp) {
        String userId = MediaItem.isServiceFlag(rType) ?
                DataCache.getUserInfo().getUserId() : "local_user";

        // Item info lives under baseDir while the item's image files sit under storageDir, so
        // below Q these are separate trees.
        File file = new File(baseDir, userId + "/items/" + id
                + "/info" + (temp ? ".tmp" : ".dat"));
        if (!file.exists()) file.getParentFile().mkdirs();
        return file;
    }
}
