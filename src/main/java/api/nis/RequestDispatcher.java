/*
 * Merges identical background requests into one task per key and passes each task's result to
 * every listener that asked for it. A request method builds a key from its arguments, findRequest
 * looks for a queued or running task with that key, and the listener either joins that task's
 * payload list or starts a new task on one of five TwoLockQueues, each drained by its own
 * NetworkTaskRunner threads. Results come back as Messages to DispatchHandler, whose what values
 * are the codes each task was built with; handleMessage calls the matching notify method, which
 * skips duplicate and dead listeners and then clears the list. init must run before getInstance
 * returns anything but null, and removeListener and the cancel methods detach listeners before
 * their tasks finish.
 */
package api.nis;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import app.loader.EntryRefreshTask;
import app.loader.FolderMediaTask;
import app.loader.MediaCountTask;
import app.loader.PagedMediaTask;
import app.loader.ThumbnailTask;
import app.loader.AlbumScanTask;
import app.loader.AlbumSortTask;
import app.loader.LocalItemThumbnailTask;
import app.model.ShareSettings;
import app.model2.MediaItem;
import app.model2.MediaObject;
import app.model2.UserInfo;
import app.model3.LocalMediaItem;
import app.sync.AddAlbumRequest;
import app.sync.AddFolderTask;
import app.sync.AddItemsToAlbumTask;
import app.sync.AddTagsTask;
import app.sync.ItemBitmapDownloadTask;
import app.sync.AlbumsInfoTask;
import app.sync.AlbumPageTask;
import app.sync.GetAllAlbumsTask;
import app.sync.CheckUploadInfoTask;
import app.sync.AlbumListRequest;
import app.sync.AlbumItemsRequest;
import app.sync.AlbumDeleteTask;
import app.sync.DeleteFolderTask;
import app.sync.DeleteItemsTask;
import app.sync.GetRootItemsTask;
import app.sync.GetAllFoldersTask;
import app.sync.GroupListItemsTask;
import app.sync.BitmapDownloadTask;
import app.sync.FolderItemListTask;
import app.sync.TweetUrlTask;
import app.sync.AlbumCheckTask;
import app.sync.ChangeItemOrderTask;
import app.sync.MoveItemsRequest;
import app.sync.ItemIndexTask;
import app.sync.ItemCommentFetchTask;
import app.sync.AlbumStatusPoller;
import app.sync.AllAlbumsTask;
import app.sync.LoginTask;
import app.sync.ServiceStatusTask;
import app.sync.MoveAlbumTask;
import app.sync.RemoveItemsRequest;
import app.sync.RenameAlbumTask;
import app.sync.RenameFolderRequest;
import app.sync.DeviceSyncTask;
import app.sync.ArchiveInfoTask;
import app.sync.LibraryListTask;
import app.sync.GetAllItemsTask;
import app.sync.SaveRotationTask;
import app.sync.ModifyPropsTask;
import app.sync.ReplaceTagsTask;
import app.sync.ShareInfoTask;
import app.sync.ShareUpdateTask;
import app.sync.ShareUrlTask;
import app.sync.ShareKeyTask;
import app.sync.FlaggedIndexLoaderTask;
import app.sync.GroupListRequest;
import app.sync.PhotoItemsTask;
import app.sync.AlbumShareUpdateTask;
import app.sync.ApplyGroupingTask;
import app.sync.UpdateDefaultSortTask;
import app.sync.ItemCommentUpdateTask;
import app.sync.BatchUploadTask;
import app.sync.UserInfoTask;
import app.task.CacheClearTask;
import app.task.CacheSizeTask;
import app.util2.TwoLockQueue;
import com.velviro.gadget.mypt.datastore.DataCache;

/**
 * Callers reach the dispatcher only through getInstance, since the constructor is private; every
 * notify method is private as well and runs only when DispatchHandler calls it.
 */
public class RequestDispatcher {
    /**
     * Written by init and read by getInstance and release; it stays null until init runs, and
     * release leaves it pointing at the stopped dispatcher.
     */
    private static RequestDispatcher instance;
    /**
     * The five queues split the work: primary takes most service requests, secondary the
     * app.loader tasks coded 250 to 256, tertiary the image loads (codes 200, 201, 257, 258),
     * quaternary cache size and data deletion (260, 261), and quinary the group creation,
     * transfers and uploads sent with a handler other than the default one.
     */
    private TwoLockQueue<NetworkTask> primaryQueue;
    private TwoLockQueue<NetworkTask> secondaryQueue;
    private TwoLockQueue<NetworkTask> tertiaryQueue;
    private TwoLockQueue<NetworkTask> quaternaryQueue;
    private TwoLockQueue<NetworkTask> quinaryQueue;
    /**
     * One runner array per queue. findRequest checks each runner's current task after its queue,
     * and removeListenerFromQueue cancels a running task that loses its last listener.
     */
    private NetworkTaskRunner[] primaryWorkers;
    private NetworkTaskRunner[] secondaryWorkers;
    private NetworkTaskRunner[] tertiaryWorkers;
    private NetworkTaskRunner[] quaternaryWorkers;
    private NetworkTaskRunner[] quinaryWorkers;
    /**
     * Handed to every task constructor, and used for getResources when the image notify methods
     * wrap bitmaps in BitmapDrawable.
     */
    private Context context;
    /**
     * The default result handler. transferItems, uploadItems and the add-group methods compare
     * their handler argument with this one by identity to choose between the primary and quinary
     * pools.
     */
    private DispatchHandler handler;
    /**
     * A single filter reused by every removeListener call; its listener field holds the target
     * only while that call runs.
     */
    private ListenerRemover listenerRemover;

    /**
     * init is the only caller. new DispatchHandler(this) uses Handler's no-argument constructor,
     * which binds to the calling thread's Looper and throws on a thread without one, so init must
     * run on a Looper thread, and every notify method later runs on that thread.
     */
    private RequestDispatcher(Context context) {
        this.context = context;
        handler = new DispatchHandler(this);
        primaryQueue = new TwoLockQueue<NetworkTask>();
        secondaryQueue = new TwoLockQueue<NetworkTask>();
        tertiaryQueue = new TwoLockQueue<NetworkTask>();
        quaternaryQueue = new TwoLockQueue<NetworkTask>();
        quinaryQueue = new TwoLockQueue<NetworkTask>();
        primaryWorkers = new NetworkTaskRunner[] {
            new NetworkTaskRunner(primaryQueue)
        };
        secondaryWorkers = new NetworkTaskRunner[] {
            new NetworkTaskRunner(secondaryQueue)
        };
        // Four runners share the tertiary queue, so up to four image tasks can be in progress at
        // once; each other queue has a single runner.
        tertiaryWorkers = new NetworkTaskRunner[] {
            new NetworkTaskRunner(tertiaryQueue),
            new NetworkTaskRunner(tertiaryQueue),
            new NetworkTaskRunner(tertiaryQueue),
            new NetworkTaskRunner(tertiaryQueue)
        };
        quaternaryWorkers = new NetworkTaskRunner[] {
            new NetworkTaskRunner(quaternaryQueue)
        };
        quinaryWorkers = new NetworkTaskRunner[] {
            new NetworkTaskRunner(quinaryQueue)
        };
        listenerRemover = new ListenerRemover();

        // Each runner gets a plain thread started here; release is the only method in this class
        // that calls stop on the runners.
        for(NetworkTaskRunner runner : primaryWorkers)
            new Thread(runner).start();
        for(NetworkTaskRunner runner : secondaryWorkers)
            new Thread(runner).start();
        for(NetworkTaskRunner runner : tertiaryWorkers)
            new Thread(runner).start();
        for(NetworkTaskRunner runner : quaternaryWorkers)
            new Thread(runner).start();
        //For low priority
        for(NetworkTaskRunner runner : quinaryWorkers) {
            Thread t = new Thread(runner);
            // Only the quinary thread gets MIN_PRIORITY, a scheduling hint that lets the other
            // pools' threads run first when the CPU is busy.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    } // ctor


    /**
     * Caches the image and passes it to every listener that made a request
     * and is still alive.
     */
    private void notifyItemImageEnd(LocalItemThumbnailTask<ArrayList<ItemImageListener>> task) {
        // Code 258, from requestThumbnail. The item comes from the task, so every listener sees
        // the item that the first caller with this key passed.
        MediaItem item = task.getMedia();

        // takeThumbnail is called once, outside the loop, and the resulting drawable is shared by
        // the cache and every listener.
        Bitmap b = task.takeThumbnail();
        BitmapDrawable d = null;

        // With no bitmap the cache is skipped, but listeners still run and receive a null
        // drawable, so they must accept null.
        if (b != null) {
            d = new BitmapDrawable(context.getResources(), b);
            // The cast assumes every item behind a LocalItemThumbnailTask is a LocalMediaItem. Any
            // other MediaItem class fails here with ClassCastException.
            DataCache.cacheAlbumItemBitmap((LocalMediaItem) item, d);
        } // if

        ArrayList<ItemImageListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemImageListener listener = list.get(i);

            // Make sure that this listener is one of the pending listeners for
            // this request, and that it's not currently disabled.
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemImageEnd(this, item, task.getType(), task.getMessageCode(), d);
        } // for

        // Clearing makes isRequestEmpty report this task as empty, so a later request with the
        // same key, even one arriving while a runner still holds this task, queues a fresh task
        // instead of joining one whose results were already delivered.
        list.clear();
    } // notifyItemImageEnd()

    /**
     * Queued tasks are searched first; only when none has the key are the runners' current tasks
     * checked, in array order, and the first match wins. Returns null when neither place has the
     * key. Callers cast the result to the task class their own key builder belongs to.
     */
    private NetworkTask findRequest(TwoLockQueue<NetworkTask> queue, NetworkTaskRunner[] runners, String matchKey) {
        NetworkTask task = queue.findItem(matchKey);
        if (task == null) {
            for (NetworkTaskRunner runner:runners ) {
                NetworkTask currentTask = runner.getCurrentTask();
                if (currentTask !=null && currentTask.matches(matchKey)) {
                    return currentTask;
                }
            } // for
        } //if

        return task;
    } // findRequest()

    /**
     * Code 251 ends a requestLocalGroupList task; each live listener receives task.getAlbum() as
     * the group before the payload is cleared.
     */
    private void notifyLocalGroupListEnd(AlbumScanTask<ArrayList<ItemGroupListListener>> task) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListEnd(this, task.getAlbum(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyLocalGroupListEnd()

    /**
     * Code 250 carries progress for the same AlbumScanTask, with arg1 and arg2 passed on from the
     * Message unchanged. The list is kept: clearing it here would leave nobody for the End message
     * and make isRequestEmpty treat the running task as empty.
     */
    private void notifyLocalGroupListNotified(AlbumScanTask<ArrayList<ItemGroupListListener>> task, int arg1, int arg2) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListNotified(this, task.getAlbum(), arg1, arg2);
        } // for
    } // notifyLocalGroupListNotified()

    /**
     * getItemGroupInfo sends flag 65539 here. The key comes from ArchiveInfoTask.tagFor(itemGroup)
     * alone, so two calls naming the same group but different mediaObjects share one task, built
     * with the first call's mediaObject. Ends as code 11 in notifyRootGroupInfoEnd.
     */
    private void requestRootGroupInfo(MediaObject mediaObject, MediaObject itemGroup, ItemGroupInfoListener listener) {
        String taskKey = ArchiveInfoTask.tagFor(itemGroup);
        ArchiveInfoTask<ArrayList<ItemGroupInfoListener>> task =
                (ArchiveInfoTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        // isRequestEmpty rather than a null test: a found ProgressTask whose listeners were all
        // removed counts as absent, and a new task is queued beside it.
        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupInfoListener> list = new ArrayList<ItemGroupInfoListener>(1);
            list.add(listener);
            primaryQueue.put(new ArchiveInfoTask<ArrayList<ItemGroupInfoListener>>
                    (handler, 11, list, context, mediaObject, itemGroup));
        } else {
            // Joining appends without a containment check, so a listener can appear twice; the
            // notify loop's indexOf test still calls it only once.
            task.getPayload().add(listener);
        }
    } // requestRootGroupInfo()

    /**
     * Code 230, from getItemShareUrl. Listeners receive task.getTweet() as the item and
     * getTweetUrl() as the URL.
     */
    private void notifyItemShareUrlEnd(TweetUrlTask<ArrayList<ItemShareUrlListener>> task) {
        ArrayList<ItemShareUrlListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemShareUrlListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemShareUrlEnd(this, task.getTweet(), task.getMessageCode(), task.getTweetUrl());
        } // for

        list.clear();
    } // notifyItemShareUrlEnd()

    /**
     * Code 0, from getMaintenanceInfo; listeners receive nothing but the message code.
     */
    private void notifyMaintenanceInfoEnd(ServiceStatusTask<ArrayList<MaintenanceInfoListener>> task) {
        ArrayList<MaintenanceInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            MaintenanceInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetMaintenanceInfoEnd(this, task.getMessageCode());
        } // for

        list.clear();
    } // notifyMaintenanceInfoEnd()

    /**
     * Builds a new dispatcher, with new queues and threads, on every call and stores it; release
     * acts only on the instance stored last.
     */
    public static void init(Context context) {
        instance = new RequestDispatcher(context);
    } // init()

    /**
     * Code 200, from requestGroupImage. A returned bitmap is wrapped once and cached by group and
     * task.getPosition(); with no bitmap the cache is left alone and listeners get null.
     */
    private void notifyGroupImageEnd(BitmapDownloadTask<ArrayList<ItemGroupImageListener>> task) {
        MediaObject itemGroup = task.getItem();

        Bitmap b = task.takeBitmap();
        BitmapDrawable d = null;

        if (b != null) {
            d = new BitmapDrawable(context.getResources(), b);
            DataCache.cacheListBitmap(itemGroup, task.getPosition(), d);
        } // if

        ArrayList<ItemGroupImageListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupImageListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupImageEnd(this, itemGroup, task.getPosition(), task.getMessageCode(), d);
        } // for

        list.clear();
    } // notifyGroupImageEnd()

    /**
     * && binds tighter than ||, so this is a non-null test followed by four alternatives. A
     * listener that is neither an Activity nor a platform or androidx Fragment always passes; an
     * Activity passes until isFinishing; either Fragment type passes only while isAdded. Example:
     * a Fragment already removed from its Activity has isAdded false and is skipped although still
     * in the payload.
     */
    private static boolean isListenerAlive(Listener listener) {
        return  listener != null &&
                (!(listener instanceof Activity) && !(listener instanceof Fragment) &&
                        !(listener instanceof androidx.fragment.app.Fragment) ||
                        listener instanceof Activity && !((Activity) listener).isFinishing() ||
                        listener instanceof Fragment && ((Fragment) listener).isAdded() ||
                        listener instanceof androidx.fragment.app.Fragment &&
                                ((androidx.fragment.app.Fragment) listener).isAdded());
    } // isListenerAlive()

    /**
     * Code 201, from requestItemBitmap. Only a type 1 result is put in DataCache with
     * cacheItemBitmap; any other type still reaches listeners with its drawable but leaves the
     * cache untouched.
     */
    private void notifyItemBitmapEnd(ItemBitmapDownloadTask<ArrayList<ItemImageListener>> task) {
        MediaItem item = task.getItem();

        Bitmap b = task.takeBitmap();
        BitmapDrawable d = null;

        if (b != null) {
            d = new BitmapDrawable(context.getResources(), b);
            if (task.getType() == 1)
                DataCache.cacheItemBitmap(item, d);
        } // if

        ArrayList<ItemImageListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemImageListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemImageEnd(this, item, task.getType(), task.getMessageCode(), d);
        } // for

        list.clear();
    } // notifyItemBitmapEnd()

    /**
     * Reached from cancelItemImage for items on the device path, with the same key builder as
     * requestThumbnail. When the last listener goes, the task is cancelled and taken off the
     * tertiary queue; a task a runner already holds is reached only through cancel.
     */
    private void removeThumbnailListener(MediaItem item, int inHomeCount, ItemImageListener listener) {
        String taskKey = LocalItemThumbnailTask.taskKey(item, inHomeCount);
        LocalItemThumbnailTask<ArrayList<ItemImageListener>> task =
                (LocalItemThumbnailTask)findRequest(tertiaryQueue, tertiaryWorkers, taskKey);

        if (task != null) {
            ArrayList<ItemImageListener> list = task.getPayload();
            list.remove(listener);
            if (list.isEmpty()) {
                task.cancel();
                tertiaryQueue.remove(task);
            }
        } //if
    } // removeThumbnailListener()

    /**
     * True for null or for a ProgressTask with an empty payload. Any other NetworkTask counts as
     * live even with no listeners. The raw ArrayList cast holds because every request method here
     * builds its payload as an ArrayList.
     */
    private static boolean isRequestEmpty(NetworkTask task) {
        return 
               task == null ||
                task instanceof ProgressTask && 
                ((ArrayList)((ProgressTask) task).getPayload()).isEmpty();
    } // isRequestEmpty()

    /**
     * Code 31, from requestFilteredItems; listeners get getOffset() and getPerPage() as offset and
     * limit.
     */
    private void notifyFilteredItemsEnd(GetRootItemsTask<ArrayList<ItemsListener>> task) {
        ArrayList<ItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemsEnd(this, task.getFolder(), task.getOffset(), task.getPerPage(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyFilteredItemsEnd()

    /**
     * position is used as the key's second part, the same slot requestItemBitmap fills with type.
     * A cancel therefore matches only when the same number is passed.
     */
    private void removeItemBitmapListener(MediaItem item, int position, ItemImageListener listener) {
        String taskKey = ItemBitmapDownloadTask.buildKey(item, position);
        ItemBitmapDownloadTask task =
        	(ItemBitmapDownloadTask)findRequest(tertiaryQueue, tertiaryWorkers, taskKey);
        if (task != null) {
        	ArrayList<ItemImageListener> list = (ArrayList<ItemImageListener>)task.getPayload();
            // ArrayList.remove drops the first equal element only. Example: with [L, L] the list
            // becomes [L], so the download is neither cancelled nor dequeued and L is still
            // called.
            list.remove(listener);
            if (list.isEmpty()) {
                task.cancel();
                tertiaryQueue.remove(task);
            }
        } //if
    } // removeItemBitmapListener()

    /**
     * setItemInfo is the only caller. Every argument goes into the key, so two edits of one item
     * differing only in text or value run as separate tasks, while identical edits share one. Ends
     * as code 43 in notifySetItemInfoEnd.
     */
    private void requestSetItemInfo(MediaObject itemGroup, MediaItem item, String text, boolean flag, int value, SetItemInfoListener listener) {
        String taskKey = ModifyPropsTask.taskKey(itemGroup, item, text, flag, value);
        ModifyPropsTask<ArrayList<SetItemInfoListener>> task =
                (ModifyPropsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<SetItemInfoListener> list = new ArrayList<SetItemInfoListener>(1);
            list.add(listener);
            primaryQueue.put(new ModifyPropsTask<ArrayList<SetItemInfoListener>>
                    (handler, 43, list, context, itemGroup, item, text, flag, value));
        } else {
            task.getPayload().add(listener);
        }
    } // requestSetItemInfo()

    /**
     * Code 13, from requestFilteredGroupInfo. GetRootItemsTask is also built with code 31 for item
     * pages, and the code alone decides which notify method reads it; here getParentFolder() and
     * getFolder() are passed on.
     */
    private void notifyFilteredGroupInfoEnd(GetRootItemsTask<ArrayList<ItemGroupInfoListener>> task) {
        ArrayList<ItemGroupInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupInfoEnd(this, task.getParentFolder(), task.getFolder(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyFilteredGroupInfoEnd()

    /**
     * Two passes over one pool. removeIf applies listenerRemover to every queued task and drops
     * those it empties, which relies on removeListener having set the filter's listener first. A
     * running task is not in the queue, so each runner's current ProgressTask loses every copy of
     * the listener and is cancelled once its list is empty; running tasks of other kinds are left
     * as they are.
     */
    private void removeListenerFromQueue(TwoLockQueue<NetworkTask> queue, NetworkTaskRunner[] runners, Listener listener) {
        queue.removeIf(listenerRemover);
        for (NetworkTaskRunner runner : runners) {
            NetworkTask task = runner.getCurrentTask();
            if (task !=null && task instanceof ProgressTask) {
                ArrayList list = ((ArrayList)((ProgressTask) task).getPayload());
                while (list.remove(listener));
                if (list.size() == 0)
                    task.cancel();
            } //if
        } //for
    } //removeListenerFromQueue()

    /**
     * Code 106, from getShareAlbumInfo; listeners get the share item, the task's isFallback() and
     * its getErrorCode().
     */
    private void notifyShareAlbumInfoEnd(ShareInfoTask<ArrayList<ShareAlbumInfoListener>> task) {
        ArrayList<ShareAlbumInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ShareAlbumInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetShareAlbumInfoEnd(this, task.getShareItem(), task.isFallback(), task.getErrorCode());
        } // for

        list.clear();
    } // notifyShareAlbumInfoEnd()

    /**
     * Code 231, from getShortUrlData; the listener's four values come from getDestination,
     * isShortened, getMessageCode and getResultKey in that order.
     */
    private void notifyShortUrlEnd(ShareKeyTask<ArrayList<ShortUrlListener>> task) {
        ArrayList<ShortUrlListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ShortUrlListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetShortUrlEnd(this, task.getDestination(), task.isShortened(), task.getMessageCode(), task.getResultKey());
        } // for

        list.clear();
    } // notifyShortUrlEnd()

    /**
     * Code 16, from requestAddAlbum. The flag passed on is isCheckFirst(), and the new group's id
     * is getAlbumId().
     */
    private void notifyAddAlbumEnd(AddAlbumRequest<ArrayList<AddItemGroupListener>> task) {
        ArrayList<AddItemGroupListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            AddItemGroupListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onAddItemGroupEnd(this, task.getAlbum(), task.getAlbumName(), task.isCheckFirst(),
                        task.getMessageCode(), task.getAlbumId());
        } // for

        list.clear();
    } // notifyAddAlbumEnd()

    /**
     * Code 240, from getUaMemberInfo. This UserInfoTask is the net.ellazo class, a different type
     * from the imported app.sync.UserInfoTask used for code 2, so it is named in full throughout.
     */
    private void notifyUaMemberInfoEnd(net.ellazo.UserInfoTask<ArrayList<UaMemberInfoListener>> task) {
        ArrayList<UaMemberInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            UaMemberInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetUaMemberInfoEnd(this, task.getAuthToken(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyUaMemberInfoEnd()

    /**
     * deleteItemGroup sends flag 65548 here, passing only its secondFlag. The key covers the group
     * and that flag; ends as code 20 in notifyDeleteAlbumEnd.
     */
    private void requestDeleteAlbum(MediaObject itemGroup, boolean flag, DeleteItemGroupListener listener) {
        String taskKey = AlbumDeleteTask.getTaskKey(itemGroup, flag);
        AlbumDeleteTask<ArrayList<DeleteItemGroupListener>> task =
                (AlbumDeleteTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<DeleteItemGroupListener> list = new ArrayList<DeleteItemGroupListener>(1);
            list.add(listener);
            primaryQueue.put(new AlbumDeleteTask<ArrayList<DeleteItemGroupListener>>
                    (handler, 20, list, context, itemGroup, flag));
        } else {
            task.getPayload().add(listener);
        }
    } // requestDeleteAlbum()

    /**
     * Code 37, for a MoveItemsRequest; listeners get getSourceFolder() and getTargetFolder().
     */
    private void notifyItemGroupTransferEnd(MoveItemsRequest<ArrayList<ItemGroupTransferListener>> task) {
        ArrayList<ItemGroupTransferListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupTransferListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onItemGroupTransferEnd(this, task.getSourceFolder(), task.getTargetFolder(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyItemGroupTransferEnd()

    /**
     * Code 11, from requestRootGroupInfo; the parent and group passed on are getParent() and
     * getAlbum().
     */
    private void notifyRootGroupInfoEnd(ArchiveInfoTask<ArrayList<ItemGroupInfoListener>> task) {
        ArrayList<ItemGroupInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupInfoEnd(this, task.getParent(), task.getAlbum(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyRootGroupInfoEnd()

    /**
     * Code 15, from requestAddFolder. The flag argument is always false here, while the album path
     * passes isCheckFirst().
     */
    private void notifyAddFolderEnd(AddFolderTask<ArrayList<AddItemGroupListener>> task) {
        ArrayList<AddItemGroupListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            AddItemGroupListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onAddItemGroupEnd(this, task.getParentRack(), task.getFolderName(), false,
                        task.getMessageCode(), task.getFolderId());
        } // for

        list.clear();
    } // notifyAddFolderEnd()

    /**
     * Code 2, from getUserInfo; that key takes no arguments, so every pending caller is answered
     * by one task.
     */
    private void notifyUserInfoEnd(UserInfoTask<ArrayList<UserInfoListener>> task) {
        ArrayList<UserInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            UserInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetUserInfoEnd(this, task.getMessageCode());
        } // for

        list.clear();
    } // notifyUserInfoEnd()

    /**
     * deleteItemGroup sends flag 65547 here with both flags, and both are part of the key, so the
     * same folder deleted with different flags runs as two tasks. Ends as code 19.
     */
    private void requestDeleteFolder(MediaObject itemGroup, boolean firstFlag, boolean secondFlag, DeleteItemGroupListener listener) {
        String taskKey = DeleteFolderTask.buildKey(itemGroup, firstFlag, secondFlag);
        DeleteFolderTask<ArrayList<DeleteItemGroupListener>> task =
                (DeleteFolderTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<DeleteItemGroupListener> list = new ArrayList<DeleteItemGroupListener>(1);
            list.add(listener);
            primaryQueue.put(new DeleteFolderTask<ArrayList<DeleteItemGroupListener>>
                    (handler, 19, list, context, itemGroup, firstFlag, secondFlag));
        } else {
            task.getPayload().add(listener);
        }
    } // requestDeleteFolder()

    /**
     * Code 36, from addItemsToAlbum; listeners get the group, album name and item ids the task was
     * built with.
     */
    private void notifyAddItemsToAlbumEnd(AddItemsToAlbumTask<ArrayList<AlbumAddListener>> task) {
        ArrayList<AlbumAddListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            AlbumAddListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onAddItemsToAlbumEnd(this, task.getFolder(), task.getAlbumName(),
                        task.getItemIds(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyAddItemsToAlbumEnd()

    /**
     * Code 202, for an AlbumStatusPoller; listeners receive getAlbum() as the item plus the
     * message code.
     */
    private void notifyItemSaveEnd(AlbumStatusPoller<ArrayList<ItemSaveListener>> task) {
        ArrayList<ItemSaveListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemSaveListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onItemSaveEnd(this, task.getAlbum(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyItemSaveEnd()

    /**
     * Code 44, from addTags; listeners get the task's item ids and tags.
     */
    private void notifyAddTagsEnd(AddTagsTask<ArrayList<TagsListener>> task) {
        ArrayList<TagsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            TagsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onAddTagsEnd(this, task.getItemIds(), task.getTags(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyAddTagsEnd()

    /**
     * Code 1 serves both login and reLogin, which build LoginTask with the same code and key
     * builder, so one notify method answers both.
     */
    private void notifyLoginEnd(LoginTask<ArrayList<LoginListener>> task) {
        ArrayList<LoginListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            LoginListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onLoginEnd(this, task.getMessageCode());
        } // for

        list.clear();
    } // notifyLoginEnd()

    /**
     * deleteItems sends delete == true here. Key from the group and item ids; ends as code 38 in
     * notifyDeleteItemsEnd.
     */
    private void requestDeleteItems(MediaObject itemGroup, String[] itemIds, DeleteItemsListener listener) {
        String taskKey = DeleteItemsTask.buildKey(itemGroup, itemIds);
        DeleteItemsTask<ArrayList<DeleteItemsListener>> task =
                (DeleteItemsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<DeleteItemsListener> list = new ArrayList<DeleteItemsListener>(1);
            list.add(listener);
            primaryQueue.put(new DeleteItemsTask<ArrayList<DeleteItemsListener>>
                    (handler, 38, list, context, itemGroup, itemIds));
        } else {
            task.getPayload().add(listener);
        }
    } // requestDeleteItems()

    /**
     * Code 260, from calculateCacheSize; the size is read from the task as a long.
     */
    private void notifyCalculateCacheSizeEnd(CacheSizeTask<ArrayList<CalculateCacheSizeListener>> task) {
        ArrayList<CalculateCacheSizeListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            CalculateCacheSizeListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onCalculateCacheSizeEnd(this, task.getMessageCode(), task.getCacheSize());
        } // for

        list.clear();
    } // notifyCalculateCacheSizeEnd()

    /**
     * Code 43, from requestSetItemInfo; text, flag and value are read back as getCaption,
     * isCaptionFlag and getRating.
     */
    private void notifySetItemInfoEnd(ModifyPropsTask<ArrayList<SetItemInfoListener>> task) {
        ArrayList<SetItemInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            SetItemInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onSetItemInfoEnd(this, task.getAlbum(), task.getItem(), task.getCaption(),
                        task.isCaptionFlag(), task.getRating(), task.getMessageCode());
        } // for

        list.clear();
    } // notifySetItemInfoEnd()

    /**
     * Code 26, from changeItemOrder; the group, index and order passed on come from getItem,
     * getIndex and getOrder.
     */
    private void notifyChangeItemOrderEnd(ChangeItemOrderTask<ArrayList<ChangeItemOrderListener>> task) {
        ArrayList<ChangeItemOrderListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ChangeItemOrderListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onChangeItemOrderEnd(this, task.getItem(), task.getIndex(), task.getOrder(),
                        task.getMessageCode());
        } // for

        list.clear();
    } // notifyChangeItemOrderEnd()

    /**
     * Code 21, from moveAlbum; the listener's album, source and destination receive
     * getTargetAlbum, getFolder and getAlbum in that order.
     */
    private void notifyMoveAlbumEnd(MoveAlbumTask<ArrayList<MoveAlbumListener>> task) {
        ArrayList<MoveAlbumListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            MoveAlbumListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onMoveAlbumEnd(this, task.getTargetAlbum(), task.getFolder(), task.getAlbum(),
                        task.getMessageCode());
        } // for

        list.clear();
    } // notifyMoveAlbumEnd()

    /**
     * Code 33, from checkUploadInfo; the array passed in the uploadIds slot is
     * task.getFileSizes().
     */
    private void notifyCheckUploadInfoEnd(CheckUploadInfoTask<ArrayList<CheckUploadInfoListener>> task) {
        ArrayList<CheckUploadInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            CheckUploadInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onCheckUploadInfoEnd(this, task.getAlbum(), task.isMakeAlbum(), task.getFileSizes(),
                        task.getMessageCode());
        } // for

        list.clear();
    } // notifyCheckUploadInfoEnd()

    /**
     * Code 41, for a DeviceSyncTask; listeners get getSettings() as the group and a flag that is
     * always true.
     */
    private void notifyResetItemGroupEnd(DeviceSyncTask<ArrayList<ItemGroupUpdateListener>> task) {
        ArrayList<ItemGroupUpdateListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupUpdateListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onItemGroupUpdateEnd(this, task.getSettings(), true, task.getMessageCode());
        } // for

        list.clear();
    } // notifyResetItemGroupEnd()

    /**
     * getItems sends flags 65548 and 65562 here when isVisible is false. The key covers group,
     * offset and limit, so each page is its own task; ends as code 30.
     */
    private void requestAlbumItems(MediaObject itemGroup, int offset, int limit, ItemsListener listener) {
        String taskKey = AlbumPageTask.buildTaskKey(itemGroup, offset, limit);
        AlbumPageTask<ArrayList<ItemsListener>> task =
                (AlbumPageTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemsListener> list = new ArrayList<ItemsListener>(1);
            list.add(listener);
            primaryQueue.put(new AlbumPageTask<ArrayList<ItemsListener>>
                    (handler, 30, list, context, itemGroup, offset, limit));
        } else {
            task.getPayload().add(listener);
        }
    } // requestAlbumItems()

    /**
     * Code 20, from requestDeleteAlbum. The first flag is always false here; the second is
     * isDeleteItems().
     */
    private void notifyDeleteAlbumEnd(AlbumDeleteTask<ArrayList<DeleteItemGroupListener>> task) {
        ArrayList<DeleteItemGroupListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            DeleteItemGroupListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onDeleteItemGroupEnd(this, task.getAlbum(), false, task.isDeleteItems(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyDeleteAlbumEnd()

    /**
     * Code 39, from requestRemoveItems. The flag is true, as in notifyDeleteItemsEnd, so the flag
     * alone does not tell listeners which of the two paths ran.
     */
    private void notifyRemoveItemsEnd(RemoveItemsRequest<ArrayList<DeleteItemsListener>> task) {
        ArrayList<DeleteItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            DeleteItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onDeleteItemsEnd(this, task.getFolder(), task.getItemIds(), true, task.getMessageCode());
        } // for

        list.clear();
    } // notifyRemoveItemsEnd()

    /**
     * getItemGroupList sends flag 65547 here. The task carries two codes: handleMessage routes 10
     * to notifyChildGroupListEnd and 9 to notifyChildGroupListNotified.
     */
    private void requestChildGroupList(MediaObject itemGroup, ItemGroupListListener listener) {
        String taskKey = AlbumListRequest.getKey(itemGroup);
        AlbumListRequest<ArrayList<ItemGroupListListener>> task =
                (AlbumListRequest)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupListListener> list = new ArrayList<ItemGroupListListener>(1);
            list.add(listener);
            primaryQueue.put(new AlbumListRequest<ArrayList<ItemGroupListListener>>
                    (handler, 10, 9, list, context, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestChildGroupList()

    /**
     * Code 40, for an AlbumItemsRequest; listeners get getFolder() and a flag that is always true.
     */
    private void notifyClearItemGroupEnd(AlbumItemsRequest<ArrayList<ItemGroupUpdateListener>> task) {
        ArrayList<ItemGroupUpdateListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupUpdateListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onItemGroupUpdateEnd(this, task.getFolder(), true, task.getMessageCode());
        } // for

        list.clear();
    } // notifyClearItemGroupEnd()

    /**
     * Code 18, from requestRenameAlbum; the name passed back is getAlbumName().
     */
    private void notifyRenameAlbumEnd(RenameAlbumTask<ArrayList<RenameItemGroupListener>> task) {
        ArrayList<RenameItemGroupListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            RenameItemGroupListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onRenameItemGroupEnd(this, task.getAlbum(), task.getAlbumName(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyRenameAlbumEnd()

    /**
     * getItemGroupInfo sends flags 65548 and 65562 here. Unlike requestRootGroupInfo, the key
     * includes both mediaObject and itemGroup. Ends as code 12.
     */
    private void requestAlbumInfo(MediaObject mediaObject, MediaObject itemGroup, ItemGroupInfoListener listener) {
        String taskKey = AlbumsInfoTask.tagFor(mediaObject, itemGroup);
        AlbumsInfoTask<ArrayList<ItemGroupInfoListener>> task =
                (AlbumsInfoTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupInfoListener> list = new ArrayList<ItemGroupInfoListener>(1);
            list.add(listener);
            primaryQueue.put(new AlbumsInfoTask<ArrayList<ItemGroupInfoListener>>
                    (handler, 12, list, context, mediaObject, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestAlbumInfo()

    /**
     * Code 261, from deleteData; the two flags and user info come back as isClearCache,
     * isClearPrefs and getSession.
     */
    private void notifyDeleteDataEnd(CacheClearTask<ArrayList<DeleteDataListener>> task) {
        ArrayList<DeleteDataListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            DeleteDataListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onDeleteDataEnd(this, task.isClearCache(), task.isClearPrefs(), task.getSession(),
                        task.getMessageCode());
        } // for

        list.clear();
    } // notifyDeleteDataEnd()

    /**
     * Code 17, from requestRenameFolder; the name passed back is getFolderName().
     */
    private void notifyRenameFolderEnd(RenameFolderRequest<ArrayList<RenameItemGroupListener>> task) {
        ArrayList<RenameItemGroupListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            RenameItemGroupListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onRenameItemGroupEnd(this, task.getFolder(), task.getFolderName(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyRenameFolderEnd()

    /**
     * getItemGroupList sends flag 65537 here. GetAllFoldersTask.getTagName() takes no argument, so
     * every pending folder-list request shares one task, built with the first caller's itemGroup.
     * Ends as code 6.
     */
    private void requestFolderList(MediaObject itemGroup, ItemGroupListListener listener) {
        String taskKey = GetAllFoldersTask.getTagName();
        GetAllFoldersTask<ArrayList<ItemGroupListListener>> task =
                (GetAllFoldersTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupListListener> list = new ArrayList<ItemGroupListListener>(1);
            list.add(listener);
            primaryQueue.put(new GetAllFoldersTask<ArrayList<ItemGroupListListener>>
                    (handler, 6, list, context, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestFolderList()

    /**
     * Code 19, from requestDeleteFolder; both flags are read back from the task as isDeleteAlbums
     * and isDeleteItems.
     */
    private void notifyDeleteFolderEnd(DeleteFolderTask<ArrayList<DeleteItemGroupListener>> task) {
        ArrayList<DeleteItemGroupListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            DeleteItemGroupListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onDeleteItemGroupEnd(this, task.getFolder(), task.isDeleteAlbums(), task.isDeleteItems(),
                        task.getMessageCode());
        } // for

        list.clear();
    } // notifyDeleteFolderEnd()

    /**
     * Code 45, from requestSetItemTags; the group, item and tags passed on come from the task.
     */
    private void notifySetItemTagsEnd(ReplaceTagsTask<ArrayList<SetItemTagsListener>> task) {
        ArrayList<SetItemTagsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            SetItemTagsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onSetItemTagsEnd(this, task.getFolder(), task.getItem(), task.getTags(),
                        task.getMessageCode());
        } // for

        list.clear();
    } // notifySetItemTagsEnd()

    /**
     * getItemGroupList sends flag 65538 here. As with the folder list, the key takes no arguments,
     * so all pending callers share one task and the first itemGroup. Ends as code 5.
     */
    private void requestAlbumList(MediaObject itemGroup, ItemGroupListListener listener) {
        String taskKey = GetAllAlbumsTask.getTagName();
        GetAllAlbumsTask<ArrayList<ItemGroupListListener>> task =
                (GetAllAlbumsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupListListener> list = new ArrayList<ItemGroupListListener>(1);
            list.add(listener);
            primaryQueue.put(new GetAllAlbumsTask<ArrayList<ItemGroupListListener>>
                    (handler, 5, list, context, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestAlbumList()

    /**
     * Code 38, from requestDeleteItems; the flag passed is always true.
     */
    private void notifyDeleteItemsEnd(DeleteItemsTask<ArrayList<DeleteItemsListener>> task) {
        ArrayList<DeleteItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            DeleteItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onDeleteItemsEnd(this, task.getFolder(), task.getItemIds(), true, task.getMessageCode());
        } // for

        list.clear();
    } // notifyDeleteItemsEnd()

    /**
     * Code 42, from setItemAttribute; the value passed back is getRotation().
     */
    private void notifySetItemAttributeEnd(SaveRotationTask<ArrayList<SetItemAttributeListener>> task) {
        ArrayList<SetItemAttributeListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            SetItemAttributeListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onSetItemAttributeEnd(this, task.getFolder(), task.getItem(), task.getRotation(),
                        task.getMessageCode());
        } // for

        list.clear();
    } // notifySetItemAttributeEnd()

    /**
     * getItems sends flag 65539 here when isVisible is false. Each offset and limit pair gets its
     * own key and task; ends as code 29.
     */
    private void requestRootItems(MediaObject itemGroup, int offset, int limit, ItemsListener listener) {
        String taskKey = GetAllItemsTask.taskKey(itemGroup, offset, limit);
        GetAllItemsTask<ArrayList<ItemsListener>> task =
                (GetAllItemsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemsListener> list = new ArrayList<ItemsListener>(1);
            list.add(listener);
            primaryQueue.put(new GetAllItemsTask<ArrayList<ItemsListener>>
                    (handler, 29, list, context, itemGroup, offset, limit));
        } else {
            task.getPayload().add(listener);
        }
    } // requestRootItems()

    /**
     * Code 28 ends a transfer. Listener arguments map in order: getRequestIds to itemIds,
     * getSortOrder to mode, then getItemIds, getStatuses and getResults to the three result
     * arrays, and getFailures to the final count.
     */
    private void notifyTransferItemsEnd(PhotoItemsTask<ArrayList<TransferItemsListener>> task) {
        ArrayList<TransferItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            TransferItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onTransferItemsEnd(this, task.getSource(), task.getAlbum(), task.getRequestIds(),
                        task.getSortOrder(), task.getMessageCode(), task.getItemIds(), task.getStatuses(),
                        task.getResults(), task.getFailures());
        } // for

        list.clear();
    } // notifyTransferItemsEnd()

    /**
     * Code 23, from shareAlbum; listeners get getShareInfo(), getErrorCode() and getShareUrl().
     */
    private void notifyShareAlbumEnd(ShareUpdateTask<ArrayList<ShareAlbumListener>> task) {
        ArrayList<ShareAlbumListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ShareAlbumListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onShareAlbumEnd(this, task.getShareInfo(), task.getErrorCode(), task.getShareUrl());
        } // for

        list.clear();
    } // notifyShareAlbumEnd()

    /**
     * getItemGroupList sends fifteen flag values here. handleMessage routes the task's first code,
     * 8, to notifySubGroupListEnd and its second, 7, to notifySubGroupListNotified.
     */
    private void requestSubGroupList(MediaObject itemGroup, ItemGroupListListener listener) {
        String taskKey = GroupListRequest.buildGroupListKey(itemGroup);
        GroupListRequest<ArrayList<ItemGroupListListener>> task =
                (GroupListRequest)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupListListener> list = new ArrayList<ItemGroupListListener>(1);
            list.add(listener);
            primaryQueue.put(new GroupListRequest<ArrayList<ItemGroupListListener>>
                    (handler, 8, 7, list, context, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestSubGroupList()

    /**
     * Code 27 reports transfer progress and may fire more than once, so the list is not cleared;
     * the count passed is task.countResults().
     */
    private void notifyTransferItemsProgress(PhotoItemsTask<ArrayList<TransferItemsListener>> task) {
        ArrayList<TransferItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            TransferItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onTransferItemsProgress(this, task.getSource(), task.getAlbum(), task.getRequestIds(),
                        task.getSortOrder(), task.getItemIds(), task.getStatuses(), task.getResults(),
                        task.countResults());
        } // for
    } // notifyTransferItemsProgress()

    /**
     * Code 48, from shareItem; listeners get getItem(), getErrorCode() and getShareUrl().
     */
    private void notifyShareItemEnd(ShareUrlTask<ArrayList<ShareItemListener>> task) {
        ArrayList<ShareItemListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ShareItemListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onShareItemEnd(this, task.getItem(), task.getErrorCode(), task.getShareUrl());
        } // for

        list.clear();
    } // notifyShareItemEnd()

    /**
     * getItemGroupInfo sends ten flag values here. The key from getDefaultCacheKey(itemGroup) is
     * also the one requestGroupContentsInfo builds on this queue, so the two can merge. Example: a
     * 65549 group asked for both ways shares one task with the first call's code, 14 or 54; both
     * notify methods call onGetItemGroupInfoEnd with the same values.
     */
    private void requestFolderInfo(MediaObject mediaObject, MediaObject itemGroup, ItemGroupInfoListener listener) {
        String taskKey = GroupListItemsTask.getDefaultCacheKey(itemGroup);
        GroupListItemsTask<ArrayList<ItemGroupInfoListener>> task =
                (GroupListItemsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupInfoListener> list = new ArrayList<ItemGroupInfoListener>(1);
            list.add(listener);
            primaryQueue.put(new GroupListItemsTask<ArrayList<ItemGroupInfoListener>>
                    (handler, 14, list, context, mediaObject, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestFolderInfo()

    /**
     * Code 30, from requestAlbumItems; the offset passed back is getPage() and the limit
     * getPerPage().
     */
    private void notifyAlbumItemsEnd(AlbumPageTask<ArrayList<ItemsListener>> task) {
        ArrayList<ItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemsEnd(this, task.getAlbum(), task.getPage(), task.getPerPage(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyAlbumItemsEnd()

    /**
     * Code 114, from unShareAlbum; listeners get the group and getErrorCode().
     */
    private void notifyUnShareAlbumEnd(AlbumShareUpdateTask<ArrayList<UnShareAlbumListener>> task) {
        ArrayList<UnShareAlbumListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            UnShareAlbumListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onUnShareAlbumEnd(this, task.getAlbum(), task.getErrorCode());
        } // for

        list.clear();
    } // notifyUnShareAlbumEnd()

    /**
     * getItems sends the group-contents flags here, and flags 65539, 65548, 65562 and 65557 when
     * isVisible is true. The key covers group, offset and limit; ends as code 32.
     */
    private void requestGroupContentsItems(MediaObject itemGroup, int offset, int limit, ItemsListener listener) {
        String taskKey = GroupListItemsTask.buildCacheKey(itemGroup, offset, limit);
        GroupListItemsTask<ArrayList<ItemsListener>> task =
                (GroupListItemsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemsListener> list = new ArrayList<ItemsListener>(1);
            list.add(listener);
            primaryQueue.put(new GroupListItemsTask<ArrayList<ItemsListener>>
                    (handler, 32, list, context, itemGroup, offset, limit));
        } else {
            task.getPayload().add(listener);
        }
    } // requestGroupContentsItems()

    /**
     * Code 10 ends a requestChildGroupList task; the group passed on is getFolder().
     */
    private void notifyChildGroupListEnd(AlbumListRequest<ArrayList<ItemGroupListListener>> task) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListEnd(this, task.getFolder(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyChildGroupListEnd()

    /**
     * Code 24, from requestUpdateItemSort; sort key and order come back through getSortBy and
     * getSortOrder.
     */
    private void notifyUpdateItemSortEnd(UpdateDefaultSortTask<ArrayList<UpdateItemSortListener>> task) {
        ArrayList<UpdateItemSortListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            UpdateItemSortListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onUpdateItemSortEnd(this, task.getItem(), task.getSortBy(), task.getSortOrder(),
                        task.getMessageCode());
        } // for

        list.clear();
    } // notifyUpdateItemSortEnd()

    /**
     * getItemGroupInfo sends flag 65564 here. Same key and queue as requestFolderInfo, so a
     * pending request of either kind for the group absorbs the other; this path's own code is 54.
     */
    private void requestGroupContentsInfo(MediaObject mediaObject, MediaObject itemGroup, ItemGroupInfoListener listener) {
        String taskKey = GroupListItemsTask.getDefaultCacheKey(itemGroup);
        GroupListItemsTask<ArrayList<ItemGroupInfoListener>> task =
                (GroupListItemsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupInfoListener> list = new ArrayList<ItemGroupInfoListener>(1);
            list.add(listener);
            primaryQueue.put(new GroupListItemsTask<ArrayList<ItemGroupInfoListener>>
                    (handler, 54, list, context, mediaObject, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestGroupContentsInfo()

    /**
     * Code 12, from requestAlbumInfo; parent and group are getParent() and getAlbum().
     */
    private void notifyAlbumInfoEnd(AlbumsInfoTask<ArrayList<ItemGroupInfoListener>> task) {
        ArrayList<ItemGroupInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupInfoEnd(this, task.getParent(), task.getAlbum(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyAlbumInfoEnd()

    /**
     * Code 25, from requestUpdateFolderSort; it calls the same onUpdateItemSortEnd as codes 24 and
     * 254, so listeners cannot tell the three paths apart by callback.
     */
    private void notifyUpdateFolderSortEnd(ApplyGroupingTask<ArrayList<UpdateItemSortListener>> task) {
        ArrayList<UpdateItemSortListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            UpdateItemSortListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onUpdateItemSortEnd(this, task.getItem(), task.getSortBy(), task.getSortOrder(),
                        task.getMessageCode());
        } // for

        list.clear();
    } // notifyUpdateFolderSortEnd()

    /**
     * Code 9 carries progress for an AlbumListRequest; the list stays intact for the code 10 End
     * message.
     */
    private void notifyChildGroupListNotified(AlbumListRequest<ArrayList<ItemGroupListListener>> task, int arg1, int arg2) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListNotified(this, task.getFolder(), arg1, arg2);
        } // for
    } // notifyChildGroupListNotified()

    /**
     * Code 46, from updateItemText; the text passed back is getComment().
     */
    private void notifyUpdateItemTextEnd(ItemCommentUpdateTask<ArrayList<UpdateItemTextListener>> task) {
        ArrayList<UpdateItemTextListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            UpdateItemTextListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onUpdateItemTextEnd(this, task.getItem(), task.getComment(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyUpdateItemTextEnd()

    /**
     * Code 6, from requestFolderList; the group passed on is getFolder(), not necessarily the one
     * a joining caller supplied.
     */
    private void notifyFolderListEnd(GetAllFoldersTask<ArrayList<ItemGroupListListener>> task) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListEnd(this, task.getFolder(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyFolderListEnd()

    /**
     * Code 254, from requestLocalSort; the sort key returned is getSortColumn().
     */
    private void notifyLocalSortEnd(AlbumSortTask<ArrayList<UpdateItemSortListener>> task) {
        ArrayList<UpdateItemSortListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            UpdateItemSortListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onUpdateItemSortEnd(this, task.getAlbum(), task.getSortColumn(), task.getSortOrder(),
                        task.getMessageCode());
        } // for

        list.clear();
    } // notifyLocalSortEnd()

    /**
     * Returns null until init has run; nothing here creates the instance lazily.
     */
    public static RequestDispatcher getInstance() {
        return instance;
    } // getInstance()

    /**
     * Code 116 ends a requestLinkedGroupList task; the group passed on is getAlbum().
     */
    private void notifyLinkedGroupListEnd(AllAlbumsTask<ArrayList<ItemGroupListListener>> task) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListEnd(this, task.getAlbum(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyLinkedGroupListEnd()

    /**
     * Code 35 ends an upload. After the group, ids and flags come getMessageCode, getProgress,
     * getResults and getSuccessCount, in the order of the listener's last four parameters.
     */
    private void notifyUploadItemsEnd(BatchUploadTask<ArrayList<UploadItemsListener>> task) {
        ArrayList<UploadItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            UploadItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onUploadItemsEnd(this, task.getFolder(), task.getItemIds(), task.getFlags(),
                        task.getMessageCode(), task.getProgress(), task.getResults(), task.getSuccessCount());
        } // for

        list.clear();
    } // notifyUploadItemsEnd()

    /**
     * Code 115 carries progress for an AllAlbumsTask with arg1 and arg2 from the Message; the list
     * stays for code 116.
     */
    private void notifyLinkedGroupListNotified(AllAlbumsTask<ArrayList<ItemGroupListListener>> task, int arg1, int arg2) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListNotified(this, task.getAlbum(), arg1, arg2);
        } // for
    } // notifyLinkedGroupListNotified()

    /**
     * Code 34 reports upload progress and may repeat, so the list is kept; the count passed is
     * task.countCompleted().
     */
    private void notifyUploadItemsProgress(BatchUploadTask<ArrayList<UploadItemsListener>> task) {
        ArrayList<UploadItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            UploadItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onUploadItemsProgress(this, task.getFolder(), task.getItemIds(), task.getFlags(),
                        task.getProgress(), task.getResults(), task.countCompleted());
        } // for
    } // notifyUploadItemsProgress()

    /**
     * Code 5, from requestAlbumList; the group passed on is getFolder().
     */
    private void notifyAlbumListEnd(GetAllAlbumsTask<ArrayList<ItemGroupListListener>> task) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListEnd(this, task.getFolder(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyAlbumListEnd()

    /**
     * Requires a prior init, since instance is read without a null check. Queued tasks are dropped
     * from all five queues and nothing here calls their listeners; then every runner in every pool
     * is told to stop.
     */
    public static void release() {
        instance.primaryQueue.clear();
        instance.secondaryQueue.clear();
        instance.tertiaryQueue.clear();
        instance.quaternaryQueue.clear();
        instance.quinaryQueue.clear();
        for (NetworkTaskRunner r: instance.primaryWorkers) {
            r.stop();
        }
        for (NetworkTaskRunner r: instance.secondaryWorkers) {
            r.stop();
        }
        for (NetworkTaskRunner r: instance.tertiaryWorkers) {
            r.stop();
        }
        for (NetworkTaskRunner r: instance.quaternaryWorkers) {
            r.stop();
        }
        for (NetworkTaskRunner r: instance.quinaryWorkers) {
            r.stop();
        }
    } // release()

    /**
     * Code 29, from requestRootItems; offset and limit come back as getFrom() and getPerPage().
     */
    private void notifyRootItemsEnd(GetAllItemsTask<ArrayList<ItemsListener>> task) {
        ArrayList<ItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemsEnd(this, task.getAlbum(), task.getFrom(), task.getPerPage(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyRootItemsEnd()

    /**
     * deleteItems sends delete == false here. Key from the group and item ids through
     * RemoveItemsRequest.getKey; ends as code 39.
     */
    private void requestRemoveItems(MediaObject itemGroup, String[] itemIds, DeleteItemsListener listener) {
        String taskKey = RemoveItemsRequest.getKey(itemGroup, itemIds);
        RemoveItemsRequest<ArrayList<DeleteItemsListener>> task =
                (RemoveItemsRequest)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<DeleteItemsListener> list = new ArrayList<DeleteItemsListener>(1);
            list.add(listener);
            primaryQueue.put(new RemoveItemsRequest<ArrayList<DeleteItemsListener>>
                    (handler, 39, list, context, itemGroup, itemIds));
        } else {
            task.getPayload().add(listener);
        }
    } // requestRemoveItems()

    /**
     * Code 51, from checkItemGroup; the boolean result passed on is isAvailable().
     */
    private void notifyItemGroupCheckEnd(AlbumCheckTask<ArrayList<ItemGroupCheckListener>> task) {
        ArrayList<ItemGroupCheckListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupCheckListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onItemGroupCheckEnd(this, task.getAlbum(), task.getMessageCode(), task.isAvailable());
        } // for

        list.clear();
    } // notifyItemGroupCheckEnd()

    /**
     * renameItemGroup sends flag 65548 here. The new name is part of the key, so renames of one
     * album to different names run as separate tasks. Ends as code 18.
     */
    private void requestRenameAlbum(MediaObject itemGroup, String name, RenameItemGroupListener listener) {
        String taskKey = RenameAlbumTask.buildRenameKey(itemGroup, name);
        RenameAlbumTask<ArrayList<RenameItemGroupListener>> task =
                (RenameAlbumTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<RenameItemGroupListener> list = new ArrayList<RenameItemGroupListener>(1);
            list.add(listener);
            primaryQueue.put(new RenameAlbumTask<ArrayList<RenameItemGroupListener>>
                    (handler, 18, list, context, itemGroup, name));
        } else {
            task.getPayload().add(listener);
        }
    } // requestRenameAlbum()

    /**
     * Code 50, from getItemPosition; the listener's values come from getIndex, getFrom,
     * getMessageCode, getTo and getItem in that order.
     */
    private void notifyItemPositionEnd(ItemIndexTask<ArrayList<ItemPositionListener>> task) {
        ArrayList<ItemPositionListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemPositionListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemPositionEnd(this, task.getAlbum(), task.getIndex(), task.getFrom(),
                        task.getMessageCode(), task.getTo(), task.getItem());
        } // for

        list.clear();
    } // notifyItemPositionEnd()

    /**
     * renameItemGroup sends flag 65547 here, keyed by group and new name; ends as code 17.
     */
    private void requestRenameFolder(MediaObject itemGroup, String name, RenameItemGroupListener listener) {
        String taskKey = RenameFolderRequest.buildRenameFolderKey(itemGroup, name);
        RenameFolderRequest<ArrayList<RenameItemGroupListener>> task =
                (RenameFolderRequest)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<RenameItemGroupListener> list = new ArrayList<RenameItemGroupListener>(1);
            list.add(listener);
            primaryQueue.put(new RenameFolderRequest<ArrayList<RenameItemGroupListener>>
                    (handler, 17, list, context, itemGroup, name));
        } else {
            task.getPayload().add(listener);
        }
    } // requestRenameFolder()

    /**
     * getItemGroupList sends flag 65536 here. LibraryListTask.getTaskName() takes no argument, so
     * all pending callers share one task; handleMessage routes 4 to the End and 3 to the progress
     * notifier.
     */
    private void requestRootGroupList(MediaObject itemGroup, ItemGroupListListener listener) {
        String taskKey = LibraryListTask.getTaskName();
        LibraryListTask<ArrayList<ItemGroupListListener>> task =
                (LibraryListTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupListListener> list = new ArrayList<ItemGroupListListener>(1);
            list.add(listener);
            primaryQueue.put(new LibraryListTask<ArrayList<ItemGroupListListener>>
                    (handler, 4, 3, list, context, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestRootGroupList()

    /**
     * Code 8 ends a requestSubGroupList task; the group passed on is getFolder().
     */
    private void notifySubGroupListEnd(GroupListRequest<ArrayList<ItemGroupListListener>> task) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListEnd(this, task.getFolder(), task.getMessageCode());
        } // for

        list.clear();
    } // notifySubGroupListEnd()

    /**
     * getItems sends flag 131074 here. Runs on the secondary pool, so it never merges with service
     * requests on the primary queue; ends as code 256.
     */
    private void requestLocalAlbumItems(MediaObject itemGroup, int offset, int limit, ItemsListener listener) {
        String taskKey = FolderMediaTask.taskKey(itemGroup, offset, limit);
        FolderMediaTask<ArrayList<ItemsListener>> task =
                (FolderMediaTask)findRequest(secondaryQueue, secondaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemsListener> list = new ArrayList<ItemsListener>(1);
            list.add(listener);
            secondaryQueue.put(new FolderMediaTask<ArrayList<ItemsListener>>
                    (handler, 256, list, context, itemGroup, offset, limit));
        } else {
            task.getPayload().add(listener);
        }
    } // requestLocalAlbumItems()

    /**
     * Code 14, from requestFolderInfo; passes getRootItem() and getParentItem() exactly as the
     * code 54 notifier does.
     */
    private void notifyFolderInfoEnd(GroupListItemsTask<ArrayList<ItemGroupInfoListener>> task) {
        ArrayList<ItemGroupInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupInfoEnd(this, task.getRootItem(), task.getParentItem(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyFolderInfoEnd()

    /**
     * setItemTags is the only caller. The key covers group, item and tags, so a second call with
     * different tags for the same item runs as its own task. Ends as code 45.
     */
    private void requestSetItemTags(MediaObject itemGroup, MediaItem item, String tags, SetItemTagsListener listener) {
        String taskKey = ReplaceTagsTask.buildKey(itemGroup, item, tags);
        ReplaceTagsTask<ArrayList<SetItemTagsListener>> task =
                (ReplaceTagsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<SetItemTagsListener> list = new ArrayList<SetItemTagsListener>(1);
            list.add(listener);
            primaryQueue.put(new ReplaceTagsTask<ArrayList<SetItemTagsListener>>
                    (handler, 45, list, context, itemGroup, item, tags));
        } else {
            task.getPayload().add(listener);
        }
    } // requestSetItemTags()

    /**
     * getItemGroupInfo sends flag 131074 here; keyed on both objects, run on the secondary pool,
     * and ending as code 253.
     */
    private void requestLocalAlbumInfo(MediaObject mediaObject, MediaObject itemGroup, ItemGroupInfoListener listener) {
        String taskKey = EntryRefreshTask.taskKey(mediaObject, itemGroup);
        EntryRefreshTask<ArrayList<ItemGroupInfoListener>> task =
                (EntryRefreshTask)findRequest(secondaryQueue, secondaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupInfoListener> list = new ArrayList<ItemGroupInfoListener>(1);
            list.add(listener);
            secondaryQueue.put(new EntryRefreshTask<ArrayList<ItemGroupInfoListener>>
                    (handler, 253, list, context, mediaObject, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestLocalAlbumInfo()

    /**
     * Code 32, from requestGroupContentsItems; offset and limit come back as getOffset() and
     * getPageSize().
     */
    private void notifyGroupContentsItemsEnd(GroupListItemsTask<ArrayList<ItemsListener>> task) {
        ArrayList<ItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemsEnd(this, task.getParentItem(), task.getOffset(), task.getPageSize(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyGroupContentsItemsEnd()

    /**
     * getItems sends flag 131073 here; the secondary pool runs it, keyed on group, offset and
     * limit, ending as code 255.
     */
    private void requestLocalFolderItems(MediaObject itemGroup, int offset, int limit, ItemsListener listener) {
        String taskKey = PagedMediaTask.taskKey(itemGroup, offset, limit);
        PagedMediaTask<ArrayList<ItemsListener>> task =
                (PagedMediaTask)findRequest(secondaryQueue, secondaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemsListener> list = new ArrayList<ItemsListener>(1);
            list.add(listener);
            secondaryQueue.put(new PagedMediaTask<ArrayList<ItemsListener>>
                    (handler, 255, list, context, itemGroup, offset, limit));
        } else {
            task.getPayload().add(listener);
        }
    } // requestLocalFolderItems()

    /**
     * Code 54, from requestGroupContentsInfo; same listener call as code 14, so a merged task
     * reports the same way whichever code it carries.
     */
    private void notifyGroupContentsInfoEnd(GroupListItemsTask<ArrayList<ItemGroupInfoListener>> task) {
        ArrayList<ItemGroupInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupInfoEnd(this, task.getRootItem(), task.getParentItem(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyGroupContentsInfoEnd()

    /**
     * getItemGroupInfo sends flag 131073 here; keyed on both objects, run on the secondary pool,
     * ending as code 252.
     */
    private void requestLocalFolderInfo(MediaObject mediaObject, MediaObject itemGroup, ItemGroupInfoListener listener) {
        String taskKey = MediaCountTask.taskKey(mediaObject, itemGroup);
        MediaCountTask<ArrayList<ItemGroupInfoListener>> task =
                (MediaCountTask)findRequest(secondaryQueue, secondaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupInfoListener> list = new ArrayList<ItemGroupInfoListener>(1);
            list.add(listener);
            secondaryQueue.put(new MediaCountTask<ArrayList<ItemGroupInfoListener>>
                    (handler, 252, list, context, mediaObject, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestLocalFolderInfo()

    /**
     * Code 7 carries progress for a GroupListRequest; the list stays for code 8.
     */
    private void notifySubGroupListNotified(GroupListRequest<ArrayList<ItemGroupListListener>> task, int arg1, int arg2) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListNotified(this, task.getFolder(), arg1, arg2);
        } // for
    } // notifySubGroupListNotified()

    /**
     * getItemGroupImage sends device groups here. The tertiary pool runs it, keyed by group and
     * index, and notifyLocalGroupImageEnd (code 257) caches the result.
     */
    private void requestLocalGroupImage(MediaObject itemGroup, int index, ItemGroupImageListener listener) {
        String taskKey = ThumbnailTask.taskKey(itemGroup, index);
        ThumbnailTask<ArrayList<ItemGroupImageListener>> task =
                (ThumbnailTask)findRequest(tertiaryQueue, tertiaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupImageListener> list = new ArrayList<ItemGroupImageListener>(1);
            list.add(listener);
            tertiaryQueue.put(new ThumbnailTask<ArrayList<ItemGroupImageListener>>
                    (handler, 257, list, context, itemGroup, index));
        } else {
            task.getPayload().add(listener);
        }
    } // requestLocalGroupImage()

    /**
     * Code 53, from getHomeSlideShowAlbumId; the id passed on is getResolvedFolder() and the
     * target is getFolderName().
     */
    private void notifyHomeSlideShowAlbumIdEnd(FolderItemListTask<ArrayList<HomeSlideShowAlbumIdListener>> task) {
        ArrayList<HomeSlideShowAlbumIdListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            HomeSlideShowAlbumIdListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetHomeSlideShowAlbumIdEnd(this, task.getFolderName(), task.getMessageCode(), task.getResolvedFolder());
        } // for

        list.clear();
    } // notifyHomeSlideShowAlbumIdEnd()

    /**
     * getItemImage sends device items here with its type as inHomeCount, so the key and cancel
     * through removeThumbnailListener match only for the same number. Ends as code 258.
     */
    private void requestThumbnail(MediaItem item, int inHomeCount, ItemImageListener listener) {
        String taskKey = LocalItemThumbnailTask.taskKey(item, inHomeCount);
        LocalItemThumbnailTask<ArrayList<ItemImageListener>> task =
                (LocalItemThumbnailTask)findRequest(tertiaryQueue, tertiaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemImageListener> list = new ArrayList<ItemImageListener>(1);
            list.add(listener);
            tertiaryQueue.put(new LocalItemThumbnailTask<ArrayList<ItemImageListener>>
                    (handler, 258, list, context, item, inHomeCount));
        } else {
            task.getPayload().add(listener);
        }
    } // requestThumbnail()

    /**
     * Code 52, from getNonEmptyAlbumIndices; listeners get the folder name, indices and resolved
     * folder the task produced.
     */
    private void notifyNonEmptyAlbumIndicesEnd(FlaggedIndexLoaderTask<ArrayList<NonEmptyAlbumIndicesListener>> task) {
        ArrayList<NonEmptyAlbumIndicesListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            NonEmptyAlbumIndicesListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetNonEmptyAlbumIndicesEnd(this, task.getFolderName(), task.getMessageCode(), task.getIndices(),
                        task.getResolvedFolder());
        } // for

        list.clear();
    } // notifyNonEmptyAlbumIndicesEnd()

    /**
     * getItemGroupList sends flag 131072 here. AlbumScanTask.getTag() takes no argument, so every
     * pending caller shares one scan; 251 ends it and 250 reports progress.
     */
    private void requestLocalGroupList(MediaObject itemGroup, ItemGroupListListener listener) {
        String taskKey = AlbumScanTask.getTag();
        AlbumScanTask<ArrayList<ItemGroupListListener>> task =
                (AlbumScanTask)findRequest(secondaryQueue, secondaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupListListener> list = new ArrayList<ItemGroupListListener>(1);
            list.add(listener);
            secondaryQueue.put(new AlbumScanTask<ArrayList<ItemGroupListListener>>
                    (handler, 251, 250, list, context, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestLocalGroupList()

    /**
     * Code 47, from refreshItem; listeners get the task's item and message code.
     */
    private void notifyItemRefreshEnd(ItemCommentFetchTask<ArrayList<ItemRefreshListener>> task) {
        ArrayList<ItemRefreshListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemRefreshListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onItemRefreshEnd(this, task.getItem(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyItemRefreshEnd()

    /**
     * updateItemSort sends service groups outside the ten folder-sort flags here; keyed on group,
     * sort key and order, ending as code 24.
     */
    private void requestUpdateItemSort(MediaObject itemGroup, String sortKey, String sortOrder, UpdateItemSortListener listener) {
        String taskKey = UpdateDefaultSortTask.buildKey(itemGroup, sortKey, sortOrder);
        UpdateDefaultSortTask<ArrayList<UpdateItemSortListener>> task =
                (UpdateDefaultSortTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<UpdateItemSortListener> list = new ArrayList<UpdateItemSortListener>(1);
            list.add(listener);
            primaryQueue.put(new UpdateDefaultSortTask<ArrayList<UpdateItemSortListener>>
                    (handler, 24, list, context, itemGroup, sortKey, sortOrder));
        } else {
            task.getPayload().add(listener);
        }
    } // requestUpdateItemSort()

    /**
     * Code 4 ends a requestRootGroupList task; the group passed on is getFolder().
     */
    private void notifyRootGroupListEnd(LibraryListTask<ArrayList<ItemGroupListListener>> task) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListEnd(this, task.getFolder(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyRootGroupListEnd()

    /**
     * updateItemSort sends flags 65549 to 65555 and 65558 to 65560 here; ApplyGroupingTask ends as
     * code 25.
     */
    private void requestUpdateFolderSort(MediaObject itemGroup, String sortKey, String sortOrder, UpdateItemSortListener listener) {
        String taskKey = ApplyGroupingTask.buildKey(itemGroup, sortKey, sortOrder);
        ApplyGroupingTask<ArrayList<UpdateItemSortListener>> task =
                (ApplyGroupingTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<UpdateItemSortListener> list = new ArrayList<UpdateItemSortListener>(1);
            list.add(listener);
            primaryQueue.put(new ApplyGroupingTask<ArrayList<UpdateItemSortListener>>
                    (handler, 25, list, context, itemGroup, sortKey, sortOrder));
        } else {
            task.getPayload().add(listener);
        }
    } // requestUpdateFolderSort()

    /**
     * getItemGroupImage sends service groups here; keyed by group and index on the tertiary pool,
     * ending as code 200.
     */
    private void requestGroupImage(MediaObject itemGroup, int index, ItemGroupImageListener listener) {
        String taskKey = BitmapDownloadTask.buildKey(itemGroup, index);
        BitmapDownloadTask<ArrayList<ItemGroupImageListener>> task =
                (BitmapDownloadTask)findRequest(tertiaryQueue, tertiaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupImageListener> list = new ArrayList<ItemGroupImageListener>(1);
            list.add(listener);
            tertiaryQueue.put(new BitmapDownloadTask<ArrayList<ItemGroupImageListener>>
                    (handler, 200, list, context, itemGroup, index));
        } else {
            task.getPayload().add(listener);
        }
    } // requestGroupImage()

    /**
     * Code 3 carries progress for a LibraryListTask; the list stays for code 4.
     */
    private void notifyRootGroupListNotified(LibraryListTask<ArrayList<ItemGroupListListener>> task, int arg1, int arg2) {
        ArrayList<ItemGroupListListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupListListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupListNotified(this, task.getFolder(), arg1, arg2);
        } // for
    } // notifyRootGroupListNotified()

    /**
     * type is part of the key, and notifyItemBitmapEnd reads it back through getType() to decide
     * whether to cache.
     */
    private void requestItemBitmap(MediaItem item, int type, ItemImageListener listener) {
        String taskKey = ItemBitmapDownloadTask.buildKey(item, type);
        ItemBitmapDownloadTask<ArrayList<ItemImageListener>> task =
                (ItemBitmapDownloadTask)findRequest(tertiaryQueue, tertiaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemImageListener> list = new ArrayList<ItemImageListener>(1);
            list.add(listener);
            // Code 201 brings the result to notifyItemBitmapEnd, which reads type back from the
            // task.
            tertiaryQueue.put(new ItemBitmapDownloadTask<ArrayList<ItemImageListener>>
                    (handler, 201, list, context, item, type));
        } else {
            task.getPayload().add(listener);
        }
    } // requestItemBitmap()

    /**
     * Code 256, from requestLocalAlbumItems; offset and limit come back as getStart() and
     * getCount().
     */
    private void notifyLocalAlbumItemsEnd(FolderMediaTask<ArrayList<ItemsListener>> task) {
        ArrayList<ItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemsEnd(this, task.getItem(), task.getStart(), task.getCount(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyLocalAlbumItemsEnd()

    /**
     * The handler decides the pool and is also handed to the task, so results go to that handler's
     * Looper. Ends as code 16.
     */
    private void requestAddAlbum(DispatchHandler targetHandler, MediaObject parent, String name, boolean flag, AddItemGroupListener listener) {
        String taskKey = AddAlbumRequest.buildAddAlbumKey(parent, name, flag);
        AddAlbumRequest<ArrayList<AddItemGroupListener>> task;
        TwoLockQueue<NetworkTask> queue;
        // Identity comparison: only this dispatcher's own handler picks the primary pool; any
        // other DispatchHandler, even one on the same Looper, picks the quinary pool.
        if (targetHandler == handler) {
            task = (AddAlbumRequest)findRequest(primaryQueue, primaryWorkers, taskKey);
            queue = primaryQueue;
        } else {
            task = (AddAlbumRequest)findRequest(quinaryQueue, quinaryWorkers, taskKey);
            queue = quinaryQueue;
        }

        // The duplicate search covered only the chosen pool, so the same album requested once with
        // each handler gives two separate tasks.
        if (isRequestEmpty(task)) {
            ArrayList<AddItemGroupListener> list = new ArrayList<AddItemGroupListener>(1);
            list.add(listener);
            queue.put(new AddAlbumRequest<ArrayList<AddItemGroupListener>>
                    (targetHandler, 16, list, context, parent, name, flag));
        } else {
            task.getPayload().add(listener);
        }
    } // requestAddAlbum()

    /**
     * getItems sends flag 65557 here when isVisible is false. GetRootItemsTask.buildPagedKey
     * covers group, offset and limit; ends as code 31.
     */
    private void requestFilteredItems(MediaObject itemGroup, int offset, int limit, ItemsListener listener) {
        String taskKey = GetRootItemsTask.buildPagedKey(itemGroup, offset, limit);
        GetRootItemsTask<ArrayList<ItemsListener>> task =
                (GetRootItemsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemsListener> list = new ArrayList<ItemsListener>(1);
            list.add(listener);
            primaryQueue.put(new GetRootItemsTask<ArrayList<ItemsListener>>
                    (handler, 31, list, context, itemGroup, offset, limit));
        } else {
            task.getPayload().add(listener);
        }
    } // requestFilteredItems()

    /**
     * Code 253, from requestLocalAlbumInfo; parent and group come back as getSource() and
     * getTarget().
     */
    private void notifyLocalAlbumInfoEnd(EntryRefreshTask<ArrayList<ItemGroupInfoListener>> task) {
        ArrayList<ItemGroupInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupInfoEnd(this, task.getSource(), task.getTarget(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyLocalAlbumInfoEnd()

    /**
     * updateItemSort sends device groups here; AlbumSortTask runs on the secondary pool, keyed on
     * group, sort key and order, and ends as code 254.
     */
    private void requestLocalSort(MediaObject itemGroup, String sortKey, String sortOrder, UpdateItemSortListener listener) {
        String taskKey = AlbumSortTask.taskKey(itemGroup, sortKey, sortOrder);
        AlbumSortTask<ArrayList<UpdateItemSortListener>> task =
                (AlbumSortTask)findRequest(secondaryQueue, secondaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<UpdateItemSortListener> list = new ArrayList<UpdateItemSortListener>(1);
            list.add(listener);
            secondaryQueue.put(new AlbumSortTask<ArrayList<UpdateItemSortListener>>
                    (handler, 254, list, context, itemGroup, sortKey, sortOrder));
        } else {
            task.getPayload().add(listener);
        }
    } // requestLocalSort()

    /**
     * Same handler routing as requestAddAlbum; keyed on parent and name only, ending as code 15.
     */
    private void requestAddFolder(DispatchHandler targetHandler, MediaObject parent, String name, AddItemGroupListener listener) {
        String taskKey = AddFolderTask.buildKey(parent, name);
        AddFolderTask<ArrayList<AddItemGroupListener>> task;
        TwoLockQueue<NetworkTask> queue;
        if (targetHandler == handler) {
            task = (AddFolderTask)findRequest(primaryQueue, primaryWorkers, taskKey);
            queue = primaryQueue;
        } else {
            task = (AddFolderTask)findRequest(quinaryQueue, quinaryWorkers, taskKey);
            queue = quinaryQueue;
        }

        if (isRequestEmpty(task)) {
            ArrayList<AddItemGroupListener> list = new ArrayList<AddItemGroupListener>(1);
            list.add(listener);
            queue.put(new AddFolderTask<ArrayList<AddItemGroupListener>>
                    (targetHandler, 15, list, context, parent, name));
        } else {
            task.getPayload().add(listener);
        }
    } // requestAddFolder()

    /**
     * getItemGroupInfo sends flag 65557 here. Keyed by GetRootItemsTask.buildKey(itemGroup) alone,
     * so callers naming different mediaObjects for one group share the first one's task. Ends as
     * code 13.
     */
    private void requestFilteredGroupInfo(MediaObject mediaObject, MediaObject itemGroup, ItemGroupInfoListener listener) {
        String taskKey = GetRootItemsTask.buildKey(itemGroup);
        GetRootItemsTask<ArrayList<ItemGroupInfoListener>> task =
                (GetRootItemsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupInfoListener> list = new ArrayList<ItemGroupInfoListener>(1);
            list.add(listener);
            primaryQueue.put(new GetRootItemsTask<ArrayList<ItemGroupInfoListener>>
                    (handler, 13, list, context, mediaObject, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestFilteredGroupInfo()

    /**
     * Code 255, from requestLocalFolderItems; offset and limit come back as getStart() and
     * getCount().
     */
    private void notifyLocalFolderItemsEnd(PagedMediaTask<ArrayList<ItemsListener>> task) {
        ArrayList<ItemsListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemsListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemsEnd(this, task.getItem(), task.getStart(), task.getCount(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyLocalFolderItemsEnd()

    /**
     * Code 252, from requestLocalFolderInfo; parent and group come back as getSource() and
     * getTarget().
     */
    private void notifyLocalFolderInfoEnd(MediaCountTask<ArrayList<ItemGroupInfoListener>> task) {
        ArrayList<ItemGroupInfoListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupInfoListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupInfoEnd(this, task.getSource(), task.getTarget(), task.getMessageCode());
        } // for

        list.clear();
    } // notifyLocalFolderInfoEnd()

    /**
     * getItemGroupList sends flag 65561 here. Keyed by AllAlbumsTask.tagFor(itemGroup);
     * handleMessage routes 116 to the End and 115 to the progress notifier.
     */
    private void requestLinkedGroupList(MediaObject itemGroup, ItemGroupListListener listener) {
        String taskKey = AllAlbumsTask.tagFor(itemGroup);
        AllAlbumsTask<ArrayList<ItemGroupListListener>> task =
                (AllAlbumsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupListListener> list = new ArrayList<ItemGroupListListener>(1);
            list.add(listener);
            primaryQueue.put(new AllAlbumsTask<ArrayList<ItemGroupListListener>>
                    (handler, 116, 115, list, context, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // requestLinkedGroupList()

    /**
     * Code 257, from requestLocalGroupImage. A bitmap is cached by group and getIndex(), the same
     * call requestGroupImage's notifier makes, so both paths fill the same cache slot form.
     */
    private void notifyLocalGroupImageEnd(ThumbnailTask<ArrayList<ItemGroupImageListener>> task) {
        MediaObject itemGroup = task.getItem();

        Bitmap b = task.takeThumbnail();
        BitmapDrawable d = null;

        if (b != null) {
            d = new BitmapDrawable(context.getResources(), b);
            DataCache.cacheListBitmap(itemGroup, task.getIndex(), d);
        } // if

        ArrayList<ItemGroupImageListener> list = task.getPayload();
        final int n = list.size();

        for (int i = 0; i < n; i++) {
            ItemGroupImageListener listener = list.get(i);
            if (i == list.indexOf(listener) && isListenerAlive(listener))
                listener.onGetItemGroupImageEnd(this, itemGroup, task.getIndex(), task.getMessageCode(), d);
        } // for

        list.clear();
    } // notifyLocalGroupImageEnd()




    public void addItemsToAlbum(MediaObject mediaObject, String albumName, String[] contentIds, AlbumAddListener listener) {
        // Merged only when the group, album name and all content ids give the same key; ends as
        // code 36.
        String taskKey = AddItemsToAlbumTask.buildKey(mediaObject, albumName, contentIds);
        AddItemsToAlbumTask<ArrayList<AlbumAddListener>> task =
                (AddItemsToAlbumTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<AlbumAddListener> list = new ArrayList<AlbumAddListener>(1);
            list.add(listener);
            primaryQueue.put(new AddItemsToAlbumTask<ArrayList<AlbumAddListener>>
                    (handler, 36, list, context, mediaObject, albumName, contentIds));
        } else {
            task.getPayload().add(listener);
        }
    } // addItemsToAlbum()

    public void getItemShareUrl(MediaItem item, ItemShareUrlListener listener) {
        // The key depends only on the item; the primary pool runs it and code 230 returns the
        // result.
        String taskKey = TweetUrlTask.getTaskKey(item);
        TweetUrlTask<ArrayList<ItemShareUrlListener>> task =
                (TweetUrlTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemShareUrlListener> list = new ArrayList<ItemShareUrlListener>(1);
            list.add(listener);
            primaryQueue.put(new TweetUrlTask<ArrayList<ItemShareUrlListener>>
                    (handler, 230, list, context, item));
        } else {
            task.getPayload().add(listener);
        }
    } // getItemShareUrl()

    public void setItemAttribute(MediaObject itemGroup, MediaItem item, int value, SetItemAttributeListener listener) {
        // Keyed on group, item and value, so different values for one item run separately; ends as
        // code 42 in notifySetItemAttributeEnd.
        String taskKey = SaveRotationTask.buildKey(itemGroup, item, value);
        SaveRotationTask<ArrayList<SetItemAttributeListener>> task =
                (SaveRotationTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<SetItemAttributeListener> list = new ArrayList<SetItemAttributeListener>(1);
            list.add(listener);
            primaryQueue.put(new SaveRotationTask<ArrayList<SetItemAttributeListener>>
                    (handler, 42, list, context, itemGroup, item, value));
        } else {
            task.getPayload().add(listener);
        }
    } // setItemAttribute()

    public void changeItemOrder(MediaObject itemGroup, int index, int order, ChangeItemOrderListener listener) {
        // Keyed on group, index and order; code 26 returns the result to notifyChangeItemOrderEnd.
        String taskKey = ChangeItemOrderTask.buildKey(itemGroup, index, order);
        ChangeItemOrderTask<ArrayList<ChangeItemOrderListener>> task =
                (ChangeItemOrderTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ChangeItemOrderListener> list = new ArrayList<ChangeItemOrderListener>(1);
            list.add(listener);
            primaryQueue.put(new ChangeItemOrderTask<ArrayList<ChangeItemOrderListener>>
                    (handler, 26, list, context, itemGroup, index, order));
        } else {
            task.getPayload().add(listener);
        }
    } // changeItemOrder()

    public void getItemPosition(MediaObject itemGroup, int from, int to, ItemPositionListener listener) {
        // Keyed on group, from and to, so each range is a separate task; code 50 returns the
        // result.
        String taskKey = ItemIndexTask.taskKey(itemGroup, from, to);
        ItemIndexTask<ArrayList<ItemPositionListener>> task =
                (ItemIndexTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemPositionListener> list = new ArrayList<ItemPositionListener>(1);
            list.add(listener);
            primaryQueue.put(new ItemIndexTask<ArrayList<ItemPositionListener>>
                    (handler, 50, list, context, itemGroup, from, to));
        } else {
            task.getPayload().add(listener);
        }
    } // getItemPosition()

    public void checkItemGroup(MediaObject itemGroup, ItemGroupCheckListener listener) {
        // Keyed on the group alone, so concurrent checks of one group share a task; ends as code
        // 51.
        String taskKey = AlbumCheckTask.taskKey(itemGroup);
        AlbumCheckTask<ArrayList<ItemGroupCheckListener>> task =
                (AlbumCheckTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemGroupCheckListener> list = new ArrayList<ItemGroupCheckListener>(1);
            list.add(listener);
            primaryQueue.put(new AlbumCheckTask<ArrayList<ItemGroupCheckListener>>
                    (handler, 51, list, context, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // checkItemGroup()

    public void refreshItem(MediaItem item, ItemRefreshListener listener) {
        // Keyed on the item alone; the primary pool runs it and code 47 returns the result.
        String taskKey = ItemCommentFetchTask.taskKey(item);
        ItemCommentFetchTask<ArrayList<ItemRefreshListener>> task =
                (ItemCommentFetchTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ItemRefreshListener> list = new ArrayList<ItemRefreshListener>(1);
            list.add(listener);
            primaryQueue.put(new ItemCommentFetchTask<ArrayList<ItemRefreshListener>>
                    (handler, 47, list, context, item));
        } else {
            task.getPayload().add(listener);
        }
    } // refreshItem()

    public void getShortUrlData(String url, boolean isInternal, ShortUrlListener listener) {
        // Both url and isInternal go into the key, so the same url asked for with each value runs
        // twice; ends as code 231.
        String taskKey = ShareKeyTask.cacheKey(url, isInternal);
        ShareKeyTask<ArrayList<ShortUrlListener>> task =
                (ShareKeyTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ShortUrlListener> list = new ArrayList<ShortUrlListener>(1);
            list.add(listener);
            primaryQueue.put(new ShareKeyTask<ArrayList<ShortUrlListener>>
                    (handler, 231, list, context, url, isInternal));
        } else {
            @SuppressWarnings("unchecked")
            ArrayList<ShortUrlListener> list = (ArrayList<ShortUrlListener>)task.getPayload();
            list.add(listener);
        }
    } // getShortUrlData()

    public void addTags(final String[] arrayOfItemId, final String tag, final TagsListener listener) {
        // The key is built from the item ids and tag with no group, and code 44 returns the
        // result.
        String taskKey = AddTagsTask.buildKey(arrayOfItemId, tag);
        AddTagsTask<ArrayList<TagsListener>> task =
                (AddTagsTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<TagsListener> list = new ArrayList<TagsListener>(1);
            list.add(listener);
            primaryQueue.put(new AddTagsTask<ArrayList<TagsListener>>
                    (handler, 44, list, context, arrayOfItemId, tag));
        } else {
            @SuppressWarnings("unchecked")
            ArrayList<TagsListener> list = (ArrayList<TagsListener>)task.getPayload();
            list.add(listener);
        }
    } // addTags()

    public void login(final String userId, final String pw, final LoginListener listener) {
        // The trailing true is what sets login apart from reLogin's false, but tagFor uses only
        // userId and pw, so a reLogin with the same credentials joins a pending login and receives
        // its result, and the reverse.
        String taskKey = LoginTask.tagFor(userId, pw);
        LoginTask<ArrayList<LoginListener>> task =
                (LoginTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<LoginListener> list = new ArrayList<LoginListener>(1);
            list.add(listener);
            primaryQueue.put(new LoginTask<ArrayList<LoginListener>>
                    (handler, 1, list, context, userId, pw, true));
        } else {
            @SuppressWarnings("unchecked")
            ArrayList<LoginListener> list = (ArrayList<LoginListener>)task.getPayload();
            list.add(listener);
        } // if
    } // login()

    public void getUaMemberInfo(final String target, final UaMemberInfoListener listener) {
        // Keyed on target alone; the net.ellazo task ends as code 240.
        String taskKey = net.ellazo.UserInfoTask.buildKey(target);
        net.ellazo.UserInfoTask<ArrayList<UaMemberInfoListener>> task =
                (net.ellazo.UserInfoTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<UaMemberInfoListener> list = new ArrayList<UaMemberInfoListener>(1);
            list.add(listener);
            primaryQueue.put(new net.ellazo.UserInfoTask<ArrayList<UaMemberInfoListener>>
                    (handler, 240, list, context, target));
        } else {
            @SuppressWarnings("unchecked")
            ArrayList<UaMemberInfoListener> list = (ArrayList<UaMemberInfoListener>)task.getPayload();
            list.add(listener);
        } // if
    } // getUaMemberInfo()

    /**
     * Argument-free key, so all callers share one pending cache size request. It runs on the
     * quaternary pool, apart from the primary queue.
     */
    public void calculateCacheSize(CalculateCacheSizeListener listener) {
        String taskKey = CacheSizeTask.tagName();
        CacheSizeTask<ArrayList<CalculateCacheSizeListener>> task =
                (CacheSizeTask)findRequest(quaternaryQueue, quaternaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<CalculateCacheSizeListener> list = new ArrayList<CalculateCacheSizeListener>(1);
            list.add(listener);
            // Code 260 brings the size to notifyCalculateCacheSizeEnd.
            quaternaryQueue.put(new CacheSizeTask<ArrayList<CalculateCacheSizeListener>>
                    (handler, 260, list, context));
        } else {
            task.getPayload().add(listener);
        }
    } // calculateCacheSize()

    public void removeListener(Listener listener) {
        // The shared filter must hold the listener before any removeIf runs, since
        // ListenerRemover.accept compares against this field.
        listenerRemover.setListener(listener);
        // Every pool is cleared of the listener, including queues it never used; a pool where it
        // has no entries leaves its tasks unchanged.
        removeListenerFromQueue(primaryQueue, primaryWorkers, listener);
        removeListenerFromQueue(secondaryQueue, secondaryWorkers, listener);
        removeListenerFromQueue(tertiaryQueue, tertiaryWorkers, listener);
        removeListenerFromQueue(quinaryQueue, quinaryWorkers, listener);
        removeListenerFromQueue(quaternaryQueue, quaternaryWorkers, listener);
        // Reset so the filter keeps no reference to the listener, which is often an Activity or
        // Fragment, after the call.
        listenerRemover.setListener(null);
    } // removeListener()

    public void getUserInfo(UserInfoListener listener) {
        // Key takes no arguments: every pending getUserInfo caller joins one task, answered as
        // code 2.
        String taskKey = UserInfoTask.getTagName();
        UserInfoTask<ArrayList<UserInfoListener>> task =
                (UserInfoTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<UserInfoListener> list = new ArrayList<UserInfoListener>(1);
            list.add(listener);
            primaryQueue.put(new UserInfoTask<ArrayList<UserInfoListener>>
                    (handler, 2, list, context));
        } else {
            @SuppressWarnings("unchecked")
            ArrayList<UserInfoListener> list = (ArrayList<UserInfoListener>)task.getPayload();
            list.add(listener);
        } // if
    } // getUserInfo()

    public void cancelTransferItems(DispatchHandler targetHandler, MediaObject source, MediaObject destination,
            String[] itemIds, int mode, TransferItemsListener listener) {
        // Handler, groups, ids and mode must match the transferItems call, since they choose the
        // pool and form the key.
        String taskKey = PhotoItemsTask.buildTaskKey(source, destination, itemIds, mode);
        PhotoItemsTask<ArrayList<TransferItemsListener>> task;
        TwoLockQueue<NetworkTask> queue;
        if (targetHandler == handler) {
            task = (PhotoItemsTask)findRequest(primaryQueue, primaryWorkers, taskKey);
            queue = primaryQueue;
        } else {
            task = (PhotoItemsTask)findRequest(quinaryQueue, quinaryWorkers, taskKey);
            queue = quinaryQueue;
        }

        if (task != null) {
            ArrayList<TransferItemsListener> list = task.getPayload();
            // One occurrence only. Example: two transferItems calls with the same listener and
            // arguments leave [L, L]; one cancel leaves [L], so the task is neither cancelled nor
            // dequeued and L still gets callbacks.
            list.remove(listener);
            if (list.isEmpty()) {
                task.cancel();
                // When findRequest returned a worker's current task, that task is not in the
                // queue, and only cancel reaches it.
                queue.remove(task);
            }
        } //if
    } // cancelTransferItems()

    public void cancelItemImage(MediaItem item, int type, ItemImageListener listener) {
        // the 65536 bit marks what the service keeps, the 131072 bit what the phone keeps
        if (item.hasServiceFlag()) {
            // The same branch order as getItemImage, with type passed where the key builders
            // expect it, so the cancel looks up the task the request created.
            removeItemBitmapListener(item, type, listener);
        } else if (item.hasDeviceFlag()) {
            removeThumbnailListener(item, type, listener);
        }
    } // cancelItemImage()

    public void moveAlbum(MediaObject album, MediaObject source, MediaObject destination, MoveAlbumListener listener) {
        // Keyed on album, source and destination; ends as code 21.
        String taskKey = MoveAlbumTask.taskKey(album, source, destination);
        MoveAlbumTask<ArrayList<MoveAlbumListener>> task =
                (MoveAlbumTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        // Only a null result queues a new task; a found MoveAlbumTask whose listeners were all
        // removed still gets the new listener appended rather than being replaced.
        if (task == null) {
            ArrayList<MoveAlbumListener> list = new ArrayList<MoveAlbumListener>(1);
            list.add(listener);
            primaryQueue.put(new MoveAlbumTask<ArrayList<MoveAlbumListener>>
                    (handler, 21, list, context, album, source, destination));
        } else {
            task.getPayload().add(listener);
        }
    } // moveAlbum()

    /**
     * Handler, group, item ids and flags must match the uploadItems call, since they choose the
     * pool and form the key.
     */
    public void cancelUploadItems(DispatchHandler targetHandler, MediaObject itemGroup, String[] itemIds,
            boolean[] flags, UploadItemsListener listener) {
        String taskKey = BatchUploadTask.buildKey(itemGroup, itemIds, flags);
        BatchUploadTask<ArrayList<UploadItemsListener>> task;
        TwoLockQueue<NetworkTask> queue;
        if (targetHandler == handler) {
            task = (BatchUploadTask)findRequest(primaryQueue, primaryWorkers, taskKey);
            queue = primaryQueue;
        } else {
            task = (BatchUploadTask)findRequest(quinaryQueue, quinaryWorkers, taskKey);
            queue = quinaryQueue;
        }

        // A null result means neither the queue nor a runner holds a task with this key, so the
        // call has no effect.
        if (task != null) {
            ArrayList<UploadItemsListener> list = task.getPayload();
            // As in cancelTransferItems, only the first copy goes; the task is cancelled and
            // dequeued once the list is empty.
            list.remove(listener);
            if (list.isEmpty()) {
                task.cancel();
                queue.remove(task);
            }
        } //if
    } // cancelUploadItems()

    public void reLogin(final String userId, final String pw, final LoginListener listener) {
        // Same key as login; the false passed to LoginTask applies only when this call creates the
        // task. Ends as code 1.
        String taskKey = LoginTask.tagFor(userId, pw);
        LoginTask<ArrayList<LoginListener>> task =
                (LoginTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<LoginListener> list = new ArrayList<LoginListener>(1);
            list.add(listener);
            primaryQueue.put(new LoginTask<ArrayList<LoginListener>>
                    (handler, 1, list, context, userId, pw, false));
        } else {
            task.getPayload().add(listener);
        } // if
    } // reLogin()

    public void checkUploadInfo(MediaObject itemGroup, boolean flag, Long[] uploadIds, CheckUploadInfoListener listener) {
        // Key from the group, flag and upload ids; ends as code 33 in notifyCheckUploadInfoEnd.
        String taskKey = CheckUploadInfoTask.taskKey(itemGroup, flag, uploadIds);
        CheckUploadInfoTask<ArrayList<CheckUploadInfoListener>> task =
                (CheckUploadInfoTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<CheckUploadInfoListener> list = new ArrayList<CheckUploadInfoListener>(1);
            list.add(listener);
            primaryQueue.put(new CheckUploadInfoTask<ArrayList<CheckUploadInfoListener>>
                    (handler, 33, list, context, itemGroup, flag, uploadIds));
        } else {
            task.getPayload().add(listener);
        }
    } // checkUploadInfo()

    /**
     * Shares the quaternary pool with calculateCacheSize. The key covers both flags and userInfo, so
     * different combinations run separately.
     */
    public void deleteData(boolean firstFlag, boolean secondFlag, UserInfo userInfo, DeleteDataListener listener) {
        String taskKey = CacheClearTask.buildKey(firstFlag, secondFlag, userInfo);
        CacheClearTask<ArrayList<DeleteDataListener>> task =
                (CacheClearTask)findRequest(quaternaryQueue, quaternaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<DeleteDataListener> list = new ArrayList<DeleteDataListener>(1);
            list.add(listener);
            // Code 261 brings the result to notifyDeleteDataEnd.
            quaternaryQueue.put(new CacheClearTask<ArrayList<DeleteDataListener>>
                    (handler, 261, list, context, firstFlag, secondFlag, userInfo));
        } else {
            task.getPayload().add(listener);
        }
    } // deleteData()

    public void deleteItemGroup(MediaObject itemGroup, boolean firstFlag, boolean secondFlag, DeleteItemGroupListener listener) {
        // Exact equality on the whole flags value, not a bit test; any value other than 65547 or
        // 65548 sends nothing and the listener is never called.
        if (itemGroup.getFlags() == 65547) {
            requestDeleteFolder(itemGroup, firstFlag, secondFlag, listener);
        } else if (itemGroup.getFlags() == 65548) {
            // Only secondFlag reaches the album path, so firstFlag has no effect for this value.
            requestDeleteAlbum(itemGroup, secondFlag, listener);
        }
    } // deleteItemGroup()

    /**
     * true sends a DeleteItemsTask (code 38) and false a RemoveItemsRequest (code 39). They use
     * different key builders, so the two paths never merge.
     */
    public void deleteItems(MediaObject itemGroup, String[] itemIds, boolean delete, DeleteItemsListener listener) {
        if (delete) {
            requestDeleteItems(itemGroup, itemIds, listener);
        } else {
            requestRemoveItems(itemGroup, itemIds, listener);
        }
    } // deleteItems()

    public void transferItems(DispatchHandler targetHandler, MediaObject source, MediaObject destination,
            String[] itemIds, int mode, TransferItemsListener listener) {
        String taskKey = PhotoItemsTask.buildTaskKey(source, destination, itemIds, mode);
        PhotoItemsTask<ArrayList<TransferItemsListener>> task;
        TwoLockQueue<NetworkTask> queue;
        if (targetHandler == handler) {
            task = (PhotoItemsTask)findRequest(primaryQueue, primaryWorkers, taskKey);
            queue = primaryQueue;
        } else {
            task = (PhotoItemsTask)findRequest(quinaryQueue, quinaryWorkers, taskKey);
            queue = quinaryQueue;
        }

        if (isRequestEmpty(task)) {
            ArrayList<TransferItemsListener> list = new ArrayList<TransferItemsListener>(1);
            list.add(listener);
            // The task receives both the handler and the tertiary queue, the one the image
            // requests use; handleMessage routes 28 to the End and 27 to the progress notifier.
            queue.put(new PhotoItemsTask<ArrayList<TransferItemsListener>>
                    (targetHandler, 28, 27, list, context, tertiaryQueue, source, destination, itemIds, mode));
        } else {
            task.getPayload().add(listener);
        }
    } // transferItems()

    public void getHomeSlideShowAlbumId(String target, HomeSlideShowAlbumIdListener listener) {
        // Keyed on target alone; ends as code 53.
        String taskKey = FolderItemListTask.buildKey(target);
        FolderItemListTask<ArrayList<HomeSlideShowAlbumIdListener>> task =
                (FolderItemListTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<HomeSlideShowAlbumIdListener> list = new ArrayList<HomeSlideShowAlbumIdListener>(1);
            list.add(listener);
            primaryQueue.put(new FolderItemListTask<ArrayList<HomeSlideShowAlbumIdListener>>
                    (handler, 53, list, context, target));
        } else {
            task.getPayload().add(listener);
        } // if
    } // getHomeSlideShowAlbumId()

    public void getNonEmptyAlbumIndices(String target, NonEmptyAlbumIndicesListener listener) {
        // Keyed on target alone; ends as code 52.
        String taskKey = FlaggedIndexLoaderTask.buildKey(target);
        FlaggedIndexLoaderTask<ArrayList<NonEmptyAlbumIndicesListener>> task =
                (FlaggedIndexLoaderTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<NonEmptyAlbumIndicesListener> list = new ArrayList<NonEmptyAlbumIndicesListener>(1);
            list.add(listener);
            primaryQueue.put(new FlaggedIndexLoaderTask<ArrayList<NonEmptyAlbumIndicesListener>>
                    (handler, 52, list, context, target));
        } else {
            task.getPayload().add(listener);
        }
    } // getNonEmptyAlbumIndices()

    /**
     * Remote groups go to BitmapDownloadTask (code 200) and local groups to ThumbnailTask (code
     * 257), both on the tertiary pool. A group that is neither gets no callback.
     */
    public void getItemGroupImage(MediaObject itemGroup, int index, ItemGroupImageListener listener) {
        // the 65536 bit marks what the service keeps, the 131072 bit what the phone keeps
        if (itemGroup.hasServiceFlag()) {
            requestGroupImage(itemGroup, index, listener);
        } else if (itemGroup.hasDeviceFlag()) {
            requestLocalGroupImage(itemGroup, index, listener);
        }
    } // getItemGroupImage()

    public void getItemGroupInfo(MediaObject mediaObject, MediaObject itemGroup, ItemGroupInfoListener listener) {
        // Switches on the whole flags value. Example: 65562 goes to requestAlbumInfo and code 12,
        // 65564 to requestGroupContentsInfo and code 54; unlisted values send nothing and the
        // listener is never called.
        switch (itemGroup.getFlags()) {
            case 65539:
                requestRootGroupInfo(mediaObject, itemGroup, listener);
                break;
            case 65548:
            case 65562:
                requestAlbumInfo(mediaObject, itemGroup, listener);
                break;
            case 65564:
                requestGroupContentsInfo(mediaObject, itemGroup, listener);
                break;
            case 65549:
            case 65550:
            case 65551:
            case 65552:
            case 65553:
            case 65554:
            case 65555:
            case 65558:
            case 65559:
            case 65560:
                requestFolderInfo(mediaObject, itemGroup, listener);
                break;
            case 65557:
                requestFilteredGroupInfo(mediaObject, itemGroup, listener);
                break;
            case 131073:
                requestLocalFolderInfo(mediaObject, itemGroup, listener);
                break;
            case 131074:
                requestLocalAlbumInfo(mediaObject, itemGroup, listener);
                break;
            default:
                break;
        }
    } // getItemGroupInfo()

    public void getItemGroupList(MediaObject itemGroup, ItemGroupListListener listener) {
        // Also on the whole flags value. Fifteen values share requestSubGroupList, while 131072,
        // 65536, 65537, 65538, 65547 and 65561 each have their own task class; unlisted values get
        // no callback.
        switch (itemGroup.getFlags()) {
            case 131072:
                requestLocalGroupList(itemGroup, listener);
                break;
            case 65536:
                requestRootGroupList(itemGroup, listener);
                break;
            case 65537:
                requestFolderList(itemGroup, listener);
                break;
            case 65538:
                requestAlbumList(itemGroup, listener);
                break;
            case 65547:
                requestChildGroupList(itemGroup, listener);
                break;
            case 65561:
                requestLinkedGroupList(itemGroup, listener);
                break;
            case 65539:
            case 65548:
            case 65549:
            case 65550:
            case 65551:
            case 65552:
            case 65553:
            case 65554:
            case 65555:
            case 65557:
            case 65558:
            case 65559:
            case 65560:
            case 65562:
            case 65564:
                requestSubGroupList(itemGroup, listener);
                break;
            default:
                break;
        }
    } // getItemGroupList()

    /**
     * Remote items go to ItemBitmapDownloadTask (code 201) and local items to
     * LocalItemThumbnailTask (code 258), both on the tertiary pool. An item that is neither is never
     * called back.
     */
    public void getItemImage(MediaItem item, int type, ItemImageListener listener) {
        // the 65536 bit marks what the service keeps, the 131072 bit what the phone keeps
        if (item.hasServiceFlag()) {
            requestItemBitmap(item, type, listener);
        } else if (item.hasDeviceFlag()) {
            requestThumbnail(item, type, listener);
        }
    } // getItemImage()

    public void getItems(MediaObject itemGroup, int offset, int limit, ItemsListener listener) {
        // Example: flag 65548 with isVisible true goes to requestGroupContentsItems and returns as
        // code 32; with isVisible false it goes to requestAlbumItems and code 30. Values in no
        // case get no callback.
        switch (itemGroup.getFlags()) {
            case 65539:
                if (itemGroup.isVisible())
                    requestGroupContentsItems(itemGroup, offset, limit, listener);
                else
                    requestRootItems(itemGroup, offset, limit, listener);
                break;
            case 65548:
            case 65562:
                if (itemGroup.isVisible())
                    requestGroupContentsItems(itemGroup, offset, limit, listener);
                else
                    requestAlbumItems(itemGroup, offset, limit, listener);
                break;
            case 65557:
                if (itemGroup.isVisible())
                    requestGroupContentsItems(itemGroup, offset, limit, listener);
                else
                    requestFilteredItems(itemGroup, offset, limit, listener);
                break;
            case 65549:
            case 65550:
            case 65551:
            case 65552:
            case 65553:
            case 65554:
            case 65555:
            case 65558:
            case 65559:
            case 65560:
            case 65564:
                requestGroupContentsItems(itemGroup, offset, limit, listener);
                break;
            case 131073:
                requestLocalFolderItems(itemGroup, offset, limit, listener);
                break;
            case 131074:
                requestLocalAlbumItems(itemGroup, offset, limit, listener);
                break;
            default:
                break;
        }
    } // getItems()

    public void renameItemGroup(MediaObject itemGroup, String name, RenameItemGroupListener listener) {
        // Same equality test as deleteItemGroup: 65547 goes to the folder rename, 65548 to the
        // album rename, anything else does nothing.
        if (itemGroup.getFlags() == 65547) {
            requestRenameFolder(itemGroup, name, listener);
        } else if (itemGroup.getFlags() == 65548) {
            requestRenameAlbum(itemGroup, name, listener);
        }
    } // renameItemGroup()

    public void setItemInfo(MediaObject itemGroup, MediaItem item, String text, boolean flag, int value, SetItemInfoListener listener) {
        // Passes straight through; the key and dedup rules are those of requestSetItemInfo.
        requestSetItemInfo(itemGroup, item, text, flag, value, listener);
    } // setItemInfo()

    public void setItemTags(MediaObject itemGroup, MediaItem item, String tags, SetItemTagsListener listener) {
        // Passes straight through to requestSetItemTags.
        requestSetItemTags(itemGroup, item, tags, listener);
    } // setItemTags()

    public void shareAlbum(ShareSettings shareSettings, ShareAlbumListener listener) {
        // Key from the share settings through ShareUpdateTask.getTaskKey; ends as code 23.
        String taskKey = ShareUpdateTask.getTaskKey(shareSettings);
        ShareUpdateTask<ArrayList<ShareAlbumListener>> task =
                (ShareUpdateTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        // Null check only: a found ShareUpdateTask is joined even with an empty listener list.
        if (task == null) {
            ArrayList<ShareAlbumListener> list = new ArrayList<ShareAlbumListener>(1);
            list.add(listener);
            primaryQueue.put(new ShareUpdateTask<ArrayList<ShareAlbumListener>>
                    (handler, 23, list, context, shareSettings));
        } else {
            task.getPayload().add(listener);
        }
    } // shareAlbum()

    public void shareItem(ShareSettings shareSettings, ShareItemListener listener) {
        // Key from the share settings; unlike shareAlbum it uses isRequestEmpty, so an emptied
        // task is replaced. Ends as code 48.
        String taskKey = ShareUrlTask.buildTaskKey(shareSettings);
        ShareUrlTask<ArrayList<ShareItemListener>> task =
                (ShareUrlTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ShareItemListener> list = new ArrayList<ShareItemListener>(1);
            list.add(listener);
            primaryQueue.put(new ShareUrlTask<ArrayList<ShareItemListener>>
                    (handler, 48, list, context, shareSettings));
        } else {
            task.getPayload().add(listener);
        }
    } // shareItem()

    public void unShareAlbum(MediaObject itemGroup, UnShareAlbumListener listener) {
        // Keyed on the group alone; ends as code 114.
        String taskKey = AlbumShareUpdateTask.taskKey(itemGroup);
        AlbumShareUpdateTask<ArrayList<UnShareAlbumListener>> task =
                (AlbumShareUpdateTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        // Null check only: a found AlbumShareUpdateTask is joined even with an empty listener list.
        if (task == null) {
            ArrayList<UnShareAlbumListener> list = new ArrayList<UnShareAlbumListener>(1);
            list.add(listener);
            primaryQueue.put(new AlbumShareUpdateTask<ArrayList<UnShareAlbumListener>>
                    (handler, 114, list, context, itemGroup));
        } else {
            task.getPayload().add(listener);
        }
    } // unShareAlbum()

    public void getMaintenanceInfo(MaintenanceInfoListener listener) {
        // Key takes no arguments, so every pending caller shares one status check; ends as code 0.
        String taskKey = ServiceStatusTask.getTaskName();
        ServiceStatusTask<ArrayList<MaintenanceInfoListener>> task =
                (ServiceStatusTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<MaintenanceInfoListener> list = new ArrayList<MaintenanceInfoListener>(1);
            list.add(listener);
            primaryQueue.put(new ServiceStatusTask<ArrayList<MaintenanceInfoListener>>
                    (handler, 0, list, context));
        } else {
            task.getPayload().add(listener);
        }
    } // getMaintenanceInfo()

    public void updateItemText(MediaItem item, String text, UpdateItemTextListener listener) {
        // Keyed on item and text, so two different texts for one item run as separate tasks; ends
        // as code 46.
        String taskKey = ItemCommentUpdateTask.taskKey(item, text);
        ItemCommentUpdateTask<ArrayList<UpdateItemTextListener>> task =
                (ItemCommentUpdateTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<UpdateItemTextListener> list = new ArrayList<UpdateItemTextListener>(1);
            list.add(listener);
            primaryQueue.put(new ItemCommentUpdateTask<ArrayList<UpdateItemTextListener>>
                    (handler, 46, list, context, item, text));
        } else {
            task.getPayload().add(listener);
        }
    } // updateItemText()

    public void updateItemSort(MediaObject itemGroup, String sortKey, String sortOrder, UpdateItemSortListener listener) {
        // the 65536 bit marks what the service keeps, the 131072 bit what the phone keeps
        if (itemGroup.hasServiceFlag()) {
            // Within the service branch, ten flag values get the folder sort (code 25) and every
            // other value the item sort (code 24).
            switch (itemGroup.getFlags()) {
                case 65549:
                case 65550:
                case 65551:
                case 65552:
                case 65553:
                case 65554:
                case 65555:
                case 65558:
                case 65559:
                case 65560:
                    requestUpdateFolderSort(itemGroup, sortKey, sortOrder, listener);
                    break;
                default:
                    requestUpdateItemSort(itemGroup, sortKey, sortOrder, listener);
                    break;
            }
        } else if (itemGroup.hasDeviceFlag()) {
            requestLocalSort(itemGroup, sortKey, sortOrder, listener);
        }
    } // updateItemSort()

    /**
     * Same handler routing as transferItems. cancelUploadItems needs identical arguments to find
     * this task.
     */
    public void uploadItems(DispatchHandler targetHandler, MediaObject itemGroup, String[] itemIds,
            boolean[] flags, UploadItemsListener listener) {
        String taskKey = BatchUploadTask.buildKey(itemGroup, itemIds, flags);
        BatchUploadTask<ArrayList<UploadItemsListener>> task;
        TwoLockQueue<NetworkTask> queue;
        if (targetHandler == handler) {
            task = (BatchUploadTask)findRequest(primaryQueue, primaryWorkers, taskKey);
            queue = primaryQueue;
        } else {
            task = (BatchUploadTask)findRequest(quinaryQueue, quinaryWorkers, taskKey);
            queue = quinaryQueue;
        }

        if (isRequestEmpty(task)) {
            ArrayList<UploadItemsListener> list = new ArrayList<UploadItemsListener>(1);
            list.add(listener);
            // As in transferItems, the task gets the handler and the tertiary queue; handleMessage
            // routes 35 to the End and 34 to the progress notifier.
            queue.put(new BatchUploadTask<ArrayList<UploadItemsListener>>
                    (targetHandler, 35, 34, list, context, tertiaryQueue, itemGroup, itemIds, flags));
        } else {
            task.getPayload().add(listener);
        }
    } // uploadItems()

    public void addItemGroupWithHandler(DispatchHandler targetHandler, MediaObject parent, String name, boolean flag,
            AddItemGroupListener listener) {
        // Exact equality again: 65543 creates a folder, 65544 an album; other values send nothing.
        // flag matters only on the album path.
        if (parent.getFlags() == 65543) {
            requestAddFolder(targetHandler, parent, name, listener);
        } else if (parent.getFlags() == 65544) {
            requestAddAlbum(targetHandler, parent, name, flag, listener);
        }
    } // addItemGroupWithHandler()

    public void getShareAlbumInfo(MediaObject itemGroup, boolean flag, ShareAlbumInfoListener listener) {
        // flag is given to the task but is not in ShareInfoTask.cacheKey, so a call with the other
        // flag value joins a pending task and gets its result. Ends as code 106.
        String taskKey = ShareInfoTask.cacheKey(itemGroup);
        ShareInfoTask<ArrayList<ShareAlbumInfoListener>> task =
                (ShareInfoTask)findRequest(primaryQueue, primaryWorkers, taskKey);

        if (isRequestEmpty(task)) {
            ArrayList<ShareAlbumInfoListener> list = new ArrayList<ShareAlbumInfoListener>(1);
            list.add(listener);
            primaryQueue.put(new ShareInfoTask<ArrayList<ShareAlbumInfoListener>>
                    (handler, 106, list, context, itemGroup, flag));
        } else {
            task.getPayload().add(listener);
        }
    } // getShareAlbumInfo()

    public void addItemGroup(MediaObject parent, String name, boolean flag, AddItemGroupListener listener) {
        // Passes this dispatcher's own handler, so the request always uses the primary pool.
        addItemGroupWithHandler(handler, parent, name, flag, listener);
    } // addItemGroup()

    /**
     * Queue filter that drops the given listener from queued requests and
     * reports requests left without any listener.
     */
    private class ListenerRemover implements TwoLockQueue.ItemFilter<NetworkTask> {
        /**
         * Set by removeListener before each pool is filtered and reset to null after;
         * ArrayList.remove matches it by equals.
         */
        private Listener listener;

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * Removes every occurrence of the listener from a ProgressTask payload and returns
         * true when the list is then empty, which makes removeIf drop the task. A list that was
         * already empty also returns true. Tasks of any other kind are always kept.
         */
        @Override
        public boolean accept(NetworkTask task) {
            // Tasks that are not ProgressTasks pass through untouched and are always kept.
            boolean isProgressTask = task instanceof ProgressTask;
            boolean emptied = false;
            if (isProgressTask) {
                ArrayList list = (ArrayList) ((ProgressTask) task).getPayload();
                while (list.remove(listener));
                if (list.size() == 0) {
                    emptied = true;
                }
            }
            return emptied;
        }
    } // ListenerRemover

    /**
     * Maps message.what codes to the dispatcher's private notify methods; being nested in
     * RequestDispatcher lets it call them, and the dispatcher field says which instance receives
     * the results.
     */
    public static class DispatchHandler extends Handler {
        private final RequestDispatcher dispatcher;

        /**
         * Delivers results on the given Looper. Passing such a handler to transferItems,
         * uploadItems or addItemGroupWithHandler sends the request to the quinary pool.
         */
        public DispatchHandler(Looper looper, RequestDispatcher dispatcher) {
            super(looper);
            this.dispatcher = dispatcher;
        }

        /**
         * Handler's no-argument constructor binds to the constructing thread's Looper; the
         * dispatcher's own constructor uses this form for its default handler.
         */
        public DispatchHandler(RequestDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void handleMessage(Message message) {
            // Each case casts message.obj to the task class its request used with that code, so a
            // code reused with another class throws ClassCastException. Unlisted codes fall to
            // default and are dropped. Cases 3, 7, 9, 115 and 250 also forward arg1 and arg2; the
            // progress cases 27 and 34 read their values from the task.
            switch (message.what) {
                case 0:
                    dispatcher.notifyMaintenanceInfoEnd((ServiceStatusTask) message.obj);
                    break;
                case 1:
                    dispatcher.notifyLoginEnd((LoginTask) message.obj);
                    break;
                case 2:
                    dispatcher.notifyUserInfoEnd((UserInfoTask) message.obj);
                    break;
                case 3:
                    dispatcher.notifyRootGroupListNotified((LibraryListTask) message.obj, message.arg1, message.arg2);
                    break;
                case 4:
                    dispatcher.notifyRootGroupListEnd((LibraryListTask) message.obj);
                    break;
                case 5:
                    dispatcher.notifyAlbumListEnd((GetAllAlbumsTask) message.obj);
                    break;
                case 6:
                    dispatcher.notifyFolderListEnd((GetAllFoldersTask) message.obj);
                    break;
                case 7:
                    dispatcher.notifySubGroupListNotified((GroupListRequest) message.obj, message.arg1, message.arg2);
                    break;
                case 8:
                    dispatcher.notifySubGroupListEnd((GroupListRequest) message.obj);
                    break;
                case 9:
                    dispatcher.notifyChildGroupListNotified((AlbumListRequest) message.obj, message.arg1, message.arg2);
                    break;
                case 10:
                    dispatcher.notifyChildGroupListEnd((AlbumListRequest) message.obj);
                    break;
                case 11:
                    dispatcher.notifyRootGroupInfoEnd((ArchiveInfoTask) message.obj);
                    break;
                case 12:
                    dispatcher.notifyAlbumInfoEnd((AlbumsInfoTask) message.obj);
                    break;
                case 13:
                    dispatcher.notifyFilteredGroupInfoEnd((GetRootItemsTask) message.obj);
                    break;
                case 14:
                    dispatcher.notifyFolderInfoEnd((GroupListItemsTask) message.obj);
                    break;
                case 15:
                    dispatcher.notifyAddFolderEnd((AddFolderTask) message.obj);
                    break;
                case 16:
                    dispatcher.notifyAddAlbumEnd((AddAlbumRequest) message.obj);
                    break;
                case 17:
                    dispatcher.notifyRenameFolderEnd((RenameFolderRequest) message.obj);
                    break;
                case 18:
                    dispatcher.notifyRenameAlbumEnd((RenameAlbumTask) message.obj);
                    break;
                case 19:
                    dispatcher.notifyDeleteFolderEnd((DeleteFolderTask) message.obj);
                    break;
                case 20:
                    dispatcher.notifyDeleteAlbumEnd((AlbumDeleteTask) message.obj);
                    break;
                case 21:
                    dispatcher.notifyMoveAlbumEnd((MoveAlbumTask) message.obj);
                    break;
                case 23:
                    dispatcher.notifyShareAlbumEnd((ShareUpdateTask) message.obj);
                    break;
                case 24:
                    dispatcher.notifyUpdateItemSortEnd((UpdateDefaultSortTask) message.obj);
                    break;
                case 25:
                    dispatcher.notifyUpdateFolderSortEnd((ApplyGroupingTask) message.obj);
                    break;
                case 26:
                    dispatcher.notifyChangeItemOrderEnd((ChangeItemOrderTask) message.obj);
                    break;
                case 27:
                    dispatcher.notifyTransferItemsProgress((PhotoItemsTask) message.obj);
                    break;
                case 28:
                    dispatcher.notifyTransferItemsEnd((PhotoItemsTask) message.obj);
                    break;
                case 29:
                    dispatcher.notifyRootItemsEnd((GetAllItemsTask) message.obj);
                    break;
                case 30:
                    dispatcher.notifyAlbumItemsEnd((AlbumPageTask) message.obj);
                    break;
                case 31:
                    dispatcher.notifyFilteredItemsEnd((GetRootItemsTask) message.obj);
                    break;
                case 32:
                    dispatcher.notifyGroupContentsItemsEnd((GroupListItemsTask) message.obj);
                    break;
                case 33:
                    dispatcher.notifyCheckUploadInfoEnd((CheckUploadInfoTask) message.obj);
                    break;
                case 34:
                    dispatcher.notifyUploadItemsProgress((BatchUploadTask) message.obj);
                    break;
                case 35:
                    dispatcher.notifyUploadItemsEnd((BatchUploadTask) message.obj);
                    break;
                case 36:
                    dispatcher.notifyAddItemsToAlbumEnd((AddItemsToAlbumTask) message.obj);
                    break;
                case 37:
                    dispatcher.notifyItemGroupTransferEnd((MoveItemsRequest) message.obj);
                    break;
                case 38:
                    dispatcher.notifyDeleteItemsEnd((DeleteItemsTask) message.obj);
                    break;
                case 39:
                    dispatcher.notifyRemoveItemsEnd((RemoveItemsRequest) message.obj);
                    break;
                case 40:
                    dispatcher.notifyClearItemGroupEnd((AlbumItemsRequest) message.obj);
                    break;
                case 41:
                    dispatcher.notifyResetItemGroupEnd((DeviceSyncTask) message.obj);
                    break;
                case 42:
                    dispatcher.notifySetItemAttributeEnd((SaveRotationTask) message.obj);
                    break;
                case 43:
                    dispatcher.notifySetItemInfoEnd((ModifyPropsTask) message.obj);
                    break;
                case 44:
                    dispatcher.notifyAddTagsEnd((AddTagsTask) message.obj);
                    break;
                case 45:
                    dispatcher.notifySetItemTagsEnd((ReplaceTagsTask) message.obj);
                    break;
                case 46:
                    dispatcher.notifyUpdateItemTextEnd((ItemCommentUpdateTask) message.obj);
                    break;
                case 47:
                    dispatcher.notifyItemRefreshEnd((ItemCommentFetchTask) message.obj);
                    break;
                case 48:
                    dispatcher.notifyShareItemEnd((ShareUrlTask) message.obj);
                    break;
                case 50:
                    dispatcher.notifyItemPositionEnd((ItemIndexTask) message.obj);
                    break;
                case 51:
                    dispatcher.notifyItemGroupCheckEnd((AlbumCheckTask) message.obj);
                    break;
                case 52:
                    dispatcher.notifyNonEmptyAlbumIndicesEnd((FlaggedIndexLoaderTask) message.obj);
                    break;
                case 53:
                    dispatcher.notifyHomeSlideShowAlbumIdEnd((FolderItemListTask) message.obj);
                    break;
                case 54:
                    dispatcher.notifyGroupContentsInfoEnd((GroupListItemsTask) message.obj);
                    break;
                case 106:
                    dispatcher.notifyShareAlbumInfoEnd((ShareInfoTask) message.obj);
                    break;
                case 114:
                    dispatcher.notifyUnShareAlbumEnd((AlbumShareUpdateTask) message.obj);
                    break;
                case 115:
                    dispatcher.notifyLinkedGroupListNotified((AllAlbumsTask) message.obj, message.arg1, message.arg2);
                    break;
                case 116:
                    dispatcher.notifyLinkedGroupListEnd((AllAlbumsTask) message.obj);
                    break;
                case 200:
                    dispatcher.notifyGroupImageEnd((BitmapDownloadTask) message.obj);
                    break;
                case 201:
                    dispatcher.notifyItemBitmapEnd((ItemBitmapDownloadTask) message.obj);
                    break;
                case 202:
                    dispatcher.notifyItemSaveEnd((AlbumStatusPoller) message.obj);
                    break;
                case 230:
                    dispatcher.notifyItemShareUrlEnd((TweetUrlTask) message.obj);
                    break;
                case 231:
                    dispatcher.notifyShortUrlEnd((ShareKeyTask) message.obj);
                    break;
                case 240:
                    dispatcher.notifyUaMemberInfoEnd((net.ellazo.UserInfoTask) message.obj);
                    break;
                case 250:
                    dispatcher.notifyLocalGroupListNotified((AlbumScanTask) message.obj, message.arg1, message.arg2);
                    break;
                case 251:
                    dispatcher.notifyLocalGroupListEnd((AlbumScanTask) message.obj);
                    break;
                case 252:
                    dispatcher.notifyLocalFolderInfoEnd((MediaCountTask) message.obj);
                    break;
                case 253:
                    dispatcher.notifyLocalAlbumInfoEnd((EntryRefreshTask) message.obj);
                    break;
                case 254:
                    dispatcher.notifyLocalSortEnd((AlbumSortTask) message.obj);
                    break;
                case 255:
                    dispatcher.notifyLocalFolderItemsEnd((PagedMediaTask) message.obj);
                    break;
                case 256:
                    dispatcher.notifyLocalAlbumItemsEnd((FolderMediaTask) message.obj);
                    break;
                case 257:
                    dispatcher.notifyLocalGroupImageEnd((ThumbnailTask) message.obj);
                    break;
                case 258:
                    dispatcher.notifyItemImageEnd((LocalItemThumbnailTask) message.obj);
                    break;
                case 260:
                    dispatcher.notifyCalculateCacheSizeEnd((CacheSizeTask) message.obj);
                    break;
                case 261:
                    dispatcher.notifyDeleteDataEnd((CacheClearTask) message.obj);
                    break;
                default:
                    break;
            }
        } // handleMessage()
    } // DispatchHandler

    /**
     * notifyDeleteDataEnd fills the two flags from isClearCache and isClearPrefs and userInfo from
     * getSession.
     */
    public interface DeleteDataListener extends Listener {
        void onDeleteDataEnd(RequestDispatcher dispatcher, boolean firstFlag, boolean secondFlag, UserInfo userInfo,
                int messageCode);
    }

    /**
     * Called once per live listener when code 260 arrives, with the size read from CacheSizeTask.
     */
    public interface CalculateCacheSizeListener extends Listener {
        void onCalculateCacheSizeEnd(RequestDispatcher dispatcher, int messageCode, long cacheSize);
    }

    /**
     * The memberInfo argument is the task's getAuthToken().
     */
    public interface UaMemberInfoListener extends Listener {
        void onGetUaMemberInfoEnd(RequestDispatcher dispatcher, String memberInfo, int messageCode);
    }

    /**
     * url, isInternal and shortUrl carry getDestination, isShortened and getResultKey.
     */
    public interface ShortUrlListener extends Listener {
        void onGetShortUrlEnd(RequestDispatcher dispatcher, String url, boolean isInternal, int messageCode,
                String shortUrl);
    }

    /**
     * item is the task's getTweet() and shareUrl its getTweetUrl().
     */
    public interface ItemShareUrlListener extends Listener {
        void onGetItemShareUrlEnd(RequestDispatcher dispatcher, MediaItem item, int messageCode, String shareUrl);
    }

    /**
     * Called for code 202 with the task's getAlbum() in the item slot.
     */
    public interface ItemSaveListener extends Listener {
        void onItemSaveEnd(RequestDispatcher dispatcher, MediaItem item, int messageCode);
    }

    /**
     * Shared by codes 201 and 258, so one listener receives both service and device images; image
     * may be null.
     */
    public interface ItemImageListener extends Listener {
        void onGetItemImageEnd(RequestDispatcher dispatcher, MediaItem item, int type, int messageCode,
                BitmapDrawable image);
    }

    /**
     * Shared by codes 200 and 257; index is getPosition() for the first and getIndex() for the
     * second, and image may be null.
     */
    public interface ItemGroupImageListener extends Listener {
        void onGetItemGroupImageEnd(RequestDispatcher dispatcher, MediaObject itemGroup, int index, int messageCode,
                BitmapDrawable image);
    }

    /**
     * albumId carries the task's getResolvedFolder().
     */
    public interface HomeSlideShowAlbumIdListener extends Listener {
        void onGetHomeSlideShowAlbumIdEnd(RequestDispatcher dispatcher, String target, int messageCode, String albumId);
    }

    /**
     * albumIndices is getIndices() and resolvedFolder getResolvedFolder() of the
     * FlaggedIndexLoaderTask.
     */
    public interface NonEmptyAlbumIndicesListener extends Listener {
        void onGetNonEmptyAlbumIndicesEnd(RequestDispatcher dispatcher, String folderName, int messageCode, int[] albumIndices,
                String resolvedFolder);
    }

    /**
     * result carries the task's isAvailable().
     */
    public interface ItemGroupCheckListener extends Listener {
        void onItemGroupCheckEnd(RequestDispatcher dispatcher, MediaObject itemGroup, int messageCode, boolean result);
    }

    /**
     * index, total and page receive getIndex, getFrom and getTo from ItemIndexTask.
     */
    public interface ItemPositionListener extends Listener {
        void onGetItemPositionEnd(RequestDispatcher dispatcher, MediaObject itemGroup, int index, int total,
                int messageCode, int page, MediaItem item);
    }

    /**
     * Despite the parameter type, notifyShareItemEnd passes task.getItem() in the first slot;
     * resultMessage is getErrorCode().
     */
    public interface ShareItemListener extends Listener {
        void onShareItemEnd(RequestDispatcher dispatcher, ShareSettings shareSettings, String resultMessage,
                String shareUrl);
    }

    /**
     * Called for code 47 with the refreshed task's item.
     */
    public interface ItemRefreshListener extends Listener {
        void onItemRefreshEnd(RequestDispatcher dispatcher, MediaItem item, int messageCode);
    }

    /**
     * text is the task's getComment().
     */
    public interface UpdateItemTextListener extends Listener {
        void onUpdateItemTextEnd(RequestDispatcher dispatcher, MediaItem item, String text, int messageCode);
    }

    /**
     * Called for code 45; tags is the string the request was built with, read back through
     * getTags().
     */
    public interface SetItemTagsListener extends Listener {
        void onSetItemTagsEnd(RequestDispatcher dispatcher, MediaObject itemGroup, MediaItem item, String tags,
                int messageCode);
    }

    /**
     * Called for code 44 with the ids and tag read back from AddTagsTask.
     */
    public interface TagsListener extends Listener {
        void onAddTagsEnd(RequestDispatcher dispatcher, String[] itemIds, String tag, int messageCode);
    }

    /**
     * text, flag and value are read back as getCaption, isCaptionFlag and getRating.
     */
    public interface SetItemInfoListener extends Listener {
        void onSetItemInfoEnd(RequestDispatcher dispatcher, MediaObject itemGroup, MediaItem item, String text,
                boolean flag, int value, int messageCode);
    }

    /**
     * value is the task's getRotation().
     */
    public interface SetItemAttributeListener extends Listener {
        void onSetItemAttributeEnd(RequestDispatcher dispatcher, MediaObject itemGroup, MediaItem item, int value,
                int messageCode);
    }

    /**
     * Both notifiers that call this, codes 40 and 41, pass true for flag.
     */
    public interface ItemGroupUpdateListener extends Listener {
        void onItemGroupUpdateEnd(RequestDispatcher dispatcher, MediaObject itemGroup, boolean flag, int messageCode);
    }

    /**
     * Both callers, codes 38 and 39, pass true for flag.
     */
    public interface DeleteItemsListener extends Listener {
        void onDeleteItemsEnd(RequestDispatcher dispatcher, MediaObject itemGroup, String[] itemIds, boolean flag,
                int messageCode);
    }

    /**
     * Called for code 37 with getSourceFolder and getTargetFolder.
     */
    public interface ItemGroupTransferListener extends Listener {
        void onItemGroupTransferEnd(RequestDispatcher dispatcher, MediaObject source, MediaObject destination,
                int messageCode);
    }

    /**
     * Called for code 36 with the values read back from AddItemsToAlbumTask.
     */
    public interface AlbumAddListener extends Listener {
        void onAddItemsToAlbumEnd(RequestDispatcher dispatcher, MediaObject mediaObject, String albumName,
                String[] contentIds, int messageCode);
    }

    /**
     * failedCount receives getSuccessCount(), and resultCodes and resultMessages receive
     * getProgress() and getResults().
     */
    public interface UploadItemsListener extends Listener {
        void onUploadItemsEnd(RequestDispatcher dispatcher, MediaObject itemGroup, String[] itemIds, boolean[] flags,
                int messageCode, int[] resultCodes, String[] resultMessages, int failedCount);

        /**
         * Called for code 34, possibly several times per upload; doneCount is countCompleted().
         */
        void onUploadItemsProgress(RequestDispatcher dispatcher, MediaObject itemGroup, String[] itemIds,
                boolean[] flags, int[] resultCodes, String[] resultMessages, int doneCount);
    }

    public interface CheckUploadInfoListener extends Listener {
        void onCheckUploadInfoEnd(RequestDispatcher dispatcher, MediaObject itemGroup, boolean flag, Long[] uploadIds,
                int messageCode);
    }

    /**
     * Shared by codes 29, 30, 31, 32, 255 and 256; offset and limit come from whichever getters
     * each task class offers.
     */
    public interface ItemsListener extends Listener {
        void onGetItemsEnd(RequestDispatcher dispatcher, MediaObject itemGroup, int offset, int limit, int messageCode);
    }

    public interface TransferItemsListener extends Listener {
        /**
         * Called for code 27, possibly several times; mode is getSortOrder() and doneCount
         * countResults().
         */
        void onTransferItemsProgress(RequestDispatcher dispatcher, MediaObject source, MediaObject destination,
                String[] itemIds, int mode, String[] resultIds, int[] resultCodes, String[] resultMessages,
                int doneCount);

        /**
         * failedCount is getFailures(); the three result arrays are getItemIds, getStatuses and
         * getResults.
         */
        void onTransferItemsEnd(RequestDispatcher dispatcher, MediaObject source, MediaObject destination,
                String[] itemIds, int mode, int messageCode, String[] resultIds, int[] resultCodes,
                String[] resultMessages, int failedCount);
    }

    public interface ChangeItemOrderListener extends Listener {
        /**
         * index and order are read back from ChangeItemOrderTask.
         */
        void onChangeItemOrderEnd(RequestDispatcher dispatcher, MediaObject itemGroup, int index, int order,
                int messageCode);
    }

    public interface UpdateItemSortListener extends Listener {
        /**
         * Shared by codes 24, 25 and 254; the device path supplies getSortColumn() as sortKey.
         */
        void onUpdateItemSortEnd(RequestDispatcher dispatcher, MediaObject itemGroup, String sortKey, String sortOrder,
                int messageCode);
    }

    public interface UnShareAlbumListener extends Listener {
        /**
         * resultMessage is the task's getErrorCode().
         */
        void onUnShareAlbumEnd(RequestDispatcher dispatcher, MediaObject itemGroup, String resultMessage);
    }

    public interface ShareAlbumListener extends Listener {
        /**
         * shareSettings is getShareInfo() and resultMessage getErrorCode().
         */
        void onShareAlbumEnd(RequestDispatcher dispatcher, ShareSettings shareSettings, String resultMessage,
                String shareUrl);
    }

    public interface MoveAlbumListener extends Listener {
        /**
         * album, source and destination receive getTargetAlbum, getFolder and getAlbum.
         */
        void onMoveAlbumEnd(RequestDispatcher dispatcher, MediaObject album, MediaObject source,
                MediaObject destination, int messageCode);
    }

    public interface DeleteItemGroupListener extends Listener {
        /**
         * For code 20 firstFlag is always false; for code 19 both flags come from the task.
         */
        void onDeleteItemGroupEnd(RequestDispatcher dispatcher, MediaObject itemGroup, boolean firstFlag,
                boolean secondFlag, int messageCode);
    }

    public interface RenameItemGroupListener extends Listener {
        /**
         * Shared by codes 17 and 18; name is the folder or album name read back from the task.
         */
        void onRenameItemGroupEnd(RequestDispatcher dispatcher, MediaObject itemGroup, String name, int messageCode);
    }

    public interface AddItemGroupListener extends Listener {
        /**
         * flag is false for code 15 and isCheckFirst() for code 16; groupId is getFolderId() or
         * getAlbumId().
         */
        void onAddItemGroupEnd(RequestDispatcher dispatcher, MediaObject parent, String name, boolean flag,
                int messageCode, String groupId);
    }

    public interface ShareAlbumInfoListener extends Listener {
        /**
         * isShared carries isFallback() and resultMessage getErrorCode().
         */
        void onGetShareAlbumInfoEnd(RequestDispatcher dispatcher, MediaObject itemGroup, boolean isShared,
                String resultMessage);
    }

    public interface ItemGroupInfoListener extends Listener {
        /**
         * Shared by codes 11, 12, 13, 14, 54, 252 and 253, each passing its own pair of parent and
         * group getters.
         */
        void onGetItemGroupInfoEnd(RequestDispatcher dispatcher, MediaObject parent, MediaObject itemGroup,
                int messageCode);
    }

    public interface ItemGroupListListener extends Listener {
        /**
         * The End callback follows a group-list task; the list is cleared right after.
         */
        void onGetItemGroupListEnd(RequestDispatcher dispatcher, MediaObject itemGroup, int messageCode);

        /**
         * Progress callback for codes 3, 7, 9, 115 and 250; arg1 and arg2 come from the Message
         * unchanged.
         */
        void onGetItemGroupListNotified(RequestDispatcher dispatcher, MediaObject itemGroup, int arg1, int arg2);
    }

    public interface UserInfoListener extends Listener {
        /**
         * Called for code 2 with only the message code.
         */
        void onGetUserInfoEnd(RequestDispatcher dispatcher, int messageCode);
    }

    public interface LoginListener extends Listener {
        /**
         * Called for code 1, whether the task came from login or reLogin.
         */
        void onLoginEnd(RequestDispatcher dispatcher, int messageCode);
    }

    public interface MaintenanceInfoListener extends Listener {
        /**
         * Called for code 0 with only the message code.
         */
        void onGetMaintenanceInfoEnd(RequestDispatcher dispatcher, int messageCode);
    }

    /**
     * Marker type accepted by removeListener and isListenerAlive; every callback interface above
     * extends it, so one removeListener call detaches an object from all payload lists whatever it
     * requested.
     */
    public interface Listener {}
}
