package app.nis.request;

import android.accounts.NetworkErrorException;

import app.model.ApiResult;
import app.task1.CancellableTask;

import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import okhttp3.Response;

/**
 * Base of the JSON requests. The result goes to a Callback (or one of the listener types the
 * tasks derive from it). Tasks started through enqueue() share one queue that cancelAll()
 * empties.
 */
public abstract class ApiTask extends CancellableTask {

    private static final int PARALLEL_COUNT = 3;
    private static final Deque<CancellableTask> pendingTasks = new ArrayDeque<>();

    protected Callback listener;

    /** The paging loops of process() run while this is true. */
    protected boolean running = true;
    /** What process() returns once its loop has ended. */
    protected boolean succeeded;

    /**
     * Receives the result code, the code of the answer's own block and the answer.
     */
    public interface Callback {
        void onResult(ApiResult.ResultCode result, String apiCode, NisAPIResponse response);
    }

    /**
     * Checks the answer's HTTP status (checkHttpCode) and returns its body, closing the answer
     * either way.
     */
    protected String readBody(Response response) throws NetworkErrorException, IOException {
        try {
            checkHttpCode(response.code());
            return response.body().string();
        } finally {
            response.close();
        }
    }

    public void setCallback(Callback callback) {
        this.listener = callback;
    }

    /** Sets the callback and starts the task. */
    public void execute(Callback callback) {
        setCallback(callback);
        execute();
    }

    /** Resets the loop state before a process() pass. */
    protected void prepare() {
        running = true;
        succeeded = false;
    }

    /** Ends the loop of process() with success; the result is handed over afterwards. */
    protected void notifyListener() {
        running = false;
        succeeded = true;
    }

    /** Drops the callback once the result has been handed over. */
    protected void cleanup() {
        listener = null;
    }

    /** The JSON requests are sent again after a re-login. */
    @Override
    protected boolean isRetryable() {
        return true;
    }

    @Override
    protected int getParallelCount() {
        return PARALLEL_COUNT;
    }

    /** Starts the task through the shared queue. */
    public static void enqueue(ApiTask task) {
        CancellableTask.enqueue(pendingTasks, task);
    }

    /** Cancels every task of the shared queue. */
    public static void cancelAll() {
        CancellableTask.cancelAll(pendingTasks);
    }
}
