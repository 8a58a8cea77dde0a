/*
 * Uploads a set of local items to one folder by putting upload requests into a queue that two
 * LocalImageUploader workers share; the workers themselves are put on the caller's task queue.
 * process calls startWorkers, which blocks until the request queue drains, and then posts the
 * result. Workers report back through onUploadStart and onUploadFinished, which update per-item
 * progress and results under the task's own lock, and readers get copies of those arrays. A worker
 * code other than 0 or -7 becomes the task result and cancels both workers. onPost refreshes the
 * local lists only when an item finished unsuccessfully with code 0.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.TwoLockQueue;
import com.velviro.gadget.mypt.datastore.DataCache;

import java.util.Arrays;

/**
 * 複数アイテムを2つのワーカーで並行処理するバックグランドタスクです。
 * アイテムごとの進捗と結果を保持します。
 */
public class BatchUploadTask<U> extends ProgressTask<U> implements LocalImageUploader.UploadListener {

    /**
     * Queue supplied by the caller; this class only puts the two workers on it.
     */
    private TwoLockQueue<NetworkTask> taskQueue;
    /**
     * Requests read by both workers. It stays null until startWorkers runs, which is why
     * cancelWorkers checks it.
     */
    private TwoLockQueue<LocalImageUploader.UploadRequest> pendingQueue;
    private MediaObject folder;
    /**
     * Parallel to flags: item i is uploaded with flags[i], so flags must be at least as long as
     * itemIds.
     */
    private String[] itemIds;
    private boolean[] flags;
    /**
     * Per-item result strings, indexed like itemIds; an entry stays null until that item's finish
     * is recorded.
     */
    private String[] results;
    /**
     * Per-item progress: 0 before start and 50 once a worker starts the item. It becomes 100 when
     * recorded with code 0, or -1 when recorded with code -7.
     */
    private int[] progress;
    private LocalImageUploader[] workers;
    /**
     * Set when an item finishes with code 0 but not successfully; it alone decides whether onPost
     * refreshes the cache.
     */
    private boolean hasFailure;
    private int successCount;

    /**
     * コンストラクタ
     *
     * @param handler
     * @param postTime
     * @param state
     * @param messageId
     * @param context
     * @param taskQueue
     * @param folder
     * @param itemIds
     * @param flags
     */
    public BatchUploadTask(Handler handler, int postTime, int state, U messageId, Context context, TwoLockQueue<NetworkTask> taskQueue,
                             MediaObject folder, String[] itemIds, boolean[] flags) {
        super(handler, postTime, state, messageId, context);
        this.taskQueue = taskQueue;
        this.folder = folder;
        this.itemIds = itemIds;
        this.flags = flags;
        // Both arrays are sized from itemIds, so an item's index in itemIds is also its slot here.
        progress = new int[itemIds.length];
        results = new String[itemIds.length];
    }

    /**
     * ファイルIDからキーを作ります。
     *
     * @param itemIdList
     * @return
     */
    public static String buildKey(MediaObject folder, String[] itemIdList, boolean[] flags) {
        // Only the folder key, the first id and the first flag go into the key, e.g.
        // "BatchUploadTask_" + folder key + "_" + first id + "_1" when flags[0] is true. An empty
        // itemIdList throws ArrayIndexOutOfBoundsException.
        return BatchUploadTask.class.getSimpleName() + '_' + folder.getKey() + '_' + itemIdList[0] + '_' + (flags[0] ? '1' : '0');
    }

    /**
     * キューからの結果を保存します。
     *
     * @param item
     * @param result
     * @param success
     * @param errorCode
     */
    private void recordResult(LocalImageUploader.UploadRequest item, String result, boolean success, int errorCode) {
        // The slot is found by searching itemIds for the request path, so the path must be one of
        // itemIds; with duplicate ids the first match is updated. Only codes 0 and -7 reach here,
        // so progress becomes 100 or -1, and a failure counts toward hasFailure only under code 0.
        synchronized (this) {
            int index = Arrays.asList(itemIds).indexOf(item.getPath());
            results[index] = result;
            progress[index] = (errorCode == 0 ? 100 : -1);
            if (success) {
                successCount++;
            } else if (errorCode == 0) {
                hasFailure = true;
            }
        }
    }

    /**
     * アプロード処理をすべてキャンセルします。
     */
    private void cancelWorkers() {
        // Both null checks are needed because cancel can arrive before startWorkers has created
        // the queue and workers.
        if (pendingQueue != null) {
            pendingQueue.clear();
        }
        if (workers != null) {
            for (LocalImageUploader worker : workers) {
                worker.cancel();
            }
        }
    }

    /**
     * アップロード処理を開始します。
     *
     * @throws InterruptedException
     */
    private void startWorkers() throws InterruptedException {
        // 最大2ファイルのアップロードをします
        pendingQueue = new TwoLockQueue<>();
        // Both workers read the same pendingQueue and report to this task as their listener.
        workers = new LocalImageUploader[]{new LocalImageUploader(context, pendingQueue, folder, this), new LocalImageUploader(context, pendingQueue, folder, this)};
        for (LocalImageUploader worker : workers) {
            // 実行待ちに追加
            taskQueue.put(worker);
        }

        // リクエストを追加
        for (int i = 0; i < itemIds.length; i++) {
            // キューに追加
            pendingQueue.put(new LocalImageUploader.UploadRequest(itemIds[i], flags[i]));
        }
        // After every real request, one request with a null path and a false flag is queued per
        // worker, two in all.
        for (int i = 0; i < workers.length; i++) {
            pendingQueue.put(new LocalImageUploader.UploadRequest(null, false));
        }
        // Blocks the process thread until the queue is drained. An InterruptedException goes to
        // the catch in process, and postResult still runs.
        pendingQueue.awaitDrained();
    }

    /**
     * @return
     */
    public boolean[] getFlags() {
        return flags;
    }

    /**
     * 対象フォルダ
     *
     * @return
     */
    public MediaObject getFolder() {
        return folder;
    }

    /**
     * 转送结果
     * 完成情况可根据非null判断
     *
     * @return
     */
    public String[] getResults() {
        // Returns a copy taken under the lock, so the caller's array does not change as workers
        // finish.
        synchronized (this) {
            // 复制数据
            return Arrays.copyOf(results, results.length);
        }
    }

    /**
     * 多个图片ID
     *
     * @return
     */
    public String[] getItemIds() {
        return itemIds;
    }

    /**
     * 画像单位进度情况
     *
     * @return
     */
    public int[] getProgress() {
        synchronized (this) {
            // 复制数据
            return Arrays.copyOf(progress, progress.length);
        }
    }

    /**
     * 转送成功数
     *
     * @return
     */
    public int getSuccessCount() {
        synchronized (this) {
            return successCount;
        }
    }

    /**
     * 转送完成数
     *
     * @return
     */
    public int countCompleted() {
        // Counts non-null entries only. recordResult can store a null result, and such an item is
        // not counted. Example: results {"a", null, "c"} gives 2.
        int count = 0;
        synchronized (this) {
            for (String r : results) {
                count += (null == r ? 0 : 1);
            }
        }
        return count;
    }

    /**
     * Progress is set to 50 under the lock, but notifyMessage runs after the lock is released.
     */
    @Override
    public void onUploadStart(LocalImageUploader task, LocalImageUploader.UploadRequest item) {
        synchronized (this) {
            int index = Arrays.asList(itemIds).indexOf(item.getPath());
            progress[index] = 50;
        }
        notifyMessage();
    }

    /**
     * The task-wide resultCode is checked first. Once an error has been stored, later finish
     * callbacks are dropped without recording or notifying.
     */
    @Override
    public void onUploadFinished(LocalImageUploader task, LocalImageUploader.UploadRequest item, String result, boolean success) {
        int errorCode = 0;
        synchronized (this) {
            errorCode = resultCode;
        }

        if (0 == errorCode) {
            errorCode = task.getMessageCode();
            // Codes 0 and -7 are recorded and uploading goes on. Any other worker code is stored
            // as the task's resultCode and stops all uploads through cancelWorkers.
            if (0 == errorCode || -7 == errorCode) {
                // 次の処理を続行
                recordResult(item, result, success, errorCode);
                notifyMessage();

            } else {
                // エラー
                synchronized (this) {
                    resultCode = errorCode;
                }
                cancelWorkers();
            }
        }
    }

    @Override
    public boolean matches(String path) {
        // True only when path equals buildKey for this task's folder, ids and flags.
        String key = buildKey(folder, itemIds, flags);
        return key.equals(path);
    }

    @Override
    public void cancel() {
        // super.cancel runs first; then the request queue is emptied and each worker is cancelled.
        super.cancel();
        cancelWorkers();
    }

    /**
     * Any Exception or Error from startWorkers goes to onError, and postResult runs in every case,
     * including when the task was already cancelled.
     */
    @Override
    protected void process() {
        try {
            // When cancelled before starting, no workers are created, but postResult still runs.
            if (!isCancelled()) {
                startWorkers();
            }

        } catch (Exception e) {
            onError(e);
            e.printStackTrace();
        } catch (Error e) {
            onError(e);
            e.printStackTrace();
        }

        postResult();
    }

    @Override
    protected void onPost() {
        // Nothing is refreshed unless hasFailure is set. The folder itself is skipped when its
        // flags equal 65539, and the three item lists fetched from DataCache are refreshed next.
        if (hasFailure) {
            if (folder.getFlags() != 65539) {
                DatastoreHelper.replaceAndRefresh(folder, outputData);
            }
            DatastoreHelper.replaceAndRefresh(DataCache.getAllItemList(outputData), outputData);
            DatastoreHelper.replaceAndRefresh(DataCache.getSnapBridgeList(outputData), outputData);
            DatastoreHelper.replaceAndRefresh(DataCache.getUnalbumedItemList(outputData), outputData);
            MediaObject shotList = DataCache.getShotDateGroupList(outputData);
            // Each date, upload and model group list is deleted before being refreshed.
            DataCache.deleteItem(shotList);
            DatastoreHelper.replaceAndRefresh(shotList, outputData);
            MediaObject mediaList = DataCache.getUploadDateGroupList(outputData);
            DataCache.deleteItem(mediaList);
            DatastoreHelper.replaceAndRefresh(mediaList, outputData);
            MediaObject modelList = DataCache.getModelGroupList(outputData);
            DataCache.deleteItem(modelList);
            DatastoreHelper.replaceAndRefresh(modelList, outputData);
            // The shared album list is refreshed in memory and saved with saveList rather than
            // deleted and replaced.
            MediaObject albumList = DataCache.getSharedAlbumList(outputData);
            albumList.refresh();
            DataCache.saveList(albumList, outputData);
        }
    }
}
