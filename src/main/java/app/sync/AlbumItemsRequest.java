/*
 * Removes items from one album in two stages. process fills itemIds through fetchNames. The retry
 * loop runs only if resultCode is still 0 and the task is not cancelled, and it sends the removal
 * through RemoveItemsRequest.performRequest with this task's session and buffers. postResult is
 * called once at the end, whichever way the loop ended.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;

import java.net.SocketException;
import java.net.UnknownHostException;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;

import com.velviro.gadget.mypt.datastore.DataCache;

/**
 * Request to remove items from an album.
 * The item IDs are resolved when the task runs.
 */
public class AlbumItemsRequest<U> extends ProgressTask<U> {

    private MediaObject folder;
    /**
     * Null until process runs fetchNames.
     */
    private String[] itemIds;

    protected AlbumItemsRequest(Handler handler, int what, U uiParam, Context context, MediaObject folder) {
        super(handler, what, uiParam, context);
        this.folder = folder;
    }

    /**
     * The key holds the folder key, so requests for different folders are told apart.
     */
    public static String getKey(MediaObject folder) {
        // For example, folder key "A1" gives "AlbumItemsRequest_A1". The class prefix keeps it
        // apart from AlbumListRequest keys for the same folder.
        return AlbumItemsRequest.class.getSimpleName() + "_" + folder.getKey();
    }

    @Override
    public boolean matches(String key) {
        return getKey(folder).equals(key);
    }

    public MediaObject getFolder() {
        return folder;
    }

    @Override
    protected void process() {
        // resolve the item IDs for the folder
        itemIds = fetchNames(folder);

        if (resultCode == 0 && !isCancelled()) {
            runWithRetry();
        }

        postResult();
    }

    private void runWithRetry() {
        // retry up to 3 times unless cancelled
        for (int count = 0; count < 3 && !isCancelled(); ++count) {
            // Reset on each attempt so that a code from a failed try does not survive into a later
            // success.
            resultCode = 0;
            Throwable error;
            try {
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    resultCode = -9;
                    break;
                }
                if (!ConnectivityReceiver.isConnected()) {
                    resultCode = -2;
                    break;
                }
                // A missing token throws code 107 instead of breaking, so it goes through onError
                // and handleError like a server error.
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    throw new ErrorResponseException(107);
                }

                // On success the method returns straight out of the loop, and process then posts
                // resultCode 0.
                RemoveItemsRequest.performRequest(folder, itemIds, session, inputData, outputData);

                // request done, exit the loop
                return;

            } catch (ErrorResponseException e) {
                resultCode = e.getErrorCode();
                error = e;
            } catch (SocketException|UnknownHostException e) {
                resultCode = -2;
                error = e;
            } catch (Error e) {
                resultCode = -3;
                error = e;
            } catch (Exception e) {
                resultCode = -1;
                error = e;
            }
            onError(error);

            // Code 366 ends the loop before handleError runs, unlike the codes checked below.
            if (resultCode == 366) {
                // no more retry
                break;
            }

            handleError();

            // If handleError has reset the code to 0, the next attempt starts at once without the
            // pause, but it still uses one of the three attempts.
            if (resultCode == 0) {
                continue;
            }
            if (resultCode == -9 || resultCode == 16 || resultCode == 108) {
                // no more retry
                break;
            }

            // sleep
            if (!isCancelled()) {
                // Every failed attempt sleeps here, the third included, so three failures spend up
                // to 6000 ms asleep.
                NetworkTask.sleepMillis(2000L);
            }
        }
    }
}
