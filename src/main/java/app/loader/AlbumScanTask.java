/*
 * Scans MediaStore for JPEG images and MP4 videos, groups the rows by parent folder into cached
 * album entries, and reports progress as it goes. scanAlbums does the work. For the first row of
 * each folder it builds an AlbumItemGroup, copies two stored values from any cached entry, fetches
 * up to a resource-defined number of thumbnail URIs for the folder's bucket, and adds the group to
 * a PageWindowCache whose filled windows trigger progress messages. Later rows of the same folder
 * reload the entry saved by the previous row and add to its count. process runs the scan with up
 * to three attempts, and refreshAlbum runs it inline with no progress reporting.
 */
package app.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import remote.AlbumItemGroup;
import app.model.ApiResult;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.PageWindowCache;

/**
 * Builds one local album group per media folder from MediaStore and reports progress in page windows
 * through PageWindowCache.
 */
public class AlbumScanTask<U> extends ProgressTask<U> {

    /**
     * Shared by both queries: _ID builds the content URIs, DATA gives the file path whose parent
     * folder groups the rows, and BUCKET_ID narrows the thumbnail query.
     */
    private static final String[] PROJECTION =
            new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.MIME_TYPE
            };

    private MediaObject album;

    /**
     * The album is refreshed and saved when the task is created, not when it runs.
     */
    public AlbumScanTask(Handler handler, int successMessage, int errorMessage, U arg, Context context, MediaObject album) {
        super(handler, successMessage, errorMessage, arg, context);
        this.album = album;
        this.album.refresh();
        DataCache.saveList(this.album);
    }


    /**
     * task may be null, as refreshAlbum passes, and then no progress is reported. Query and row
     * errors are caught and printed inside the try block, so only failures from the cache and
     * DatastoreHelper calls outside it reach the caller.
     */
    private static void scanAlbums(AlbumScanTask<?> task, MediaObject album, byte[] nisToken, Context context) {
        PageWindowCache itemCache = new PageWindowCache(album, 0, 0, nisToken);

        // Keyed by the folder's absolute path. A key's presence marks the folder as already seen,
        // and the map's size is the number of folders found so far.
        HashMap<String, ArrayList<String>> albumTags = new HashMap<>();
        DatastoreHelper.updateFromIndex(album, 0, nisToken);

        Cursor cursor = null;
        try {
            // Before Android Q the MediaStore helper query is used; from Q on the resolver is
            // queried directly with no selection arguments. SQL AND binds tighter than OR, so the
            // filter reads as JPEG images OR MP4 videos whose names end in .mp4. Rows are sorted
            // by bucket display name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                cursor = MediaStore.Images.Media.query(context.getContentResolver(),
                        ApiResult.MEDIA_URI,
                        PROJECTION,
                        "(media_type=1) AND (LOWER(mime_type)='image/jpeg' OR LOWER(mime_type)='image/jpg') OR media_type=3 AND LOWER(mime_type)='video/mp4' AND LOWER(_display_name) LIKE '%.mp4'",
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            } else {
                cursor = context.getContentResolver().query(
                        ApiResult.MEDIA_URI,
                        PROJECTION,
                        "(media_type=1) AND (LOWER(mime_type)='image/jpeg' OR LOWER(mime_type)='image/jpg') OR media_type=3 AND LOWER(mime_type)='video/mp4' AND LOWER(_display_name) LIKE '%.mp4'",
                        null,
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            }

            if (cursor != null) {
                final int path = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                final int bucketId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID);
                final int maxThumbnail = getMaxThumbnailCount(context);

                while (cursor.moveToNext()) {
                    File image = new File(cursor.getString(path));
                    File parent = image.getParentFile();
                    if (parent == null) continue;

                    AlbumItemGroup item = AlbumItemGroup.fromFile(parent);
                    String[] tagArray;
                    // Finds the entry saved for this folder by an earlier row or an earlier scan;
                    // it may be null for a new folder.
                    MediaObject albumItem = DataCache.loadList(item.getFlags(), item.getKey());
                    String bucketIdValue = cursor.getString(bucketId);
                    if (!albumTags.containsKey(parent.getAbsolutePath())) {

                        if (albumItem != null)
                        {
                            // Values read through getUrl and getOwner are written back through
                            // setDescriptionValue and setUrlValue; queryThumbnailUris builds its
                            // sort clause from getUrl and getOwner.
                            item.setDescriptionValue(albumItem.getUrl());
                            item.setUrlValue(albumItem.getOwner());
                        }

                        DatastoreHelper.updateFromPosition(item, 0, nisToken);

                        ArrayList<String> tags = queryThumbnailUris(item, maxThumbnail, bucketIdValue, context);
                        albumTags.put(parent.getAbsolutePath(), tags);
                        tagArray = tags.toArray(new String[tags.size()]);

                        // When addItem returns true, the message covers the window just completed
                        // as (start index minus window size, window size); for example, start 20
                        // with size 10 gives (10, 10).
                        if (itemCache.addItem(item, nisToken) && task != null) {
                            DatastoreHelper.updateFromIndex(album, albumTags.size(), nisToken);
                            task.notifyMessage(itemCache.getStartIndex() - itemCache.getWindowSize() , itemCache.getWindowSize());
                        }
                    } else {
                        // folder already scanned: continue with the stored album
                        item = (AlbumItemGroup) albumItem;
                        // Relies on the entry saved at the end of the previous row for this
                        // folder, because the map holds only the path and the tags.
                        tagArray = item.getTags();
                    }

                    // Adds one for each matching row, so over the scan the value grows by the
                    // number of matching files in the folder.
                    item.setWidth(item.getWidthValue() + 1);
                    item.setTags(tagArray);
                    // Saved after every row so that the next row of the same folder can load it
                    // back at the lookup above.
                    DataCache.saveList(item, nisToken);
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        // Runs even after a caught query failure, so the album is marked loadable with whatever
        // folders were found.
        album.markLoadable();
        DatastoreHelper.updateFromIndex(album, albumTags.size(), nisToken);

        // Flushes the partial last window. The message starts at the window boundary at or below
        // the start index and covers the remainder; for example, start 23 with size 10 gives (20,
        // 3).
        if (itemCache.flushAll(nisToken) && task != null) {
            task.notifyMessage(itemCache.getStartIndex() / itemCache.getWindowSize() * itemCache.getWindowSize(), itemCache.getStartIndex() % itemCache.getWindowSize());
        }
    }

    /**
     * Rescans synchronously with no task, so no progress messages are sent; it first does the same
     * refresh and save as the constructor.
     */
    public static void refreshAlbum(MediaObject album, byte[] nisToken, Context context) {
        album.refresh();
        DataCache.saveList(album);
        scanAlbums(null, album, nisToken, context);
    }

    public static String getTag() {
        return AlbumScanTask.class.getSimpleName();
    }

    private static int getMaxThumbnailCount(Context context) {
        return context.getResources().getInteger(R.integer.album_thumbnail_max_count);
    }


    /**
     * Returns content URIs for the bucket's media rows, ordered by the item's stored sort and then
     * by _ID. Errors are printed, and the method returns whatever it collected, which can be an
     * empty list.
     */
    private static ArrayList<String> queryThumbnailUris(AlbumItemGroup item, int max, String bucketIdValue, Context context) {
        ArrayList<String> paths = new ArrayList<>(max);
        // The bucket filter is ANDed with the whole media filter in parentheses, so it applies to
        // both the image branch and the video branch.
        StringBuilder where = new StringBuilder();

        where.append('(').append(MediaStore.Video.Media.BUCKET_ID).append(" = ").append(bucketIdValue).append(')');
        where.append(" AND ");
        where.append('(').append("(media_type=1) AND (LOWER(mime_type)='image/jpeg' OR LOWER(mime_type)='image/jpg') OR media_type=3 AND LOWER(mime_type)='video/mp4' AND LOWER(_display_name) LIKE '%.mp4'").append(')');

        StringBuilder sort = new StringBuilder();
        // Before Android R a LIMIT clause is appended to the sort string; from R on the query has
        // no limit and the loop below stops it instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            sort.append(item.getUrl()).append(' ').append(item.getOwner()).append(", ").append(MediaStore.Video.Media._ID).append(" ASC ").append(" limit ").append(max);
        } else {
            sort.append(item.getUrl()).append(' ').append(item.getOwner()).append(", ").append(MediaStore.Video.Media._ID).append(" ASC ");
        }

        Cursor cursor = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                cursor = MediaStore.Images.Media.query(context.getContentResolver(),
                        ApiResult.MEDIA_URI,
                        PROJECTION,
                        where.toString(),
                        sort.toString());
            } else {
                cursor = context.getContentResolver().query(
                        ApiResult.MEDIA_URI,
                        PROJECTION,
                        where.toString(),
                        null,
                        sort.toString(),
                        null);
            }

            if (cursor != null) {
                int id = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                int count = 0;
                while (cursor.moveToNext()) {

                    Uri thumbnailUri = ContentUris.withAppendedId(ApiResult.MEDIA_URI,  cursor.getLong(id));
                    count++;
                    paths.add(thumbnailUri.toString());

                    // Stops once count reaches max; with max 4, the fourth row is added, count
                    // becomes 4, and the loop ends with four URIs.
                    if (max < cursor.getPosition() || max <= count) break;
                }
            }
        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return paths;
    }

    public MediaObject getAlbum() {
        return album;
    }

    @Override
    public boolean matches(String key) {
        return getTag().equals(key);
    }

    @Override
    protected void process() {
        // Makes up to three attempts and skips them once cancelled. resultCode is reset on each
        // attempt, set to -1 for an Exception and -3 for an Error, and a 2-second pause separates
        // attempts. outputData is passed as the token for every cache write.
        for (int i = 0; i < 3 && !isCancelled(); i++) {
            resultCode = 0;
            try {
                scanAlbums(this, album, outputData, context);
                break;
            } catch (Exception e) {
                resultCode = -1;
                onError(e);
                e.printStackTrace();
            } catch (Error e) {
                resultCode = -3;
                onError(e);
            }

            if (isCancelled()) break;
            NetworkTask.sleepMillis(2000L);
        }

        // Posted once after the loop, whether the scan succeeded, failed or was cancelled.
        postResult();
    }
}
