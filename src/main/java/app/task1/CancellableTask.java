package app.task1;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.ConnectivityReceiver;
import app.model.ApiResult;
import app.model2.AuthSession;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A request that runs process() on a worker thread and then onPostExecute() on the main thread.
 * A retryable task whose process() returned false after storing a new session token (it logged
 * in again) runs once more. Tasks can be kept in queues that start at most getParallelCount()
 * of them at a time.
 */
public abstract class CancellableTask implements Runnable {

    private static final int MAX_ATTEMPTS = 2;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
    private static final ExecutorService SEQUENTIAL = Executors.newSingleThreadExecutor();

    protected ApiResult.ResultCode resultCode = ApiResult.ResultCode.ERROR_FATAL;
    protected int httpStatus;

    private volatile boolean cancelled;
    private volatile boolean started;
    private int priority;
    private Collection<CancellableTask> queue;

    /**
     * The request itself; true when it is done, false when it failed (or must be sent again).
     */
    protected abstract boolean process() throws NetworkErrorException, IOException, InterruptedException, JSONException;

    /**
     * Hands the result over; runs on the main thread unless the task was cancelled.
     */
    protected abstract void onPostExecute();

    /** True for tasks that need a connection; without one they end with ERROR_OFFLINE. */
    protected boolean usesNetwork() {
        return false;
    }

    /** True for tasks that are sent again when process() failed and renewed the session. */
    protected boolean isRetryable() {
        return false;
    }

    /** False for tasks that cancel() must not stop. */
    protected boolean isCancelable() {
        return true;
    }

    /** True for tasks that run one after the other on one thread. */
    protected boolean isSequential() {
        return false;
    }

    /** How many tasks of this task's queue run at the same time. */
    protected int getParallelCount() {
        return 1;
    }

    public void execute() {
        started = true;
        (isSequential() ? SEQUENTIAL : WORKERS).execute(this);
    }

    @Override
    public void run() {
        if (!cancelled) {
            if (usesNetwork() && !ConnectivityReceiver.isConnected()) {
                resultCode = ApiResult.ResultCode.ERROR_OFFLINE;
            } else {
                runProcess();
            }
        }
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    onPostExecute();
                }
                removeFromQueue();
            }
        });
    }

    private void runProcess() {
        try {
            int attempts = 0;
            boolean done;
            String token;
            do {
                token = sessionToken();
                done = process();
                attempts++;
                // a task that logged in again during process() sends its request once more
            } while (!done && !cancelled && isRetryable() && attempts < MAX_ATTEMPTS
                    && !TextUtils.equals(token, sessionToken()));
        } catch (NetworkErrorException e) {
            // checkHttpCode has set the code for the status it met
            if (resultCode == ApiResult.ResultCode.SUCCESS) {
                resultCode = ApiResult.ResultCode.ERROR_FATAL;
            }
        } catch (IOException e) {
            resultCode = ApiResult.ResultCode.ERROR_NETWORK;
        } catch (InterruptedException e) {
            cancelled = true;
        } catch (JSONException | RuntimeException e) {
            resultCode = ApiResult.ResultCode.ERROR_FATAL;
        }
    }

    /**
     * Waits between polls; a cancel ends the wait early.
     */
    protected void sleepForMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!cancelled && System.currentTimeMillis() < end) {
                Thread.sleep(Math.min(100, Math.max(1, end - System.currentTimeMillis())));
            }
        } catch (InterruptedException e) {
            cancelled = true;
        }
    }

    private static String sessionToken() {
        AuthSession session = DataCache.getNisSession();
        return session == null ? null : session.getSessionToken();
    }

    public void cancel() {
        if (isCancelable()) {
            cancelled = true;
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public ApiResult.ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Records the HTTP status of the answer.
     */
    protected void setHttpStatus(int status) {
        this.httpStatus = status;
    }

    /**
     * Records the HTTP status and fails on anything but 2xx (503: maintenance).
     */
    protected void checkHttpCode(int status) throws NetworkErrorException {
        setHttpStatus(status);
        if (status < 200 || status >= 300) {
            resultCode = status == 503 ? ApiResult.ResultCode.ERROR_MAINTENANCE : ApiResult.ResultCode.ERROR_FATAL;
            throw new NetworkErrorException("HTTP status " + status);
        }
    }

    /**
     * Takes this task out of the queue it was started from and starts the next ones.
     */
    protected void removeFromQueue(Collection<CancellableTask> q) {
        synchronized (q) {
            q.remove(this);
        }
        runNext(q);
    }

    private void removeFromQueue() {
        Collection<CancellableTask> q = queue;
        if (q != null) {
            queue = null;
            removeFromQueue(q);
        }
    }

    /** Adds the task at the end of the queue and starts what the queue allows. */
    public static void enqueue(Collection<CancellableTask> q, CancellableTask task) {
        synchronized (q) {
            task.queue = q;
            q.add(task);
        }
        runNext(q);
    }

    /** Adds the task at the head of the queue and starts what the queue allows. */
    public static void addFirst(Deque<CancellableTask> q, CancellableTask task) {
        synchronized (q) {
            task.queue = q;
            q.addFirst(task);
        }
        runNext(q);
    }

    /** Starts waiting tasks of the queue, in queue order, while fewer than allowed are running. */
    public static void runNext(Collection<CancellableTask> q) {
        List<CancellableTask> toStart = new ArrayList<>();
        synchronized (q) {
            int running = 0;
            for (CancellableTask task : q) {
                if (task.started) {
                    running++;
                }
            }
            for (CancellableTask task : q) {
                if (running >= task.getParallelCount()) {
                    break;
                }
                if (!task.started) {
                    task.started = true;
                    toStart.add(task);
                    running++;
                }
            }
        }
        for (CancellableTask task : toStart) {
            task.execute();
        }
    }

    /** Cancels every task of the queue and empties it. */
    public static void cancelAll(Collection<CancellableTask> q) {
        synchronized (q) {
            for (CancellableTask task : q) {
                task.cancel();
                task.queue = null;
            }
            q.clear();
        }
    }

    /** Drops the tasks of the queue that have not started yet. */
    public static void clear(Collection<CancellableTask> q) {
        synchronized (q) {
            List<CancellableTask> waiting = new ArrayList<>();
            for (CancellableTask task : q) {
                if (!task.started) {
                    waiting.add(task);
                }
            }
            q.removeAll(waiting);
        }
    }
}
