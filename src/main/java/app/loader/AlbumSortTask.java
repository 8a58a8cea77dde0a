/*
 * Stores a chosen sort column and order on an album and saves it, as a retried background task
 * keyed by album and sort choice. The column goes into the description value and the order into
 * the URL value; then DataCache saves the album and DatastoreHelper replaces and refreshes it.
 */
package app.loader;

import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import com.velviro.gadget.mypt.datastore.DataCache;

public class AlbumSortTask<U> extends ProgressTask<U> {
    private MediaObject album;
    private String sortColumn;
    private String sortOrder;

    public AlbumSortTask(Handler handler, int what, U arg, Context context, MediaObject album, String sortColumn, String sortOrder) {
        super(handler, what, arg, context);
        this.album = album;
        this.sortColumn = sortColumn;
        this.sortOrder = sortOrder;
    }

    /**
     * The same album with a different column or order gives a different key, so each sort choice
     * is matched as a separate task.
     */
    public static String taskKey(MediaObject album, String sortColumn, String sortOrder) {
        return AlbumSortTask.class.getSimpleName() + "_" + album.getKey() + "_" + sortColumn + "_" + sortOrder;
    }

    private void saveSort(MediaObject album, String sortColumn, String sortOrder, byte[] nisToken) {
        album.setDescriptionValue(sortColumn);
        album.setUrlValue(sortOrder);
        DataCache.saveList(album, nisToken);

        DatastoreHelper.replaceAndRefresh(album, nisToken);
    }

    public MediaObject getAlbum() {
        return album;
    }
    public String getSortColumn() { return sortColumn; }
    public String getSortOrder() { return sortOrder; }

    @Override
    public boolean matches(String key) {
        return taskKey(album, sortColumn, sortOrder).equals(key);
    }

    @Override
    protected void process() {
        // Makes up to three attempts with a 2-second pause between them. -1 marks an Exception and
        // -3 an Error, and postResult always runs after the loop.
        for (int i = 0; i < 3 && !isCancelled(); i++) {
            resultCode = 0;
            try {
                saveSort(album, sortColumn, sortOrder, outputData);
                break;
            } catch (Exception e) {
                resultCode = -1;
                onError(e);
            } catch (Error e) {
                resultCode = -3;
                onError(e);
            }

            if (isCancelled()) break;
            NetworkTask.sleepMillis(2000L);
        }

        postResult();
    }
}
