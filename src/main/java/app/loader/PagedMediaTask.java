/*
 * Loads one page of JPEG images and MP4 videos straight from the MediaStore by cursor position,
 * with no album filter, and stores each row in the DataCache and in a PageWindowCache. process()
 * retries loadPage() up to three times, 2 seconds apart. loadPage() queries every matching row in
 * the entry's sort order, moves to row start and reads up to count rows from there.
 */
package app.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model3.LocalMediaItem;
import app.model.ApiResult;
import app.model2.MediaObject;
import app.util2.PageWindowCache;
import com.velviro.gadget.mypt.datastore.DataCache;

public class PagedMediaTask<U> extends ProgressTask<U> {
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
     * Used from API 29 (Q) on. It omits DATA and the location columns that PROJECTION_FULL carries
     * for older levels.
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
        MediaStore.Files.FileColumns.DATE_MODIFIED
    };

    /* variables */
    private int start;
    private MediaObject item;
    private int count;
  
    /* constructor */
    public PagedMediaTask(Handler handler, int msgId,
                          U uData, Context con,
                          MediaObject entry, int start, int count) {
        super(handler, msgId, uData, con);
        this.item = entry;
        this.start = start;
        this.count = count;
        return;
    }

    /*************************** common tools ***************************/
    private void loadPage(MediaObject sEntry, int start, int count, byte[] byteData, Context con)  {
        int idx = 0;
        PageWindowCache folderCache = new PageWindowCache(sEntry, idx, start, byteData);

        // The sort clause is the getUrl() and getOwner() values joined by a space. Pages are cut
        // by cursor position, so every page must be loaded with the same order or rows shift
        // between pages.
        String sortOrder = sEntry.getUrl() + " " + sEntry.getOwner();
        // AND binds tighter than OR, so this means (image AND (jpeg OR jpg)) OR (video AND mp4
        // MIME AND name LIKE '%.mp4').
        String queryCondition = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ")" + " AND (LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'image/jpeg' OR LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'image/jpg')" + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND LOWER(" + MediaStore.Files.FileColumns.MIME_TYPE + ")=" + "'video/mp4'" + " AND LOWER(" + MediaStore.Files.FileColumns.DISPLAY_NAME + ")" + " LIKE '%.mp4'";
        Cursor mCursor = null;
        try {
            // Build.VERSION_CODES.Q is API 29, the same split FolderMediaTask uses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mCursor = con.getApplicationContext().getContentResolver().query(
                        ApiResult.CONTENT_URI,
                        PROJECTION_SHORT,
                        queryCondition,
                        null,
                        sortOrder,
                        null);
            } else {
                mCursor = MediaStore.Images.Media.query(
                        con.getContentResolver(),
                        ApiResult.CONTENT_URI,
                        PROJECTION_FULL,
                        queryCondition,
                        sortOrder);
            }
            if (mCursor != null) {
                int idIdx = mCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                // moveToPosition returns false when start is negative or at or past the row count.
                // In that case nothing is read, and flushAll still runs with nothing added.
                if (mCursor.moveToPosition(start)) {
                    int n = 0;
                    // Reads at most count rows. For 100 rows, start 95 and count 10, rows 95 to 99
                    // are read and moveToNext() ends the loop after 5. A count of 0 or less reads
                    // nothing.
                    while (n < count) {
                        long id = mCursor.getLong(idIdx);
                        Uri baseUri = ContentUris
                                .withAppendedId(
                                        ApiResult.CONTENT_URI, id);
                        // A null item is skipped but n still advances, so it uses up a slot of the
                        // page.
                        LocalMediaItem med = LocalMediaItem.fromUri(baseUri);
                        if (med != null) {
                            med.readName(mCursor);
                            med.readMimeType(mCursor);
                            med.readDimensions(mCursor);
                            med.readPath(mCursor, baseUri);
                            med.readSize(mCursor);
                            DataCache.saveItem(med, byteData);
                            folderCache.addFolder(med,
                                        byteData);
                        }
                        n += 1;
                        if (!mCursor.moveToNext()) {
                            break;
                        }
                    }
                }
            }
        } catch(Exception ex) {
            // Failures are passed on to process(), which retries the page.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }

        // The page window is flushed only after the query and row reading succeed.
        folderCache.flushAll(byteData);
        return;
    }
    /*************************** common tools ***************************/
    /*************************** tools ***************************/
    static public String taskKey(MediaObject entry, int start, int count) {
        // The key embeds the entry's string form (toString()), not getKey(), so two entries give
        // the same key only if they print the same.
        return PagedMediaTask.class.getSimpleName() + "_"
                + entry + "_" + start + "_" + count;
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
        // There are up to three attempts, 2 seconds apart unless cancelled. postResult runs even
        // after a cancel.
        for (int i = 0; i < 3; i++) {
            if (isCancelled()) {
                break;
            }
            resultCode = 0;
            try {
                loadPage(item, start, count, outputData, context);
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
