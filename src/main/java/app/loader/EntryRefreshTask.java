/*
 * Refreshes one target media entry in the background and, on success, writes its position 0 to the
 * datastore when the cache holds no stored value for it. The constructor refreshes the target and
 * saves it to the DataCache at once, on the thread that builds the task. process() then retries
 * the album refresh up to three times, 2 seconds apart, and onPost() reads the resultCode that
 * process() left.
 */
package app.loader;

import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import com.velviro.gadget.mypt.datastore.DataCache;

public class EntryRefreshTask<U> extends ProgressTask<U> {
    /* variables */
    private MediaObject srcEntry;
    private MediaObject entry;

    /* constructor */
    public EntryRefreshTask(Handler handler, int msgId,
                            U uData, Context con,
                            MediaObject srcEntry, MediaObject entry) {
        super(handler, msgId, uData, con);

        this.srcEntry = srcEntry;
        this.entry = entry;
        this.entry.refresh();
        DataCache.saveList(this.entry);
        return;
    }

    /*************************** common tools ***************************/
    private void processItem(MediaObject srcEntry, MediaObject entry, byte[] byteData, Context con)  {
        AlbumScanTask.refreshAlbum(srcEntry, byteData, con);
        MediaObject nEntry = DataCache.loadList(entry.getFlags(), entry.getKey(), byteData);
        if (!nEntry.isDeleted()) {
            DataCache.updateItem(entry);
        }
        return;
    }
    /*************************** common tools ***************************/
    /*************************** tools ***************************/
    static public String taskKey(MediaObject srcEntry, MediaObject entry) {
        // The key uses only the target's key, so two tasks for the same target but different
        // sources match the same key.
        return EntryRefreshTask.class.getSimpleName() + "_"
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
        // Each attempt resets resultCode to 0 first, so it reflects only the last attempt. A
        // failed third attempt still waits 2 seconds before postResult() runs.
        for (int i = 0; i < 3; i++) {
            if (isCancelled()) {
                break;
            }
            resultCode = 0;
            try {
                processItem(srcEntry, entry, outputData, context);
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

    @Override
    protected void onPost() {
        if (resultCode == 0) {
            if (!DataCache.hasStoredValue(entry.getFlags(), entry.getKey())) {
                DatastoreHelper.updateFromPosition(entry, 0, outputData);
            }
        }
        return;
    }

}
