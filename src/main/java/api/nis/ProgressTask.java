/*
 * Adds reporting to a Handler's thread on top of NetworkTask. notifyMessage and postResult each
 * post a Runnable to that thread, which runs a hook (onNotify or onPost), signals the waiting
 * worker, then dispatches a Message carrying the task. The worker blocks on a new lock, condition
 * and flag for each call until that signal. So the hook has finished before the worker goes on,
 * while message dispatch may overlap the worker's next steps. Nothing is posted once the task is
 * cancelled.
 */
package api.nis;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import app.util2.DebugLog;

public abstract class ProgressTask<U> extends NetworkTask {
    private Handler handler;
    /**
     * messageCode is the Message what used by postResult; messageType is the what used by
     * notifyMessage.
     */
    private int messageCode;
    private U payload;
    private int messageType;

    /**
     * Uses 0 as the progress message type.
     */
    protected ProgressTask(Handler handler, int messageCode, U payload, Context context) {
        this(handler, messageCode, 0, payload, context);
    }

    protected ProgressTask(Handler handler, int messageCode, int messageType, U payload, Context context) {
        super(context);
        this.handler = handler;
        this.messageCode = messageCode;
        this.messageType = messageType;
        this.payload = payload;
    }

    /**
     * Sets the flag before signalling, so a waiter that takes the lock later sees it and does not
     * wait.
     */
    private static void lockAndSignal(ReentrantLock reentrantLock, Condition condition, AtomicBoolean atomicBoolean) {
        try {
            reentrantLock.lockInterruptibly();
            atomicBoolean.set(true);
            condition.signal();
        } catch (InterruptedException e) {
        } finally {
            reentrantLock.unlock();
        }
    }

    // Blocks the calling thread until the handler side has signalled.
    private static void lockAndAwait(ReentrantLock reentrantLock, Condition condition, AtomicBoolean atomicBoolean) {
        try {
            reentrantLock.lockInterruptibly();
            // The flag check covers a signal sent before this thread took the lock, which would
            // otherwise leave it waiting. An interrupt ends the wait early and restores the
            // thread's interrupt flag.
            if (!atomicBoolean.get()) {
                condition.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // The lock is not held if lockInterruptibly was interrupted, so it is released only
            // when owned.
            if (reentrantLock.isHeldByCurrentThread()) {
                reentrantLock.unlock();
            }
        }
    }

    public U getPayload() {
        return this.payload;
    }

    protected void notifyMessage() {
        notifyMessage(0, 0);
    }

    protected void notifyMessage(final int arg1, final int arg2) {
        if (!isCancelled()) {
            DebugLog.logDebug(this, "notifyMessage()");
            final Handler target = this.handler;
            final int code = this.messageType;
            final ReentrantLock lock = new ReentrantLock();
            final Condition condition = lock.newCondition();
            final AtomicBoolean done = new AtomicBoolean(false);
            final ProgressTask<U> task = this;
            this.handler.post(new Runnable() {
				@Override
                public void run() {
                    onNotify(arg1, arg2);
                    lockAndSignal(lock, condition, done);
                    // The Message has what = messageType, the caller's arg1 and arg2, and the task
                    // as obj. dispatchMessage handles it synchronously on the handler thread, and
                    // the Message is recycled afterwards.
                    Message message = Message.obtain(target, code, arg1, arg2, task);
                    target.dispatchMessage(message);
                    message.recycle();
                }
            });
            lockAndAwait(lock, condition, done);
        }
    }

    protected void onNotify(int arg1, int arg2) {
    }

    protected void onPost() {
    }

    /**
     * Same handshake as notifyMessage, but runs onPost and sends messageCode with zero arguments.
     */
    protected void postResult() {
        if (!isCancelled()) {
            DebugLog.logDebug(this, "postResult()");
            final Handler target = this.handler;
            final int code = this.messageCode;
            final ReentrantLock reentrantLock = new ReentrantLock();
            final Condition newCondition = reentrantLock.newCondition();
            final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
            final ProgressTask<U> progressTask = this;
            this.handler.post(new Runnable() {
				@Override
                public void run() {
                    onPost();
                    lockAndSignal(reentrantLock, newCondition, atomicBoolean);
                    Message obtain = Message.obtain(target, code, 0, 0, progressTask);
                    target.dispatchMessage(obtain);
                    obtain.recycle();
                }
            });
            lockAndAwait(reentrantLock, newCondition, atomicBoolean);
        }
    }
}
