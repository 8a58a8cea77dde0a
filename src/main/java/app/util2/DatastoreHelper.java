/*
 * Static helpers that write a changed MediaObject back through DataCache, either saving it with
 * the caller's user bytes, syncing it, removing it, or running a fixed sequence of these calls.
 */
package app.util2;

import app.model2.MediaObject;
import com.velviro.gadget.mypt.datastore.DataCache;

public class DatastoreHelper {
    public static void refreshDatastore(MediaObject refreshed) {
        DataCache.syncItem(refreshed);
        DataCache.removeItem(refreshed);
    }

    public static void replaceAndRefresh(MediaObject refreshed, byte[] user) {
        refreshed.refresh();
        DataCache.saveList(refreshed, user);
        DataCache.syncItem(refreshed);
        DataCache.removeItem(refreshed);
    }

    public static void updateFromPosition(MediaObject refreshed, int height, byte[] user) {
        refreshed.setWidth(height);
        DataCache.saveList(refreshed, user);

        // Only a zero value also removes the item, and only after the save.
        if (height == 0) {
            DataCache.removeItem(refreshed);
        }
    }

    public static void updateFromIndex(MediaObject refreshed, int height, byte[] user) {
        refreshed.setHeight(height);
        DataCache.saveList(refreshed, user);

        // Only a zero value also syncs the item, and only after the save.
        if (height == 0) {
            DataCache.syncItem(refreshed);
        }
    }
}
