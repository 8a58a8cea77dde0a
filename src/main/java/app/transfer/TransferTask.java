/*
 * Each task wraps one stored record and drives it through RequestDispatcher, registering itself as
 * the listener for every request it makes. A start picks a branch by record type: type 0 uploads
 * items, possibly after creating a group or followed by a text update; any other type transfers
 * items between two lists. Every callback merges per-entry results into the record's names,
 * thumbnails and frame indexes, saves the record with DataCache.insertRecord and broadcasts an
 * action code. A result of -2 leaves the flag unchanged and suppresses handler message 7, which
 * the other outcomes post on completion.
 */
package app.transfer;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import api.nis.RequestDispatcher;
import app.broadcast.ConnectivityReceiver;
import api.request.BaseListItem;
import app.model2.MediaItem;
import app.model2.TransferRecord;
import app.model2.MediaObject;
import app.util2.UploadServiceHelper;

import com.velviro.gadget.mypt.datastore.DataCache;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs one stored transfer item and reports progress by broadcast and by handler message. The
 * item's flag records the last finished stage so cancel can pick its call. results runs parallel
 * to the item's entries: 100 done, negative failed, 50 pending rename. startTransfer or startSync
 * must fill results before any callback arrives, because the callbacks write into it.
 */
public class TransferTask implements RequestDispatcher.UploadItemsListener,
        RequestDispatcher.TransferItemsListener, RequestDispatcher.AddItemGroupListener, RequestDispatcher.UpdateItemTextListener {

    private final Service service;
    private final Handler handler;
    /**
     * Loaded from DataCache by id; its timestamp serves as the task id in every broadcast and
     * handler message.
     */
    private TransferRecord item;
    private int mode;

    private final RequestDispatcher.DispatchHandler listener;
    private MediaObject sourceList;
    private MediaObject targetList;
    private String[] itemNames;
    private boolean[] selected;
    private int sortOrder;
    /**
     * Null until a start; startTransfer keeps an existing array across restarts, while startSync
     * always replaces it.
     */
    private int[] results;

    public TransferTask(Service service, Handler handler, long id,
                        int mode, RequestDispatcher.DispatchHandler listener) {
        this.service = service;
        this.handler = handler;
        this.item = DataCache.getRecord(id);
        this.mode = mode;
        this.listener = listener;
    }

    public TransferTask(Service service, Handler handler, TransferRecord item,
                        int mode, RequestDispatcher.DispatchHandler listener) {
        // The record is stored first and the id that insertRecord returns is used to load it back
        // through the other constructor.
        this(service, handler, DataCache.insertRecord(item), mode, listener);
    }

    private void broadcastStatus(int action, long id, boolean needTitle, int[] results) {
        Intent intent = new Intent("com.velviro.gadget.mypt.ACTION_UPLOAD_DOWNLOAD")
                .putExtra("EXTRA_ACTION", action)
                .putExtra("EXTRA_ID", id)
                .putExtra("EXTRA_UPDATE_MESSAGE", needTitle)
                .putExtra("EXTRA_PROGRESSES", results);
        // Limiting the broadcast to the app's package keeps other apps from receiving progress;
        // results may be null, as cancel sends.
        intent.setPackage("com.velviro.gadget.mypt");
        service.sendBroadcast(intent);
    }

    /**
     * Cancels the transfer: flags 0, 3 and 9 cancel the move, and flags 1, 2 and 4 cancel the copy,
     * using the lists and names saved by the last start. The flag advances to 7 or 8 even when
     * offline and nothing is sent. Any other flag only reports action 8 and posts handler message 6.
     */
    public void cancel(long id) {
        if ((item.getFlag() == 0) || (item.getFlag() == 3) || (item.getFlag() == 9)) {
            Arrays.fill(new boolean[item.getThumbnails().length], item.isEnabled());
            if (ConnectivityReceiver.isConnected()) {
                RequestDispatcher.getInstance().cancelUploadItems(listener, targetList, itemNames, selected, this);
            }
            item.setFlag(7);
        } else if ((item.getFlag() == 1) || (item.getFlag() == 2) || (item.getFlag() == 4)) {
            if (ConnectivityReceiver.isConnected()) {
                RequestDispatcher.getInstance().cancelTransferItems(listener, sourceList, targetList, itemNames, sortOrder, this);
            }
            item.setFlag(8);
        } else {
            // Any other flag has no request to cancel, so the record is neither changed nor saved,
            // but listeners are still told of the cancel.
            broadcastStatus(8, item.getTimestamp(), false, null);
            Message message = handler.obtainMessage(6, 0, 0, item.getTimestamp());
            handler.sendMessage(message);
            return;
        }
        // The current time is stored in the size field whenever a record reaches a terminal flag,
        // as the end callbacks also do.
        item.setSize(System.currentTimeMillis());
        DataCache.insertRecord(item);
        UploadServiceHelper.trimCompletedItems();
        broadcastStatus(8, item.getTimestamp(), false, null);
        Message message = handler.obtainMessage(6, 0, 0, item.getTimestamp());
        handler.sendMessage(message);
    }

    public long getTaskId() {
        return this.item.getTimestamp();
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void onTransferItemsProgress(RequestDispatcher rd, MediaObject source, MediaObject destination, String[] itemIds, int quality, String[] resultIds, int[] status, String[] resultPaths, int result) {
        // At flag 2 the first progress call rebuilds the record from the server's ids: the old row
        // is deleted, names become resultIds, frame indexes reset to zero and visibility holds
        // their count. If lengths differ, results then shares the status array; for example, three
        // stored names and five returned ids switch results to the five-element status array.
        if (item.getFlag() == 2) {
            DataCache.deleteRecord(item.getTimestamp());
            item.setNames(resultIds);
            item.setThumbnails(resultPaths);
            item.setFrameIndexes(new int[resultIds.length]);
            item.setVisibility(resultIds.length);
            if (results.length != status.length) {
                results = status;
            }
        }

        String[] names = item.getNames();
        String[] thumbnails = item.getThumbnails();
        int[] index = item.getFrameIndexes();
        for (int i = 0; i < resultIds.length; i++) {
            // Each returned id is matched to its stored position; after a flag 2 rebuild names
            // equals resultIds, so offset equals i.
            int offset = Arrays.asList(names).indexOf(resultIds[i]);
            if (offset >= 0) {
                thumbnails[offset] = resultPaths[i];
                results[offset] = status[i];
                if (status[i] < 0) {
                    // -7 marks a failed entry in the saved record; a later startTransfer reads it
                    // back as result -1.
                    index[offset] = -7;
                }
            }
        }
        item.setThumbnails(thumbnails);
        item.setFrameIndexes(index);
        // Flag 4 makes cancel use the copy cancel call.
        item.setFlag(4);
        DataCache.insertRecord(item);
        broadcastStatus(7, item.getTimestamp(), true, results);
    }

    @Override
    public void onUploadItemsEnd(RequestDispatcher rd, MediaObject itemGroup, String[] itemPaths, boolean[] flags, int result, int[] status, String[] resultNames, int code) {
        // Upload results are matched by stored thumbnail path, unlike onUploadItemsProgress, which
        // matches by tag name on Android Q and later.
        String[] thumbnails = item.getThumbnails();
        String[] names = item.getNames();
        int[] index = item.getFrameIndexes();
        for (int i = 0; i < itemPaths.length; i++) {
            int offset = Arrays.asList(thumbnails).indexOf(itemPaths[i]);
            if (offset >= 0) {
                names[offset] = resultNames[i];
                // Frame index rule: -7 on failure, the overall result when no name came back,
                // otherwise 0.
                index[offset] = (status[i] < 0) ? -7 : (TextUtils.isEmpty(resultNames[i])) ? result : 0;
                // An item that uploaded without error but still needs its description set is held
                // at 50 until onUpdateItemTextEnd settles it.
                if (!TextUtils.isEmpty(item.getDescription()) && (code == 0) && ((result == 0) || (result == -2)) && (status[i] >= 0)) {
                    results[offset] = 50;
                } else {
                    results[offset] = status[i];
                }
            }
        }
        item.setNames(names);
        item.setFrameIndexes(index);

        // Without a description, or with a nonzero code, the upload is the last step: flag 5 ends
        // it, unless result is -2, which leaves the flag as is and broadcasts action 6 without the
        // finishing message.
        if (TextUtils.isEmpty(item.getDescription()) || (code != 0)) {
            if (result != -2) {
                item.setFlag(5);
                item.setSize(System.currentTimeMillis());
            }
            DataCache.insertRecord(item);
            UploadServiceHelper.trimCompletedItems();
            if (result != -2) {
                broadcastStatus(9, item.getTimestamp(), true, results);
                Message message = handler.obtainMessage(7, 0, 0, item.getTimestamp());
                handler.sendMessage(message);
            } else {
                broadcastStatus(6, item.getTimestamp(), true, results);
            }
        } else {
            if (result != -2) {
                // Flag 9 records that the upload finished and only the text update remains, so
                // startTransfer resumes with updateItemText and cancel uses the move cancel call.
                // Example: description set, code 0, result 0 gives flag 9, results of 50 and an
                // updateItemText on the first name; result 3 gives flag 5, action 9 and message 7.
                item.setFlag((result == 0) ? 9 : 5);
                if (result != 0) {
                    item.setSize(System.currentTimeMillis());
                }
            }
            DataCache.insertRecord(item);
            if (result == 0) {
                broadcastStatus(6, item.getTimestamp(), true, results);
                // The text update targets only the first uploaded name, loaded under the record's
                // status.
                MediaItem work = DataCache.loadItem(item.getStatus(), item.getNames()[0]);
                RequestDispatcher.getInstance().updateItemText(work, item.getDescription(), this);
            } else {
                broadcastStatus((result == -2) ? 6 : 9, item.getTimestamp(), true, results);
                if (result != -2) {
                    UploadServiceHelper.trimCompletedItems();
                    Message message = handler.obtainMessage(7, 0, 0, item.getTimestamp());
                    handler.sendMessage(message);
                }
            }
        }
    }

    @Override
    public void onTransferItemsEnd(RequestDispatcher rd, MediaObject source, MediaObject destination, String[] itemIds, int sortOrder, int result, String[] resultIds, int[] status, String[] resultPaths, int code) {
        String[] names = item.getNames();
        String[] thumbnails = item.getThumbnails();
        int[] index = item.getFrameIndexes();

        // When no ids come back, every entry is marked failed with -1 and its frame index takes
        // the overall result.
        if (resultIds != null) {
            for (int i = 0; i < resultIds.length; i++) {
                int offset = Arrays.asList(names).indexOf(resultIds[i]);
                if (offset >= 0) {
                    thumbnails[offset] = resultPaths[i];
                    results[offset] = status[i];
                    index[offset] = (status[i] < 0) ? -7 : (TextUtils.isEmpty(resultPaths[i])) ? result : 0;
                }
            }
        } else {
            for (int i = 0; i < names.length; i++) {
                results[i] = -1;
                index[i] = result;
            }
        }
        item.setThumbnails(thumbnails);
        item.setFrameIndexes(index);

        // Flag 6 and the end time are set only for a result other than -2; that case is reported
        // as action 7, the progress action, with no handler message.
        if (result != -2) {
            item.setFlag(6);
            item.setSize(System.currentTimeMillis());
        }
        DataCache.insertRecord(item);
        UploadServiceHelper.trimCompletedItems();
        if (result != -2) {
            broadcastStatus(10, item.getTimestamp(), true, results);
            Message message = handler.obtainMessage(7, 0, 0, item.getTimestamp());
            handler.sendMessage(message);
        } else {
            broadcastStatus(7, item.getTimestamp(), true, results);
        }
    }

    @Override
    public void onUpdateItemTextEnd(RequestDispatcher rd, MediaItem item, String path, int result) {
        int[] frameIndexes = this.item.getFrameIndexes();
        // Only the first entry is touched because the text update acts on the first name alone.
        frameIndexes[0] = result;
        this.item.setFrameIndexes(frameIndexes);
        if (result != -2) {
            // The entry held at 50 by onUploadItemsEnd becomes 100 on success or -1 on failure.
            results[0] = (result == 0) ? 100 : -1;
            this.item.setFlag(5);
            this.item.setSize(System.currentTimeMillis());
        }
        DataCache.insertRecord(this.item);
        // Trimming runs for every result, but only a result other than -2 posts the finishing
        // message.
        UploadServiceHelper.trimCompletedItems();
        if (result != -2) {
            broadcastStatus(9, this.item.getTimestamp(), true, results);
            Message message = handler.obtainMessage(7, 0, 0, this.item.getTimestamp());
            handler.sendMessage(message);
        }
    }

    @Override
    public void onAddItemGroupEnd(RequestDispatcher rd, MediaObject parent, String name, boolean flag, int result, String groupId) {
        // A failed group creation does nothing further: no save, broadcast or handler message.
        if (result == 0) {
            MediaObject target = DataCache.getNamedList(groupId);
            // Saving the new group's flags and key into status and path lets later starts load
            // this list with DataCache.loadList instead of creating a group again, as long as
            // those flags differ from 65544.
            item.setStatus(target.getFlags());
            item.setPath(target.getKey());
            DataCache.insertRecord(item);

            boolean[] selected = new boolean[item.getThumbnails().length];
            Arrays.fill(selected, item.isEnabled());
            targetList = target;
            // An empty first thumbnail path sends tag names instead of thumbnail paths.
            itemNames = (item.getThumbnails()[0].isEmpty()) ? item.getTagNames() : item.getThumbnails();
            this.selected = selected;
            RequestDispatcher.getInstance().uploadItems(listener, targetList, itemNames, selected, this);
        }
    }

    public int getState() {
        return item.getFlag();
    }

    @Override
    public void onUploadItemsProgress(RequestDispatcher rd, MediaObject itemGroup, String[] itemPaths,
                          boolean[] flags, int[] resultCodes, String[] resultNames, int result) {
        String[] thumbnails = item.getThumbnails();
        String[] names = item.getNames();
        String[] tagnames = item.getTagNames();
        int[] index = item.getFrameIndexes();
        for (int i = 0; i < itemPaths.length; i++) {
            int offset = -1;
            // Below Android Q entries are matched by thumbnail path and from Q on by tag name, the
            // same choice startSync makes for the paths it sends.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                offset = Arrays.asList(thumbnails).indexOf(itemPaths[i]);
            } else {
                offset = Arrays.asList(tagnames).indexOf(itemPaths[i]);
            }
            if (offset >= 0) {
                names[offset] = resultNames[i];
                if (resultCodes[i] < 0) {
                    index[offset] = -7;
                    results[offset] = resultCodes[i];
                } else {
                    // With a description pending, successful entries stay at 0 here so the item
                    // does not look finished before its text is set.
                    results[offset] = (TextUtils.isEmpty(item.getDescription())) ? resultCodes[i] : 0;
                }
            }
        }
        item.setNames(names);
        item.setFrameIndexes(index);

        // Flag 3 makes cancel use the move cancel call.
        item.setFlag(3);
        DataCache.insertRecord(item);
        broadcastStatus(6, item.getTimestamp(), true, results);
    }

    public void startTransfer(int needTitle) {
        if (item.getType() == 0) {
            // Results are rebuilt from the saved record only on the first start; a restart keeps
            // the live array. At flag 9 every entry is 50; otherwise named entries are 100 and
            // entries with frame index -7 are -1. Example: names {"a", "", ""} and indexes {0, -7,
            // 0} give {100, -1, 0}.
            if (results == null) {
                results = new int[item.getThumbnails().length];
                String[] names = item.getNames();
                int[] indexes = item.getFrameIndexes();
                for (int i = 0; i < results.length; i++) {
                    if (item.getFlag() == 9) {
                        results[i] = 50;
                    } else if (!TextUtils.isEmpty(names[i])) {
                        results[i] = 100;
                    } else if (indexes[i] == -7) {
                        results[i] = -1;
                    }
                }
            }
            broadcastStatus(4, item.getTimestamp(), needTitle == 1, results);
            // Offline, only the start broadcast goes out; nothing is requested and the flag stays
            // as it was.
            if (ConnectivityReceiver.isConnected()) {
                if (item.getStatus() == 65544) {
                    MediaObject album = DataCache.getAddAlbumList();
                    RequestDispatcher.getInstance().addItemGroup(album, item.getTitle(), true, this);
                } else if (item.getFlag() == 9) {
                    MediaItem work = DataCache.loadItem(item.getStatus(), item.getNames()[0]);
                    RequestDispatcher.getInstance().updateItemText(work, item.getDescription(), this);
                } else {
                    ArrayList<String> names = new ArrayList<String>();
                    for (int i = 0; i < item.getNames().length; i++) {
                        // Every entry is sent again, already uploaded ones by their server name
                        // and the rest by their local thumbnail path.
                        names.add((TextUtils.isEmpty(item.getNames()[i])) ? item.getThumbnails()[i] : item.getNames()[i]);
                    }
                    boolean[] flags = new boolean[names.size()];
                    Arrays.fill(flags, item.isEnabled());
                    MediaObject target = DataCache.loadList(item.getStatus(), item.getPath());
                    String[] paths = names.toArray(new String[names.size()]);
                    targetList = target;
                    itemNames = paths;
                    this.selected = flags;
                    RequestDispatcher.getInstance().uploadItems(listener, targetList, itemNames, flags, this);
                }
            }
        } else {
            if (results == null) {
                // A nonzero visibility, set from the server's ids at flag 2, sizes results;
                // otherwise the stored names do.
                results = new int[(item.getVisibility() == 0) ? item.getNames().length : item.getVisibility()];
                String[] thumbnails = item.getThumbnails();
                int[] indexes = item.getFrameIndexes();
                for (int i = 0; i < results.length; i++) {
                    if (!TextUtils.isEmpty(thumbnails[i])) {
                        results[i] = 100;
                    } else if (indexes[i] == -7) {
                        results[i] = -1;
                    }
                }
            }
            broadcastStatus(5, item.getTimestamp(), needTitle == 1, results);
            if (ConnectivityReceiver.isConnected()) {
                String[] paths = null;
                // At flag 2 the item names stay null; otherwise only entries still lacking a
                // thumbnail path are sent, so finished ones are skipped.
                if (item.getFlag() != 2) {
                    ArrayList<String> names = new ArrayList<String>();
                    String[] thumbnails = item.getThumbnails();
                    String[] index = item.getNames();
                    for (int i = 0; i < thumbnails.length; i++) {
                        if (TextUtils.isEmpty(thumbnails[i])) {
                            names.add(index[i]);
                        }
                    }
                    paths = names.toArray(new String[0]);
                }

                MediaObject source = null;
                MediaObject target = null;
                // For these two statuses source and target come from separate stored lists, the
                // source keyed by quality and hash and the target by status and path.
                if ((item.getStatus() == 65548) || (item.getStatus() == 65562)) {
                    source = DataCache.loadList(item.getQuality(), item.getHash());
                    target = DataCache.loadList(item.getStatus(), item.getPath());
                } else {
                    // Source and target are the same list here.
                    source = BaseListItem.createForType(65539, "AllItemList");
                    target = source;
                }
                sourceList = source;
                targetList = target;
                itemNames = paths;
                sortOrder = item.getOrder();
                RequestDispatcher.getInstance().transferItems(listener, sourceList, targetList, itemNames, sortOrder, this);
            }
        }
    }

    public void startSync(int needTitle) {
        if (item.getType() == 0) {
            // A sync always starts from zeroed results, ignoring any progress saved in the record.
            results = new int[item.getThumbnails().length];
            broadcastStatus(2, item.getTimestamp(), needTitle == 1, results);
            if (ConnectivityReceiver.isConnected()) {
                if (item.getStatus() == 65544) {
                    MediaObject album = DataCache.getAddAlbumList();
                    RequestDispatcher.getInstance().addItemGroup(album, item.getTitle(), true, this);
                } else {
                    boolean[] selected = new boolean[item.getThumbnails().length];
                    Arrays.fill(selected, item.isEnabled());
                    MediaObject target = DataCache.loadList(item.getStatus(), item.getPath());
                    String[] paths = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) ? item.getThumbnails() : item.getTagNames();
                    targetList = target;
                    itemNames = paths;
                    this.selected = selected;
                    RequestDispatcher.getInstance().uploadItems(listener, targetList, itemNames, selected, this);
                }
            }
        } else {
            results = new int[(item.getVisibility() == 0) ? item.getNames().length : item.getVisibility()];
            broadcastStatus(3, item.getTimestamp(), needTitle == 1, results);
            if (ConnectivityReceiver.isConnected()) {
                MediaObject source = null;
                MediaObject target = null;
                if ((item.getStatus() == 65548) || (item.getStatus() == 65562)) {
                    source = DataCache.loadList(item.getQuality(), item.getHash());
                    target = DataCache.loadList(item.getStatus(), item.getPath());
                } else {
                    // Source and target are the same list here.
                    source = BaseListItem.createForType(65539, "AllItemList");
                    target = source;
                }
                sourceList = source;
                targetList = target;
                // Names are sent only while visibility is 0; once the server has reported its ids,
                // null is passed instead.
                itemNames = (item.getVisibility() == 0) ? item.getNames() : null;
                sortOrder = item.getOrder();
                RequestDispatcher.getInstance().transferItems(listener, sourceList, targetList, itemNames, sortOrder, this);
            }
        }
    }
}
