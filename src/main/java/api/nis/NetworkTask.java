/*
 * Runs background network jobs taken from a queue and keeps their outcome in an int result code
 * plus a textual error code. execute lends the task the caller's two byte buffers, ties the HTTP
 * session to the current thread and calls the subclass hook process, then drops the buffers and
 * closes the session if it was cancelled. Subclasses use fetchNames. It first refreshes a
 * container with prepareEntries, then requests its pages with sendBatch, and finally reads the
 * cached entry keys with extractNames. Both network steps share one pattern: check maintenance,
 * connectivity and session token, record a code, let handleError try to recover, then wait and
 * retry.
 */
package api.nis;

import android.content.Context;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import net.ellazo.UserInfoTask;

import app.broadcast.ConnectivityReceiver;

import app.model2.MediaItem;
import app.model2.MediaObject;

import app.sync.AlbumPageTask;
import app.sync.AlbumsInfoTask;
import app.sync.ArchiveInfoTask;
import app.sync.ErrorResponseException;
import app.sync.LoginTask;
import app.sync.ServiceStatusTask;

import app.util2.DatastoreHelper;
import app.util2.DebugLog;
import app.util2.HttpSession;
import app.util2.TwoLockQueue;

import com.velviro.gadget.mypt.datastore.DataCache;

public abstract class NetworkTask extends TwoLockQueue.QueueItem {
    protected Context context;
    /**
     * Compared by handleError against system-level codes; the shown code only assigns it from
     * LoginTask.storeSession.
     */
    protected String errorCode;
    /**
     * Scratch buffers owned by the runner, set only for the length of one execute call and null
     * otherwise.
     */
    protected byte[] inputData;
    protected byte[] outputData;
    /**
     * 0 means success. Local failures are negative: -1 exception, -2 no network, -3 Error, -9
     * maintenance. Other values come from error responses or recovery calls, plus 312 set when
     * nothing is cached.
     */
    protected int resultCode;
    protected HttpSession session;

    protected NetworkTask(Context context) {
        DebugLog.logDebug(this, "<init>()");
        // Each task owns its session, and cancellation is stored there, so isCancelled reads the
        // session's state.
        this.session = new HttpSession();
        this.context = context;
    }

    // Requests one page of up to 1200 entries, retrying up to three times.
    private void sendBatch(MediaObject container, int startIndex) {
        // A successful request returns at once, so the loop only goes round again after a failure;
        // at most three attempts are made.
        int i = 0;
        while (i < 3 && !isCancelled()) {
            this.resultCode = 0;
            try {
                // Checks run before any request, in order: maintenance gives -9, no connectivity
                // gives -2, and a missing session token is raised as 107 so that handleError
                // re-opens the session.
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    this.resultCode = -9;
                    return;
                } else if (!ConnectivityReceiver.isConnected()) {
                    this.resultCode = -2;
                    return;
                } else if (DataCache.getOpenSession().getSessionToken() == null) {
                    throw new ErrorResponseException(107);
                } else {
                    // Results pass through the shared buffers; a normal return leaves resultCode
                    // at 0.
                    AlbumPageTask.requestItems(container, startIndex, 1200, this.session, this.inputData, this.outputData);
                    return;
                }
            } catch (ErrorResponseException e) {
                this.resultCode = e.getErrorCode();
                onError(e);
            } catch (SocketException | UnknownHostException e2) {
                this.resultCode = -2;
                onError(e2);
            } catch (Exception e3) {
                this.resultCode = -1;
                onError(e3);
            } catch (Error e4) {
                this.resultCode = -3;
                onError(e4);
            }
            handleError();
            // After recovery, 0 retries at once (for example after a successful re-login for 107).
            // -9, 16 and 108 give up. Any other code waits two seconds and retries unless
            // cancelled. After the third failure the last code stays in resultCode.
            switch (this.resultCode) {
                case 0:
                    break;
                case -9:
                case 16:
                case 108:
                    return;
                default:
                    if (!isCancelled()) {
                        sleepMillis(2000);
                        break;
                    } else {
                        return;
                    }
            }
            i++;
        }
    }

    /**
     * Returns the freshly cached container, or the object passed in when nothing is cached or
     * every attempt fails. Uses the same three-attempt pattern as sendBatch.
     */
    private MediaObject prepareEntries(MediaObject container) {
        MediaObject result = container;
        int i = 0;
        while (i < 3 && !isCancelled()) {
            this.resultCode = 0;
            try {
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    this.resultCode = -9;
                    return result;
                } else if (!ConnectivityReceiver.isConnected()) {
                    this.resultCode = -2;
                    return result;
                } else if (DataCache.getOpenSession().getSessionToken() == null) {
                    throw new ErrorResponseException(107);
                } else {
                    AlbumsInfoTask.requestAlbumsInfo(null, result, true, this.session, this.inputData, this.outputData, this.context);
                    // If nothing is stored for the container's flags and key after the request,
                    // the container's position is reset to 0 and the library list is refreshed. It
                    // then sets 312, which stops both this retry switch and fetchNames.
                    if (!DataCache.hasStoredValue(result.getFlags(), result.getKey())) {
                        DatastoreHelper.updateFromPosition(result, 0, this.outputData);
                        DatastoreHelper.replaceAndRefresh(DataCache.getLibraryList(this.outputData), this.outputData);
                        this.resultCode = 312;
                        return result;
                    }
                    // Replaces the caller's object with the cached one, so fetchNames pages over
                    // the cached object's width.
                    result = DataCache.loadList(result.getFlags(), result.getKey(), this.inputData);
                    return result;
                }
            } catch (ErrorResponseException e) {
                this.resultCode = e.getErrorCode();
                onError(e);
            } catch (SocketException | UnknownHostException e2) {
                this.resultCode = -2;
                onError(e2);
            } catch (Exception e3) {
                this.resultCode = -1;
                onError(e3);
            } catch (Error e4) {
                this.resultCode = -3;
                onError(e4);
            }
            handleError();
            switch (this.resultCode) {
                case 0:
                    break;
                case -9:
                case 16:
                case 108:
                case 312:
                    return result;
                default:
                    if (!isCancelled()) {
                        sleepMillis(2000);
                        break;
                    } else {
                        return result;
                    }
            }
            i++;
        }
        return result;
    }

    /**
     * Reads entry keys from the cache at positions 0 to width-1. At the first missing entry it
     * stores the count found so far as the container's position, refreshes the library list and
     * stops. For example, width 5 with entry 3 missing returns three keys.
     */
    private String[] extractNames(MediaObject container) {
        ArrayList<String> names = new ArrayList<>(0);
        for (int i = 0; i < container.getWidthValue(); i++) {
            MediaItem item = DataCache.loadItemAt(container, i, this.inputData);
            if (item == null) {
                DatastoreHelper.updateFromPosition(container, names.size(), this.outputData);
                DatastoreHelper.replaceAndRefresh(DataCache.getLibraryList(this.outputData), this.outputData);
                break;
            }
            names.add(item.getKey());
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Skips logging once the given session is cancelled, so failures after cancellation are not
     * logged.
     */
    protected static void logError(Object source, Throwable error, HttpSession httpSession) {
        if (!httpSession.isCancelled()) {
            DebugLog.logException(source, error);
        }
    }

    /**
     * Interruption is swallowed, so the wait may end early and the thread's interrupt flag stays
     * cleared.
     */
    protected static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Only marks the session cancelled. The retry loops stop at their next isCancelled check, and
     * execute closes the session once process returns.
     */
    public void cancel() {
        DebugLog.logDebug(this, "cancel()");
        this.session.cancel();
    }

    /**
     * Any exception or Error from process is logged, not thrown, so the calling worker keeps
     * running. The finally block always drops the buffer references and unbinds the thread.
     */
    public void execute(byte[] input, byte[] output) {
        DebugLog.logDebug(this, "run()");
        try {
            this.session.setThread(Thread.currentThread());
            this.inputData = input;
            this.outputData = output;
            process();
        } catch (Exception e) {
            DebugLog.logException(this, e);
        } catch (Error e2) {
            DebugLog.logException(this, e2);
        } finally {
            this.inputData = null;
            this.outputData = null;
            this.session.setThread(null);
            if (this.session.isCancelled()) {
                try {
                    this.session.close();
                } catch (IOException e3) {
                }
            }
        }
    }

    /**
     * Returns resultCode, the outcome of the last step, despite the method's name.
     */
    public int getMessageCode() {
        return this.resultCode;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    protected boolean isCancelled() {
        return this.session.isCancelled();
    }

    protected void onError(Throwable th) {
        if (!isCancelled()) {
            DebugLog.logExceptionLevel(this, th, this.resultCode);
        }
    }

    /**
     * Subclass hook; the default does nothing.
     */
    protected void process() {
    }

    // Recovers from a failed request: re-checks the service status, refreshes the error code or re-opens the session.
    protected void handleError() {
        // Status is not re-checked after a connectivity failure. When the service reports -9, that
        // code replaces the current one and no other recovery runs.
        if (this.resultCode != -2) {
            int status = ServiceStatusTask.checkServiceStatus(this.session, this.inputData);
            if (status == -9) {
                this.resultCode = status;
                return;
            }
        }
        // The two system-level error codes trigger a session store, whose result replaces
        // errorCode; otherwise only code 107 is handled.
        if ("systemError".equals(this.errorCode) || "NSSYS00101".equals(this.errorCode)) {
            this.errorCode = LoginTask.storeSession(this.session, this.inputData, this.outputData);
        } else if (this.resultCode == 107) {
            this.resultCode = LoginTask.openSession(this.session, this.inputData, this.outputData);
            if (this.resultCode != 0) {
                return;
            }
            this.resultCode = UserInfoTask.fetchUserInfo(DataCache.getAccount().getAuthToken(), this.session, this.inputData);
            if (this.resultCode != 0) {
                return;
            }
            this.resultCode = app.sync.UserInfoTask.requestUserInfo(this.session, this.inputData);
            if (this.resultCode != 0) {
                return;
            }
            // Archive info is synced only when the all-items record is not deleted, and its result
            // becomes the final code.
            if (!DataCache.getAllItems().isDeleted()) {
                this.resultCode = ArchiveInfoTask.syncArchiveInfo(this.session, this.inputData, this.outputData);
            }
        }
    }

    /**
     * Returns null on any failure or cancellation, with the reason left in resultCode (312 when
     * nothing was cached). Otherwise it requests pages at offsets 0, 1200, 2400 and so on while
     * the offset is below the width. For example, width 2500 sends three requests before the keys
     * are read.
     */
    protected String[] fetchNames(MediaObject container) {
        MediaObject prepared = prepareEntries(container);
        if (this.resultCode != 0 || isCancelled()) {
            return null;
        }
        int offset = 0;
        while (offset < prepared.getWidthValue() && this.resultCode == 0 && !isCancelled()) {
            sendBatch(prepared, offset);
            offset += 1200;
        }
        if (this.resultCode != 0 || isCancelled()) {
            return null;
        }
        return extractNames(prepared);
    }
}
