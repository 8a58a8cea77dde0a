/*
 * Looks up, in the local DataCache, the position of an item within the from–to range of an album
 * and loads the item found there. Up to three attempts are made. After postResult the caller reads
 * the outcome through getIndex and getItem.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model2.MediaItem;
import app.model2.MediaObject;
import com.velviro.gadget.mypt.datastore.DataCache;

public class ItemIndexTask<U> extends ProgressTask<U> {

    private MediaObject album;
    private int from;
    private int to;

    /**
     * -1 from findItemIndex means no match; item is then not loaded.
     */
    private int index;
    private MediaItem item;

    public static String taskKey(MediaObject album, int from, int to) {
        // The key puts from and to before the album key, unlike the other tasks; matches rebuilds
        // it in the same order.
        return ItemIndexTask.class.getSimpleName() + '_' + from + '_' + to + '_' + album.getKey();
    }

    public int getTo() {
        return to;
    }

    public int getIndex() {
        return index;
    }

    public MediaItem getItem() {
        return item;
    }

    public MediaObject getAlbum() {
        return album;
    }

    public int getFrom() {
        return from;
    }

    @Override
    public boolean matches(String taskKey) {
        return taskKey(album, from, to).equals(taskKey);
    }

    @Override
    protected void process() {
        for (int retry = 0; retry < 3; retry++) {
            // Check interrupt
            if (isCancelled()) { break; }

            // Send request
            resultCode = 0;
            try {
                index = DataCache.findItemIndex(album, from, to, inputData);
                if (index != -1) {
                    item = DataCache.loadItemAt(album, index);
                }
                // Leaves the loop after a successful lookup, whether or not an index was found, so
                // the sleep below follows only failures.
                break;
            } catch (Exception e) {
                // -1 for an Exception and -3 for an Error; both are retried after the wait.
                resultCode = -1;
                onError(e);
            } catch (Error e) {
                resultCode = -3;
                onError(e);
            }

            // Wait for interval before retry
            if (!isCancelled()) {
                NetworkTask.sleepMillis(2000L);
            }
        }

        // Sent once, after success, cancellation or the third failure.
        postResult();
    }

    protected ItemIndexTask() {
        super(null, 0, null, null);
    }

    public ItemIndexTask(Handler handler, int what, U object, Context context, MediaObject album, int from, int to) {
        super(handler, what, object, context);
        this.album = album;
        this.from = from;
        this.to = to;
    }
}
