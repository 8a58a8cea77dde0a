package com.velviro.gadget.mypt.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.velviro.gadget.mypt.datastore.DataCache;

import app.broadcast.ConnectivityReceiver;
import api.nis.RequestDispatcher;
import app.model2.TransferRecord;
import app.transfer.TransferTask;

import java.util.ArrayList;

/**
 * Service which runs upload and download tasks on a background thread, and broadcasts
 * its state changes to the UI components.
 */

public class UploadDownloadService extends Service implements ConnectivityReceiver.NetworkStateListener {

    //Local constants of the service.
    private final IBinder binder = new LocalBinder();

    //Members of the service running the network transfer tasks.
    private HandlerThread handlerThread;
    /**
     * Assigned in onCreate() and cleared in onDestroy(); the public methods that post messages
     * need it to be set.
     */
    private ServiceHandler handler;

    /**
     * Inner class which extends standard binder to return the running {@link UploadDownloadService}.*/

    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so the binder is only usable by clients in the same
         * process.
         */
        public UploadDownloadService getService() {
            return UploadDownloadService.this;
        }
    }

    /**
     * Local method to broadcast the current action of the service.
     * @param action the action code.
     * @param handledReqId the current request ID.*/

    private void broadcastAction(int action, long handledReqId) {
        // Action codes sent here: 0 service started, 1 service ended, 8 cancel asked for an
        // unknown request, 11 stored entry removed; EXTRA_ID is -1 when no request applies.
        Intent intent = new Intent("com.velviro.gadget.mypt.ACTION_UPLOAD_DOWNLOAD").putExtra("EXTRA_ACTION", action).putExtra("EXTRA_ID", handledReqId);
        // Limits delivery to receivers inside this package.
        intent.setPackage("com.velviro.gadget.mypt");
        sendBroadcast(intent);
    }

    /**
     * Asks the handler to cancel the task with the given request ID.
     * @param reqId the request ID of the task.*/

    public void cancelTask(long reqId) {
        // Runs on the handler thread; the request ID travels boxed as a Long in obj and is unboxed
        // again in handleMessage().
        Message message = handler.obtainMessage(4, 0, 0, reqId);
        handler.sendMessage(message);
    }

    /**
     * Asks the handler to remove the stored entry with the given request ID.
     * @param reqId the request ID of the task.*/

    public void deleteTask(long reqId) {
        Message message = handler.obtainMessage(5, 0, 0, reqId);
        handler.sendMessage(message);
    }

    /**
     * Standard onBind() method of service.
     * @param intent the intent which delivers the binding request.
     * @return the local binder.*/

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Standard onCreate() method of service; starts the handler thread and listens to network state changes.
     * Tells all UI components the start of this service.*/

    @Override
    public void onCreate() {
        super.onCreate();
        // Sent before the worker thread exists, with -1 since no request is involved.
        broadcastAction(0, -1L);
        //Start up the thread running the service.
        handlerThread = new HandlerThread("UploadDownloadService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        //The handler processes its messages on the looper of the separate thread.
        handler = new ServiceHandler(handlerThread.getLooper());
        // Registered only after the handler exists, because onNetworkStateChanged() posts to it.
        ConnectivityReceiver.addListener(this);
    }

    /**
     * Standard onDestroy() method of service.
     * Tells all UI components the end of this service.*/

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed before the handler is cleared so that no network callback posts
        // to a null handler.
        ConnectivityReceiver.removeListener(this);
        // quit() ends the looper without processing the messages still queued.
        handlerThread.quit();
        handler = null;
        // Removes the foreground notification, if the service is in the foreground.
        stopForeground(true);
        broadcastAction(1, -1L);
    }

    /**
     * @see ConnectivityReceiver.NetworkStateListener
     * Once the network is connected, the handler restarts the tasks in queue order.*/

    @Override
    public void onNetworkStateChanged(boolean connected) {
        // A lost connection posts nothing; only a regained connection restarts tasks.
        if (connected) {
            Message message = handler.obtainMessage(3);
            handler.sendMessage(message);
        }
    }

    /**
     * Standard onStartCommand() method of service.
     * A request without a request ID is built into a new task from the intent extras;
     * a request with a request ID is added as a task for that existing request.
     * @param intent the intent which supplies the current request with necessary data.
     * @param flags the start flags.
     * @param startId the start ID of this request, used to stop the service when the task ends.
     * @return {@link Service#START_NOT_STICKY}.*/

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is used without a null check; with START_NOT_STICKY the system does not
        // restart the service with a null intent.
        super.onStartCommand(intent, flags, startId);
        Message message;
        if (!intent.hasExtra("EXTRA_ID"))
            //New request built from the intent extras.
            message = handler.obtainMessage(1, startId, 0, intent);
        else
            //Request which already has an ID.
            message = handler.obtainMessage(2, startId, 0, intent);
        handler.sendMessage(message);
        // If the process is killed, the service is not restarted and queued tasks are lost.
        return Service.START_NOT_STICKY;
    }

    /**
     * Implementation of {@link Handler} class running on the background thread of the service;
     * keeps the list of transfer tasks and processes the requests sent to the service.*/

    private final class ServiceHandler extends Handler {

        /**
         * Only touched from handleMessage() and its helpers on the handler thread, so it needs no
         * locking.
         */
        private ArrayList<TransferTask> tasks;
        private final RequestDispatcher.DispatchHandler notifier;
        private TransferRecord pendingRequest;

        /**
         * Constructor of {@link ServiceHandler} instance.
         * The internal dispatch handler is created with the given Looper.
         * @param looper the looper of the background thread.*/

        public ServiceHandler(Looper looper) {
            super(looper);
            // Uses the same looper, so dispatch callbacks run on the same thread as the task list.
            notifier = new RequestDispatcher.DispatchHandler(looper, RequestDispatcher.getInstance());
            tasks = new ArrayList<TransferTask>();
        }

        /**
         * Adds a task for the given request ID to the queue and starts it with its queue position.
         * @param reqId the request ID assigned for the task.
         * @param startId the start ID of the request.*/

        private void addTaskById(long reqId, int startId) {
            // The outer handler field is this same ServiceHandler, because messages only arrive
            // after onCreate() assigned it.
            TransferTask task = new TransferTask(UploadDownloadService.this, handler, reqId, startId, notifier);
            tasks.add(task);
            // The queue position is 1-based and equals the list size after adding; the third task
            // gets 3.
            task.startTransfer(tasks.size());
        }

        /**
         * Starts the task at the given index with the given queue position.*/

        private void setTaskOrder(int order, int value) {
            // order is a 0-based list index, while value is the 1-based queue position.
            TransferTask task = tasks.get(order);
            task.startTransfer(value);
        }

        /**
         * Adds a task for the given request to the queue and starts it with its queue position.
         * @param request the network transfer request.
         * @param startId the start ID of the request.*/

        private void addTask(TransferRecord request, int startId) {
            TransferTask task = new TransferTask(UploadDownloadService.this, handler, request, startId, notifier);
            tasks.add(task);
            task.startSync(tasks.size());
        }

        /**
         * Processes the messages sent to the service.
         * @param message the message to process.*/

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // A missing EXTRA_KIND reads as 0, so the request is then treated as an
                    // upload.
                    if (((Intent) message.obj).getIntExtra("EXTRA_KIND", 0) == 0) {
                        //Upload request built from local files.
                        pendingRequest = new TransferRecord(0, ((Intent) message.obj).getStringArrayExtra("EXTRA_FILE_PATH"),
                                ((Intent) message.obj).getIntExtra("EXTRA_ITEM_GROUP_TYPE", 65544),
                                ((Intent) message.obj).getStringExtra("EXTRA_ITEM_GROUP_ID"),
                                ((Intent) message.obj).getStringExtra("EXTRA_ALBUM_NAME"),
                                ((Intent) message.obj).getBooleanExtra("EXTRA_DUPLICATE", true),
                                ((Intent) message.obj).getStringExtra("EXTRA_COMMENT"),
                                ((Intent) message.obj).getStringArrayExtra("EXTRA_FILE_URI"));
                    }
                    else {
                        //Download request for items and the item groups they belong to.
                        pendingRequest = new TransferRecord(1, ((Intent) message.obj).getStringArrayExtra("EXTRA_ITEM_ID"),
                                ((Intent) message.obj).getIntExtra("EXTRA_ITEM_COUNT_IN_ALBUM", 0),
                                ((Intent) message.obj).getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 65536),
                                ((Intent) message.obj).getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"),
                                ((Intent) message.obj).getIntExtra("EXTRA_ITEM_GROUP_TYPE", 65544),
                                ((Intent) message.obj).getStringExtra("EXTRA_ITEM_GROUP_ID"),
                                ((Intent) message.obj).getStringExtra("EXTRA_ALBUM_NAME"),
                                ((Intent) message.obj).getIntExtra("EXTRA_IMAGE_TYPE", 4));
                    }
                    addTask(pendingRequest, message.arg1);
                    break;
                case 2:
                    // The -1 default is not reached from onStartCommand(), which only sends
                    // message 2 when EXTRA_ID is present.
                    addTaskById(((Intent) message.obj).getLongExtra("EXTRA_ID", -1L), message.arg1);
                    break;
                case 3:
                    // Only restarted tasks are numbered. For example, with task states [5, 0, 3]
                    // the tasks at index 1 and 2 get positions 1 and 2.
                    int value = 0;
                    //Restarts the tasks in states 0, 3, 9, 1, 2 and 4, numbering them in queue order.
                    for (int i = 0; i < tasks.size(); i++) {
                        if ((tasks.get(i).getState() == 0) || (tasks.get(i).getState() == 3) ||
                                (tasks.get(i).getState() == 9) || (tasks.get(i).getState() == 1) ||
                                (tasks.get(i).getState() == 2) || (tasks.get(i).getState() == 4)) {
                            value = value + 1;
                            setTaskOrder(i, value);
                        }
                    }
                    break;
                case 4:
                    boolean isRequestExisted = false;
                    //The requested task will be immediately canceled.
                    for (int i = 0; i < tasks.size(); i++) {
                        if (tasks.get(i).getTaskId() == (Long) message.obj) {
                            tasks.get(i).cancel((Long) message.obj);
                            isRequestExisted = true;
                            // Only the first task with a matching ID is canceled.
                            break;
                        }
                    }
                    // Tells the UI that no queued task had this request ID.
                    if (!isRequestExisted) broadcastAction(8, (Long) message.obj);
                    break;
                case 5:
                    //Removes the stored entry of the request.
                    DataCache.deleteRecord((Long) message.obj);
                    broadcastAction(11, (Long) message.obj);
                    break;
                // Messages 6 and 7 are handled the same way: the task is removed and its start ID
                // is stopped.
                case 6:
                    for (int i = 0; i < tasks.size(); i++) {
                        if (tasks.get(i).getTaskId() == (Long) message.obj) {
                            //The finished task is removed and its start ID is stopped.
                            int startId = tasks.get(i).getMode();
                            // The loop breaks right after removal, so the shifted indices are
                            // never walked.
                            tasks.remove(i);
                            // stopSelf(int) only stops the service when this is the most recent
                            // start ID, so later pending requests keep it running.
                            stopSelf(startId);
                            break;
                        }
                    }
                    break;
                case 7:
                    for (int i = 0; i < tasks.size(); i++) {
                        if (tasks.get(i).getTaskId() == (Long) message.obj) {
                            //The finished task is removed and its start ID is stopped.
                            int startId = tasks.get(i).getMode();
                            tasks.remove(i);
                            stopSelf(startId);
                            break;
                        }
                    }
                    break;
            }
        }

    }

}
