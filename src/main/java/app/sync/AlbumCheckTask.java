/*
 * Checks, in the background, whether an album's list is already loaded in DataCache, and keeps the
 * answer for the caller to read after postResult. process makes up to three attempts. Each attempt
 * resets resultCode, queries with the shared inputData buffer and stops on success; a failure
 * records a negative code, reports it through onError and waits two seconds unless the task is
 * cancelled.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model2.MediaObject;
import com.velviro.gadget.mypt.datastore.DataCache;

public class AlbumCheckTask<U> extends ProgressTask<U> {

    private MediaObject album;

    private boolean available;

    public static String taskKey(MediaObject album) {
        // The key is the simple class name, an underscore and the album key; matches rebuilds the
        // key the same way and compares the two.
        return AlbumCheckTask.class.getSimpleName() + '_' + album.getKey();
    }

    public boolean isAvailable() {
        return available;
    }

    public MediaObject getAlbum() {
        return album;
    }

    @Override
    public boolean matches(String taskKey) {
        return taskKey(album).equals(taskKey);
    }

    @Override
    protected void process() {
        for (int retry = 0; retry < 3; retry++) {
            // Check interrupt
            if (isCancelled()) { break; }

            // Send request
            resultCode = 0;
            try {
                available = DataCache.isListLoaded(album, inputData);
            } catch (Exception e) {
                // -1 marks an Exception and -3 an Error; neither ends the loop, so the check runs
                // again.
                resultCode = -1;
                onError(e);
            } catch (Error e) {
                resultCode = -3;
                onError(e);
            }

            // Success
            if (resultCode == 0) {
                break;
            }

            // Wait for interval before retry
            if (!isCancelled()) {
                NetworkTask.sleepMillis(2000L);
            }
        }

        // Posted once, whether the loop ended by success, by cancellation or after the third
        // failure, with resultCode holding the last attempt's code.
        postResult();
    }

    protected AlbumCheckTask() {
        super(null, 0, null, null);
    }

    public AlbumCheckTask(Handler handler, int what, U object, Context context, MediaObject album) {
        super(handler, what, object, context);
        this.album = album;
    }
}
