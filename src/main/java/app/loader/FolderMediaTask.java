/*
 * Loads one page of media rows for an album from the MediaStore and stores each row in the
 * DataCache and in a PageWindowCache. process() retries loadEntries() up to three times.
 * loadEntries() runs one query for all JPEG images and MP4 videos and keeps the cursor positions
 * of the rows that belong to the album, then reads the slice [start, start + count) of those
 * positions. Rows are matched to the album by parent directory below API 29 and by bucket display
 * name from API 29 on, which is why the two projections differ.
 */
package app.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import remote.AlbumItemGroup;
import app.model3.LocalMediaItem;
import app.model.ApiResult;
import app.model2.MediaObject;
import app.util2.PageWindowCache;
import com.velviro.gadget.mypt.datastore.DataCache;

public class FolderMediaTask<U> extends ProgressTask<U> {
    /* constants */
    private static final String[] PROJECTION_FULL = {
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.ORIENTATION,
        MediaStore.Files.FileColumns.WIDTH,
        MediaStore.Files.FileColumns.HEIGHT,
        MediaStore.Files.FileColumns.DATE_TAKEN,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        MediaStore.Images.ImageColumns.LATITUDE,
        MediaStore.Images.ImageColumns.LONGITUDE
    };

    /**
     * Used from API 29 on: it drops DATA and the location columns and adds BUCKET_DISPLAY_NAME,
     * the column the album match reads at that level. PROJECTION_FULL, used below API 29, supplies
     * DATA for the parent-directory match.
     */
    private static final String[] PROJECTION_SHORT = {
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.ORIENTATION,
        MediaStore.Files.FileColumns.WIDTH,
        MediaStore.Files.FileColumns.HEIGHT,
        MediaStore.Files.FileColumns.DATE_TAKEN,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };

    /* variables */
    private int start;
    /**
     * The album entry. loadEntries() receives it as sEntry and also reads its mime type through
     * getItem() for the API 29 match.
     */
    private MediaObject item;
    private int count;

    /* constructor */
    public FolderMediaTask(Handler handler, int msgId,
                           U uData, Context con,
                           MediaObject entry, int start, int count) {
        super(handler, msgId, uData, con);
        this.item = entry;
        this.start = start;
        this.count = count;
        return;
    }

    /*************************** common tools ***************************/
    private void loadEntries(MediaObject sEntry, int start, int count, byte[] byteData, Context con)  {
        int idx = 0;
        PageWindowCache folderCache = new PageWindowCache(sEntry, idx, start, byteData);

        List<Integer> positionList = new ArrayList<>();
        Cursor mCursor = null;
        // The sort clause is the entry's getUrl() and getOwner() values joined by a space. Every
        // page must use the same order, or positions and slices shift between pages.
        String sortOrder = sEntry.getUrl() + " " + sEntry.getOwner();
        try {
            int sdkVersion = Build.VERSION.SDK_INT;
            // AND binds tighter than OR in SQL, so this reads as (image AND (jpeg OR jpg)) OR
            // (video AND mp4 MIME AND name LIKE '%.mp4'). A JPEG image row and an MP4 video row
            // both match; any other row does not.
            String queryCondition = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")" + " AND (LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'image/jpeg' OR LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'image/jpg')" + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'video/mp4'" + " AND LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ")" + " LIKE '%.mp4'";
            if (sdkVersion < 29){
                mCursor = MediaStore.Images.Media.query(
                        con.getContentResolver(),
                        ApiResult.CONTENT_URI,
                        PROJECTION_FULL,
                        queryCondition,
                        sortOrder);
            } else {
                mCursor = this.context.getContentResolver().query(
                        ApiResult.CONTENT_URI,
                        PROJECTION_SHORT,
                        queryCondition,
                        null,
                        sortOrder
                );
            }
            if (mCursor != null) {
                int pathIdx = 0;
                // getColumnIndexOrThrow throws when a column is missing from the projection, which
                // fails the attempt and leads to a retry.
                int idIdx = mCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                if (sdkVersion < 29){
                    pathIdx = mCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                } else {
                    pathIdx = mCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                }
                // collect the cursor positions of the media that belong to this album
                File albumSelection = new File(((AlbumItemGroup) sEntry).getFolderPath());
                // The cast above requires the entry to be an AlbumItemGroup; any other type throws
                // ClassCastException, which the catch turns into a failed attempt. Every matching
                // row in the library is scanned before any slice is read.
                while (mCursor.moveToNext()) {
                    if (Build.VERSION.SDK_INT < 29){
                        File fileParent = new File(mCursor.getString(pathIdx)).getParentFile();
                        // File.equals compares path strings, not files on disk, so the album path
                        // must be spelled the way MediaStore stores the parent directory.
                        if (albumSelection.equals(fileParent)) {
                            positionList.add(mCursor.getPosition());
                        }
                    } else {
                        String bucketDisplayName = mCursor
                                .getString(pathIdx);
                        // From API 29 a row belongs to the album when its bucket display name
                        // equals the mime type value of this task's item, the same object passed
                        // in as sEntry. A null bucket name never matches.
                        if (bucketDisplayName != null && bucketDisplayName.equals(getItem().getMimeType())) {
                            positionList.add(mCursor.getPosition());
                        }
                    }
                }
                // read the requested range of the collected positions
                for (int i = start; i < start + count; i++) {
                    // Stops at the end of the collected positions. For example, start 10, count 5
                    // and 12 matching rows read the positions at indexes 10 and 11, then break at
                    // 12.
                    if (positionList.size() <= i || !mCursor.moveToPosition(positionList.get(i))) {
                        break;
                    }
                    long id = mCursor.getLong(idIdx);
                    Uri baseUri = ContentUris
                            .withAppendedId(
                                    ApiResult.CONTENT_URI, id);
                    // A null item is skipped but still uses up its slot in the range, so the page
                    // can hold fewer than count items.
                    LocalMediaItem med = LocalMediaItem.fromUri(baseUri);
                    if (med != null) {
                        med.readName(mCursor);
                        med.readMimeType(mCursor);
                        med.readDimensions(mCursor);
                        med.readPath(mCursor, baseUri);
                        med.readSize(mCursor);
                        DataCache.saveItem(med,
                                        byteData);
                        folderCache.addFolder(med,
                                    byteData);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are printed and passed on, so process() sees them and retries the load.
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        // The page window is flushed once the query has completed without failure.
        folderCache.flushAll(byteData);
        return;
    }
    /*************************** common tools ***************************/
    /*************************** tools ***************************/
    static public String taskKey(MediaObject entry, int start, int count) {
        // For start 0 and count 50 the key is FolderMediaTask_<entry key>_0_50. matches() compares
        // against this same format, so a different start or count is a different task.
        return FolderMediaTask.class.getSimpleName() + "_"
                + entry.getKey() + "_" + start + "_" + count;
    }

    /*-----------------------------------------------------------------------------*/
    public int getStart() {
        return start;
    }

    public MediaObject getItem() {
        return item;
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean matches(String key) {
        return taskKey(item, start, count).equals(key);
    }
    /*************************** tools ***************************/

    /*************************** task ***************************/
    @Override
    protected void process() {
        // There are up to three attempts, 2 seconds apart unless cancelled. resultCode is reset
        // before each attempt, so it reflects only the last one, and postResult runs even after
        // a cancel.
        for (int i = 0; i < 3; i++) {
            if (isCancelled()) {
                break;
            }
            resultCode = 0;
            try {
                loadEntries(item, start, count, outputData, context);
                break;
            } catch (Exception e) {
                resultCode = -1;
                onError(e);
                e.printStackTrace();
            }
            if (!isCancelled()) {
                NetworkTask.sleepMillis(2000);
            }
        }
        postResult();
        return;
    }

}
