/*
 * Brings the cache up to date for the target folder of a move. The constructor refreshes and saves
 * the target at once, and process then makes up to three attempts to reload its group list from
 * the server. After a success, onPost resets the stored copy's index and position for a set of
 * flag values. The source folder is kept only for getSourceFolder and the key check; no request in
 * this class sends it.
 */
package app.sync;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;

import com.velviro.gadget.mypt.datastore.DataCache;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.broadcast.ConnectivityReceiver;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reloads the target folder from the server, with retries.
 */
public class MoveItemsRequest<U> extends ProgressTask<U> {

    private MediaObject sourceFolder;
    private MediaObject targetFolder;

    public MoveItemsRequest(Handler inputHandler, int cacheReportSourceId, U value, Context context, MediaObject fromFolder, MediaObject toFolder) {
        super(inputHandler, cacheReportSourceId, value, context);
        this.sourceFolder = fromFolder;
        this.targetFolder = toFolder;

        // store the target folder in the cache
        toFolder.refresh();
        // The refresh and save happen at construction, before process runs.
        DataCache.saveList(toFolder);
    }

    public static String getKey(MediaObject fromFolder, MediaObject toFolder) {
        // fromFolder is ignored, so moves from different folders into the same target share one
        // key.
        return MoveItemsRequest.class.getSimpleName()+"_"+toFolder.getKey();
    }

    @Override
    public boolean matches(String key) {
        return getKey(sourceFolder, targetFolder).equals(key);
    }

    public MediaObject getTargetFolder() {
        return targetFolder;
    }

    public MediaObject getSourceFolder() {
        return sourceFolder;
    }

    @Override
    protected void process() {
        // retry up to 3 times unless cancelled
        for (int count = 0; count < 3 && !isCancelled(); ++count) {
            resultCode = 0;
            // Declared as Exception, matching the catches below, which handle only Exception
            // subclasses.
            Exception error;

            try {
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    resultCode = -9;
                    break;
                }
                if (!ConnectivityReceiver.isConnected()) {
                    resultCode = -2;
                    break;
                }
                // A missing token throws code 107, so onError and handleError see it, unlike the
                // two checks above.
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    throw new ErrorResponseException(107);
                }

                execute();

                // request done, exit the loop
                break;

            } catch (ErrorResponseException e) {
                resultCode = e.getErrorCode();
                error = e;
            } catch (SocketException|UnknownHostException e) {
                resultCode = -2;
                error = e;
            } catch (Exception e) {
                resultCode = -1;
                error = e;
            }
            onError(error);

            handleError();

            // A reset to 0 by handleError retries at once, without the pause, and uses up an
            // attempt.
            if (resultCode == 0) {
                continue;
            }

            if (resultCode == -9 || resultCode == 16 || resultCode == 108) {
                // no more retry
                break;
            }

            // sleep
            if (!isCancelled()) {
                // Up to three 2000 ms sleeps, the last one after the final failure.
                NetworkTask.sleepMillis(2000L);
            }
        }

        postResult();
    }

    private void execute() throws NetworkErrorException, IOException, ErrorResponseException, XmlPullParserException {
        // Updates the cached target before GroupListRequest reloads it with this task's session
        // and buffers.
        DataCache.updateItem(targetFolder);

        // reload the target folder
        GroupListRequest.fetchGroupList(targetFolder, session, inputData, outputData);
    }

    @Override
    protected void onPost() {
        // Nothing is reset after a failed or cancelled run.
        if (resultCode == 0) {
            // finished successfully
            switch (targetFolder.getFlags()) {
                // Only these seven flag values reset the stored copy; other folders keep theirs.
                case 65549:
                case 65550:
                case 65551:
                case 65552:
                case 65553:
                case 65554:
                case 65555:
                    // reset the stored copy of the target folder
                    MediaObject target = DataCache.loadList(targetFolder.getFlags(), targetFolder.getKey());
                    // A deleted stored copy is left as it is. Otherwise both its index and its
                    // position go back to 0.
                    if (!target.isDeleted()) {
                        DatastoreHelper.updateFromIndex(target, 0, outputData);
                        DatastoreHelper.updateFromPosition(target, 0, outputData);
                    }
                    break;
            }
        }
    }
}
