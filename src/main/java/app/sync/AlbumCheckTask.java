package app.sync;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model2.MediaObject;
import com.velviro.gadget.mypt.datastore.DataCache;

/**
 * Task that asks DataCache whether an album is available, retrying on exceptions. It makes no
 * busy, connectivity or account checks.
 */
public class AlbumCheckTask<U> extends ProgressTask<U> {

    private MediaObject album;

    private boolean available;

    public static String taskKey(MediaObject album) {
        return AlbumCheckTask.class.getSimpleName() + '_' + album.getKeyValue();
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
    protected void runTask() {
        // Attempts are not notified. After three failures, resultCode keeps the last -1 or -3 and
        // available keeps its previous value.
        for (int retry = 0; retry < 3; retry++) {
            // Check interrupt
            if (isAborted()) { break; }

            // Send request
            resultCode = 0;
            try {
                available = DataCache.isAlbumAvailable(album, readBuffer);
            } catch (Exception e) {
                resultCode = -1;
                setError(e);
            } catch (Error e) {
                resultCode = -3;
                setError(e);
            }

            // Success
            if (resultCode == 0) {
                break;
            }

            // Wait for interval before retry
            if (!isAborted()) {
                NetworkTask.sleepMillis(2000L);
            }
        }

        finish();
    }

    /**
     * Built with no handler, target 0, no attachment and no context.
     */
    protected AlbumCheckTask() {
        super(null, 0, null, null);
    }
}
