/*
 * Counts the JPEG images and MP4 videos visible in the MediaStore and records the count for a
 * target entry. The constructor refreshes the target and saves it to the DataCache at once.
 * process() then runs countMedia() up to three times, 2 seconds apart. From API 29 on, an empty
 * result with the needed permission missing throws SecurityException, so the attempt fails. When
 * countMedia() completes, the target is marked loadable and written through DatastoreHelper at
 * position 0 and then at the count.
 */
package app.loader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model.ApiResult;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import com.velviro.gadget.mypt.datastore.DataCache;

public class MediaCountTask<U> extends ProgressTask<U> {
    /* constants */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MIME_TYPE
    };

    /* variables */
    private MediaObject srcEntry;
    private MediaObject entry;

    /* constructor */
    public MediaCountTask(Handler handler, int msgId,
                          U uData, Context con,
                          MediaObject srcEntry, MediaObject entry) {
        super(handler, msgId, uData, con);

        this.srcEntry = srcEntry;
        this.entry = entry;
        // refresh() and saveList() run here, on the thread that builds the task, before process()
        // starts.
        this.entry.refresh();
        DataCache.saveList(this.entry);
        return;
    }

    /*************************** common tools ***************************/
    private void countMedia(MediaObject entry, byte[] byteData, Context con) {
        Cursor mCursor = null;
        int count = 0;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < 29){
            // Below API 29 the MediaStore.Images.Media.query helper is used with no selection
            // arguments and no sort order. Only the row count is read, so order does not matter.
            mCursor = MediaStore.Images.Media.query(
                    con.getContentResolver(),
                    ApiResult.CONTENT_URI,
                    PROJECTION,
                    "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")" + " AND (LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'image/jpeg' OR LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'image/jpg')" + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'video/mp4'" + " AND LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ")" + " LIKE '%.mp4'",
                    null,
                    null);
        } else {
            // From API 29 the application context's resolver runs the same filter. Because AND
            // binds tighter than OR, JPEG image rows and MP4 video rows with a .mp4 name both
            // match.
            mCursor = con.getApplicationContext().getContentResolver().query(
                    ApiResult.CONTENT_URI,
                    PROJECTION,
                    "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")" + " AND (LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'image/jpeg' OR LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'image/jpg')" + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'video/mp4'" + " AND LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ")" + " LIKE '%.mp4'",
                    null,
                    null,
                    null);
        }
        if (mCursor != null) {
            // an empty result without the media permission means access was denied
            if (sdkVersion >= 33){
                // From API 33 the check fails only when both READ_MEDIA_IMAGES and
                // READ_MEDIA_VIDEO are missing. If either is granted, an empty result counts as 0.
                if (mCursor.getCount() < 1 && con.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED && con.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED){
                    mCursor.close();
                    throw new SecurityException();
                }
            } else if (sdkVersion >= 29) {
                // From API 29 to 32 the check uses WRITE_EXTERNAL_STORAGE. Below API 29 there is
                // no check, so an empty cursor always yields 0.
                if (mCursor.getCount() < 1 && con.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    mCursor.close();
                    throw new SecurityException();
                }
            }
            // A null cursor skips this block and leaves count at 0, which is still recorded below.
            count = mCursor.getCount();
            mCursor.close();
        }
        // Counted: the entry is loaded, as AlbumScanTask marks its album.
        entry.markLoadable();
        // Called twice in this order, first with 0 and then with the count. For 42 matching rows
        // the calls pass 0 and then 42.
        DatastoreHelper.updateFromPosition(entry, 0, byteData);
        DatastoreHelper.updateFromPosition(entry, count, byteData);
        return;
    }
    /*************************** common tools ***************************/
    /*************************** tools ***************************/
    static public String taskKey(MediaObject srcEntry, MediaObject entry) {
        // Only the target's key is used, so the source does not change the key.
        return MediaCountTask.class.getSimpleName() + "_"
                + entry.getKey();
    }

    /*-----------------------------------------------------------------------------*/
    public MediaObject getTarget() {
        return entry;
    }

    public MediaObject getSource() {
        return srcEntry;
    }

    @Override
    public boolean matches(String key) {
        return taskKey(srcEntry, entry).equals(key);
    }
    /*************************** tools ***************************/

    /*************************** task ***************************/
    @Override
    protected void process() {
        // There are up to three attempts, 2 seconds apart unless cancelled. postResult runs even
        // after a cancel.
        for (int i = 0; i < 3; i++) {
            if (isCancelled()) {
                break;
            }
            resultCode = 0;
            try {
                countMedia(entry, outputData, context);
                break;
            } catch (Exception e) {
                resultCode = -1;
                onError(e);
            }
            if (!isCancelled()) {
                NetworkTask.sleepMillis(2000);
            }
        }
        postResult();
        return;
    }

}
