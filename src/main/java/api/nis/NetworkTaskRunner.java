/*
 * Worker loop that takes NetworkTasks from a queue one at a time and runs each with two 1024-byte
 * buffers reused across all tasks. The current task and the worker thread are read and written
 * under the object's lock, so other threads can call getCurrentTask. stop sets a flag and
 * interrupts the worker.
 */
package api.nis;

import app.util2.TwoLockQueue;

public class NetworkTaskRunner implements Runnable {
    private NetworkTask currentTask;
    private byte[] inBuffer;
    private byte[] outBuffer;
    private Thread runnerThread;
    private TwoLockQueue<NetworkTask> taskQueue;
    private boolean cancelled;

    public NetworkTaskRunner(TwoLockQueue<NetworkTask> twoLockQueue) {
        this.taskQueue = twoLockQueue;
        this.inBuffer = new byte[1024];
        this.outBuffer = new byte[1024];
    }

    private Thread getThread() {
        Thread thread;
        synchronized (this) {
            thread = this.runnerThread;
        }
        return thread;
    }

    private void setCurrentTask(NetworkTask networkTask) {
        synchronized (this) {
            this.currentTask = networkTask;
        }
    }

    private void setThread(Thread thread) {
        synchronized (this) {
            this.runnerThread = thread;
        }
    }

    public NetworkTask getCurrentTask() {
        NetworkTask networkTask;
        synchronized (this) {
            networkTask = this.currentTask;
        }
        return networkTask;
    }

    /**
     * Sets the flag first, then interrupts the worker thread if run has started. The loop ends at
     * its next check; a task already running is not cancelled here.
     */
    public void stop() {
        Thread thread;
        this.cancelled = true;
        thread = getThread();
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        setThread(Thread.currentThread());
        // Exceptions and Errors from take or execute are swallowed, and currentTask is cleared
        // every time, so a failing task does not end the loop.
        while (!cancelled) {
            try {
                NetworkTask networkTask = taskQueue.take();
                setCurrentTask(networkTask);
                networkTask.execute(inBuffer, outBuffer);
            } catch (Exception | Error e) {
            } finally {
                setCurrentTask(null);
            }
        }
    }
}
