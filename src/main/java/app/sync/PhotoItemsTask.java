/*
 * Downloads a set of photos, either every item of an album or a given list of item ids, through
 * two ImageDownloadTask workers fed from one shared queue. process() first starts the workers on
 * the executor. It then either refreshes the album info and walks its items in blocks of 1200
 * (loadAlbumInfo, loadItems), or requests one download URL per requested id (loadShareUrls); both
 * branches put DownloadRequest entries on the queue. The workers call back through onStart and
 * onComplete, which update statuses, results and failures under the task's lock while the producer
 * may still be enqueueing. On success enqueueEnd queues one empty request per worker and waits for
 * the queue to drain, and stopTasks always runs before postResult.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import album.model.PhotoItem;
import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model2.MediaItem;
import app.model2.MediaObject;
import app.util2.DatastoreHelper;
import app.util2.TwoLockQueue;
import app.broadcast.ConnectivityReceiver;
import com.velviro.gadget.mypt.datastore.DataCache;

/**
 * 写真URLの取得、保存しながら、写真を取得する非同期タスク。
 * @param <STATUS> ステータス
 */
public class PhotoItemsTask<STATUS> extends ProgressTask<STATUS> implements ImageDownloadTask.Listener{

    /**
     * Source album, read only in onPost and getSource.
     */
    private MediaObject source;
    private MediaObject album;
    /**
     * Shared queue of network tasks on which startTasks puts the two download workers.
     */
    private TwoLockQueue<NetworkTask> executor;
    /**
     * When null the whole album is downloaded; otherwise only these ids.
     */
    private String [] requestIds;
    private int sortOrder;

    /**
     * Positions in this array index statuses and results; storeResult and onStart find a slot by
     * item id here.
     */
    private String [] itemIds;
    /**
     * Per-item state: 0 not started, 50 started, 100 saved, -1 failed.
     */
    private int [] statuses;

    /**
     * File path for each item once its download completes, null until then.
     */
    private String [] results;

    private ImageDownloadTask [] tasks;
    private TwoLockQueue<ImageDownloadTask.DownloadRequest> queue;
    /**
     * Number of items whose download ended with code -7.
     */
    private int failures;
    /**
     * Set by onComplete when a worker fails with a code other than 0 or -7; the load loops check
     * it under the same lock.
     */
    private boolean subtaskFailed;

    public PhotoItemsTask(Handler handler, int action, int target, STATUS status, Context context,
                   TwoLockQueue<NetworkTask> executor, MediaObject source, MediaObject album, String[] requestIds, int sortOrder) {
        super(handler, action, target, status, context);
        this.source = source;
        this.executor = executor;
        this.album = album;
        this.requestIds = requestIds;
        this.sortOrder = sortOrder;
    }

    /**
     * 写真アイテムとURLを取得してダウンロードキューに入れる。
     */
    private void loadItems() {
        // Arrays are sized from the item count loaded by loadAlbumInfo; for example, 850 items
        // gives three arrays of 850 entries.
        this.itemIds = new String[this.album.getWidthValue()];
        this.statuses = new int [album.getWidthValue()];
        results = new String[this.album.getWidthValue()];
        // アイテムリストを繰り返す
        for(int offset=0; offset<this.album.getWidthValue() && !this.isCancelled(); ) {
            // リトライループ
            for (int retry = 0; retry < 3 && !this.isCancelled(); retry++) {
                // The failure check and the reset of resultCode happen under one lock, so a
                // worker's onComplete cannot land between them and be overwritten.
                synchronized (this) {
                    if (this.subtaskFailed) {
                        break;
                    }
                    this.resultCode = 0;
                }
                try {
                    // 転送中？
                    if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                        resultCode = -9;
                        break;
                    }
                    // オフライン？
                    if (!ConnectivityReceiver.isConnected()) {
                        resultCode = -2;
                        break;
                    }
                    // 未ログイン？
                    if (DataCache.getOpenSession().getSessionToken() == null) {
                        throw new ErrorResponseException(107);
                    }

                    // アルバム・ステータスの項目を取得
                    AlbumPageTask.requestItems(this.album, offset, 1200,  this.session, this.inputData, this.outputData);

                    // 取得したアイテムのリストを作成する
                    ArrayList<MediaItem> items = new ArrayList<MediaItem>(1200);
                    for (int i=0; i<1200; i++) {
                        int n = offset + i;
                        // Stops at the album's item count, so the last block may be shorter than
                        // 1200.
                        if (n>=this.album.getWidthValue()) break;
                        MediaItem item = DataCache.loadItemAt(this.album, n, this.inputData);
                        // 取得できない場合は件数をそこまでに切り詰める
                        if (item == null) {
                            // Tags are read before setWidth and set again after it, so the tag
                            // value from before the count change is kept.
                            String [] tags = this.album.getTags();
                            album.setWidth(n);
                            this.album.setTags(tags);
                            break;
                        }
                        this.itemIds[n] = item.getKey();
                        items.add(item);
                    }

                    // ダウンロードURLを取得
                    String [] urls = GetDownloadUrlsTask.fetchDownloadUrls(null, Arrays.copyOfRange(itemIds, offset, offset + items.size()), this.sortOrder, this.session, this.inputData, this.outputData);

                    // アイテムからPhotoItemを作りキューに入れる
                    for (int i=0; i<items.size(); i++) {
                        MediaItem item = items.get(i);
                        PhotoItem photoItem = new PhotoItem(item);
                        // Each request reaches the workers as soon as it is put, so downloads can
                        // start while later blocks are still being fetched.
                        this.queue.put(new ImageDownloadTask.DownloadRequest(this.album.getKey(), photoItem, urls[i]));
                    }

                    // リストループを継続
                    offset += 1200; // ループ処理終了
                    // Only a successful block advances offset; a failed attempt repeats the same
                    // block.
                    break;
                } catch (ErrorResponseException e) {
                    resultCode = e.getErrorCode();
                    onError(e);
                } catch(SocketException e){
                    this.resultCode = -2;
                    onError(e);
                    // A socket error leaves the retry loop at once with -2, without handleError or
                    // a pause, and the check after the loop then ends the whole walk.
                    break;
                } catch (Exception e) {
                    resultCode = -1;
                    onError(e);
                } catch (Error err) {
                    // Errors such as OutOfMemoryError are recorded as -3 and retried like
                    // exceptions.
                    resultCode = -3;
                    onError(err);
                }

                // エラー発生時の処理
                this.handleError();
                // リトライ抑制対象のエラーなら処理を中断
                if (this.resultCode==0) {
                    // 処理継続
                } else if (this.resultCode==-9 || this.resultCode==16 ||
                        this.resultCode==108) {
                    // リトライ抑制対象のエラーは諦める
                    retry=3;
                } else {
                    // 処理を一時停止して再試行
                    if(!this.isCancelled()){
                        NetworkTask.sleepMillis(2000L);
                    }
                }
            }
            // Any nonzero code left after the retries, including one set by a worker failure,
            // stops the walk over later blocks.
            if(this.resultCode!=0){
                break;
            }
        }
    }

    /**
     * 指定IDの写真のURLを取得してダウンロードキューに入れる。
     */
    private void loadShareUrls() {
        // アイテムの数を決めてメモリを確保
        this.itemIds = Arrays.copyOf(this.requestIds, this.requestIds.length);
        // itemIds copies requestIds so callbacks can find each id's slot. With a duplicate id,
        // indexOf returns its first position, so callbacks for either copy update that slot.
        this.statuses = new int [this.requestIds.length];
        results = new String[this.requestIds.length];
        int i = 0;

        // リトライループ
        for (int retry = 0; retry < 3 && !this.isCancelled(); retry++) {
            synchronized (this) {
                if (this.subtaskFailed) {
                    break;
                }
                this.resultCode = 0;
            }
            try {
                // 転送中？
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    resultCode = -9;
                    break;
                }
                // オフライン？
                if (!ConnectivityReceiver.isConnected()) {
                    resultCode = -2;
                    break;
                }
                // 未ログイン？
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    throw new ErrorResponseException(107);
                }
                // One URL request per id. A retry after an exception resumes at the first id
                // not yet queued.
                for (; i < itemIds.length; i++) {
                    String key = itemIds[i];
                    // ダウンロードURLを取得
                    String[] urls = GetDownloadUrlsTask.fetchDownloadUrls(null,
                            new String[]{key}, this.sortOrder, this.session, this.inputData, this.outputData);

                    // アイテムからPhotoItemを作りキューに入れる
                    this.queue.put(new ImageDownloadTask.DownloadRequest(this.album.getKey(), DataCache.getCacheStore().getItem(key), urls[0]));

                }
                // Reached only after every id has been queued.
                break;
            } catch (ErrorResponseException e) {
                resultCode = e.getErrorCode();
                onError(e);
                e.printStackTrace();
            } catch(SocketException|UnknownHostException e){
                this.resultCode = -2;
                onError(e);
                e.printStackTrace();
            } catch (Exception e) {
                resultCode = -1;
                onError(e);
                e.printStackTrace();
            } catch (Error err) {
                resultCode = -3;
                onError(err);
                err.printStackTrace();
            }

            // エラー発生時の処理
            this.handleError();
            // リトライ抑制対象のエラーなら処理を中断
            if (this.resultCode==0) {
                // 処理継続
            } else if (this.resultCode==-9 || this.resultCode==16 ||
                    this.resultCode==108) {
                // リトライ抑制対象のエラーは諦める
                break;
            } else {
                // 処理を一時停止して再試行
                if(!this.isCancelled()){
                    NetworkTask.sleepMillis(2000L);
                }
            }
        }
    }

    /**
     * アルバム情報を取得して内部ストレージに保存する。
     */
    private void loadAlbumInfo() {
        // Uses the same checks and retry pattern as the other loops, but also replaces album with
        // the freshly stored copy.
        for (int retry = 0; retry < 3 && !this.isCancelled(); retry++) {
            this.resultCode = 0;
            try {
                if (DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    resultCode = -9;
                    break;
                }
                if (!ConnectivityReceiver.isConnected()) {
                    resultCode = -2;
                    break;
                }
                // 未ログイン？
                if (DataCache.getOpenSession().getSessionToken() == null) {
                    throw new ErrorResponseException(107);
                }
                // アルバム情報を取得して内部ストレージに保存
                AlbumsInfoTask.requestAlbumsInfo(null, this.album, true, this.session, this.inputData, this.outputData,
                        this.context);
                // If the refresh left no stored entry for the album, 312 is set; process then
                // skips loadItems.
                if (!DataCache.hasStoredValue(album.getFlags(), this.album.getKey())) {
                    this.resultCode = 312;
                } else {
                    // The album field is replaced by the stored list, whose item count loadItems
                    // uses to size its arrays.
                    album = DataCache.loadList(album.getFlags(), this.album.getKey(), inputData);
                    // 件数が多すぎるアルバムは扱わない
                    if (album.getWidthValue()>1000) {
                        notifyMessage();
                        resultCode = -10;
                    }
                }
                // This break ends the loop on every path through the try, so 312 and -10 skip
                // handleError and the retry logic below.
                break;
            } catch (ErrorResponseException e) {
                resultCode = e.getErrorCode();
                onError(e);
                e.printStackTrace();
            } catch(SocketException |UnknownHostException e){
                this.resultCode = -2;
                onError(e);
                e.printStackTrace();
            } catch (Exception e) {
                resultCode = -1;
                onError(e);
                e.printStackTrace();
            } catch (Error err) {
                resultCode = -3;
                onError(err);
                err.printStackTrace();
            }

            // Reached only after an exception; a caught error code of 312 likewise stops without
            // handleError.
            if (resultCode==312) {
                break;
            }

            // エラー発生時の処理
            this.handleError();

            // リトライ抑制対象のエラーなら処理を中断
            if (this.resultCode==0) {
                // 処理継続
            } else if (this.resultCode==-9 || this.resultCode==16 ||
                    this.resultCode==108
                    ) {
                // リトライ抑制対象のエラーは諦める
                break;
            } else {
                // 処理を一時停止して再試行
                if(!this.isCancelled()){
                    NetworkTask.sleepMillis(2000L);
                }
            }
        }
    }

    /**
     * source plays no part and only the first requested id is used. For example, album A, ids [x,
     * y] and sort order 2 give PhotoItemsTask_A_x_2; null or empty ids give an empty middle field.
     */
    public static String buildTaskKey(MediaObject source, MediaObject album, String [] requestIds, int sortOrder){
        return new StringBuilder().append(PhotoItemsTask.class.getSimpleName())
                .append('_').append(album.getKey())
                .append('_').append(requestIds==null || requestIds.length==0 ? "" : requestIds[0])
                .append('_').append(sortOrder)
                .toString();
    }

    /**
     * Called from worker threads. Code 0 marks the slot 100; the only other code onComplete passes
     * here is -7, which marks -1 and counts a failure.
     */
    private void storeResult(ImageDownloadTask.DownloadRequest result, String filePath, int errCode) {
        synchronized(this){
            int index = Arrays.asList(itemIds).indexOf(result.getPhoto().getItemId());
            results[index] = filePath;
            if(errCode==0){
                statuses[index] = 100;
            } else {
                statuses[index] = -1;
                ++failures;
            }
        }
    }

    private void startTasks(){
        queue = new TwoLockQueue<ImageDownloadTask.DownloadRequest>();
        // Both workers, numbered 0 and 1, take from the same queue and report to this task as
        // listener.
        tasks = new ImageDownloadTask[]{
                new ImageDownloadTask(this.context, 0, queue, this),
                new ImageDownloadTask(this.context, 1, queue, this)
        };
        for(ImageDownloadTask task: tasks){
            executor.put(task);
        }
    }

    /**
     * The null checks let this run from cancel() or from process's finally even when startTasks
     * never ran; clearing drops requests no worker has taken yet.
     */
    private void stopTasks(){
        if(queue!=null){
            queue.clear();
        }
        if(tasks!=null){
            for(ImageDownloadTask task: tasks){
                task.cancel();
            }
        }
    }

    private void enqueueEnd() throws InterruptedException{
        // One request with all null fields is queued per worker after the real requests;
        // awaitDrained then blocks the caller until the queue is empty.
        for(int i=0; i<tasks.length; ++i){
            queue.put(new ImageDownloadTask.DownloadRequest(null, null, null));
        }
        queue.awaitDrained();
    }

    /**
     * 写真のID一覧
     */
    public String[] getItemIds() {
        synchronized(this) {
            // Returns a copy under the lock, or null before a load method has allocated the
            // arrays.
            return this.itemIds!=null?Arrays.copyOf(this.itemIds, this.itemIds.length):null;
        }
    }

    /**
     * 取得済みの写真ファイルパスがセットされている数
     */
    public int countResults() {
        // storeResult also writes the path for -7 results, so a failed item is counted here when
        // it came with a non-null path.
        synchronized(this) {
            int n = 0;
            for(String result : results){
                if(result!=null){
                    ++n;
                }
            }
            return n;
        }
    }

    /**
     * 並び順
     */
    public int getSortOrder() {
        return this.sortOrder;
    }

    /**
     * ダウンロード対象のアルバム
     */
    public MediaObject getAlbum() {
        return this.album;
    }

    /**
     * ダウンロード対象の写真のID
     */
    public String[] getRequestIds() {
        return this.requestIds;
    }

    /**
     * ダウンロード結果
     */
    public String[] getResults() {
        return this.results!=null? Arrays.copyOf(this.results, this.results.length):null;
    }

    /**
     * 抽出元のアルバム
     */
    public MediaObject getSource() {
        return this.source;
    }

    /**
     * リクエスト毎の進行状況
     */
    public int[] getStatuses() {
        synchronized(this){
            return this.statuses!=null?Arrays.copyOf(this.statuses, this.statuses.length):null;
        }
    }

    /**
     * 処理に失敗した項目数
     */
    public int getFailures() {
        synchronized(this) {
            return failures;
        }
    }

    @Override
    public void onComplete(ImageDownloadTask task, ImageDownloadTask.DownloadRequest result, String filePath) {
        int cancelReason;
        synchronized(this){
            // Any nonzero resultCode, whether from an earlier worker failure or from a producer
            // error, makes later completions be dropped without storing a result.
            cancelReason = this.resultCode;
        }
        if(cancelReason!=0){
            return;
        }

        int errCode = task.getMessageCode();
        // -7 is recorded as a per-item failure. Any other nonzero code fails the whole task, stops
        // both workers and reaches the producer through subtaskFailed.
        if(errCode!=0 && errCode!=-7){
            synchronized(this){
                this.resultCode = errCode;
                this.subtaskFailed = true;
            }
            stopTasks();
        } else {
            storeResult(result, filePath, errCode);
            notifyMessage();
        }
    }

    @Override
    public void onStart(ImageDownloadTask task, ImageDownloadTask.DownloadRequest result) {
        synchronized(this){
            int index = Arrays.asList(itemIds).indexOf(result.getPhoto().getItemId());
            // A started download shows 50 until onComplete overwrites it with 100 or -1.
            statuses[index] = 50;
        }
        notifyMessage();
    }

    @Override
    public boolean matches(String taskKey){
        return buildTaskKey(source, album, requestIds, sortOrder).equals(taskKey);
    }

    @Override
    public void cancel(){
        // Besides cancelling this task, cancels both workers and empties the queue.
        super.cancel();
        stopTasks();
    }

    @Override
    protected void process() {
        try {
        // ダウンロードタスク発行
        if (!isCancelled()) {
            // The workers and the queue must exist before the load methods run, since those put
            // requests on queue.
            startTasks();
        }
        // アルバム全体の取得 or 指定IDの参照
        if (requestIds ==null) {
            if (!isCancelled()) {
                loadAlbumInfo();
            }
            // 内部ストレージからリスト情報を取得
            if (resultCode == 0 && !this.isCancelled()) {
                loadItems();
            }
        } else {
            if(!isCancelled()) {
                loadShareUrls();
            }
        }

        // ダウンロードタスク終了
        if(resultCode==0 && !isCancelled()){
            // Runs only when every load finished with 0. An interruption while waiting for the
            // drain goes to onError.
            enqueueEnd();
        }
        } catch (Exception|Error e) {
            onError(e);
        } finally {
            // Runs on every path, so the workers are cancelled and the queue cleared before the
            // result is posted.
            stopTasks();
            // 進捗状況をメッセージで通知
            postResult();
        }
    }

    @Override
    protected void onPost() {
        // アルバムが保存されていなければライブラリのリストを更新
        if (!DataCache.hasStoredValue(this.album.getFlags(), this.album.getKey())) {
            DatastoreHelper.replaceAndRefresh(DataCache.getLibraryList(this.outputData), this.outputData);
            if(this.source!=null && source.getFlags()==65547){
                DatastoreHelper.replaceAndRefresh(source, this.outputData);
            }
        }
        // ローカルの全項目を更新
        DatastoreHelper.replaceAndRefresh(DataCache.getLocalAllItems(this.outputData), this.outputData);
        // ローカルのライブラリリストを更新して保存
        MediaObject localLibraryList = DataCache.getLocalLibraryList(this.outputData);
        localLibraryList.refresh();
        DataCache.saveList(localLibraryList, this.outputData);
    }
}
