package album;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model3.LocalMediaItem;
import remote.AlbumItemGroup;

/**
 * Store of the device lists and items, the counterpart of PageCacheFile for the lists of the
 * device bit. Each list has two indexes kept in pages of 30 entries (an int and a key each): the
 * secondary one holds its child lists (list type and key), the primary one its items (flags and
 * item key). The device's media store is the lasting copy, so the store lives in memory for the
 * run of the app; fileData is not needed.
 */
public final class AlbumItemStore {
    private static final int PAGE_SIZE = 30;

    private static final Map<String, AlbumItemGroup> lists = new HashMap<>();
    private static final Map<String, LocalMediaItem> items = new HashMap<>();
    /** list id -> page number -> entries of that page. */
    private static final Map<String, Map<Integer, List<Entry>>> primary = new HashMap<>();
    private static final Map<String, Map<Integer, List<Entry>>> secondary = new HashMap<>();

    private static final class Entry {
        final int value;
        final String key;

        Entry(int value, String key) {
            this.value = value;
            this.key = key;
        }
    }

    private AlbumItemStore() {
    }

    private static String listId(int type, String key) {
        return type + "/" + key;
    }

    private static String listId(AlbumItemGroup group) {
        return listId(group.getFlags(), group.getKey());
    }

    private static synchronized Entry entryAt(Map<String, Map<Integer, List<Entry>>> index,
            AlbumItemGroup group, int position) {
        Map<Integer, List<Entry>> pages = index.get(listId(group));
        List<Entry> page = pages != null ? pages.get(position / PAGE_SIZE) : null;
        int slot = position % PAGE_SIZE;
        return page != null && slot < page.size() ? page.get(slot) : null;
    }

    /**
     * Replaces the whole page holding position with the pairs from slot 0 of the arrays, up to the
     * first null key.
     */
    private static synchronized void writePage(Map<String, Map<Integer, List<Entry>>> index,
            AlbumItemGroup group, int position, int[] values, String[] keys) {
        List<Entry> page = new ArrayList<>();
        for (int i = 0; i < keys.length && keys[i] != null; i++) {
            page.add(new Entry(values[i], keys[i]));
        }
        String id = listId(group);
        Map<Integer, List<Entry>> pages = index.get(id);
        if (pages == null) {
            pages = new HashMap<>();
            index.put(id, pages);
        }
        pages.put(position / PAGE_SIZE, page);
    }

    /**
     * The saved list, or a fresh one of that type (not loaded yet); null for a type that is no
     * device list.
     */
    public static synchronized AlbumItemGroup loadList(int type, String name, byte[] fileData) {
        AlbumItemGroup list = lists.get(listId(type, name));
        if (list == null && (list = AlbumItemGroup.createForType(type, name)) != null) {
            // not read from the media store yet
            list.refresh();
        }
        return list;
    }

    public static synchronized void saveList(AlbumItemGroup list, byte[] fileData) {
        lists.put(listId(list), list);
    }

    public static synchronized boolean hasList(int type, String name) {
        return lists.containsKey(listId(type, name));
    }

    /**
     * The child list at index, or null when that entry was never written.
     */
    public static AlbumItemGroup loadChildList(AlbumItemGroup list, int index, byte[] fileData) {
        Entry e = entryAt(secondary, list, index);
        return e != null ? loadList(e.value, e.key, fileData) : null;
    }

    /**
     * Writes the child lists (types and keys) of the page holding index.
     */
    public static void addItems(AlbumItemGroup list, int index, int[] types, String[] names, byte[] fileData) {
        writePage(secondary, list, index, types, names);
    }

    /**
     * Writes the items (flags and keys) of the page holding index.
     */
    public static void replaceItems(AlbumItemGroup list, int index, int[] types, String[] names, byte[] fileData) {
        writePage(primary, list, index, types, names);
    }

    /**
     * The saved item with the same key, or the item passed in when none was saved.
     */
    public static synchronized LocalMediaItem loadItem(LocalMediaItem item, byte[] fileData) {
        LocalMediaItem saved = items.get(item.getKey());
        return saved != null ? saved : item;
    }

    public static synchronized void saveItem(LocalMediaItem item, byte[] fileData) {
        items.put(item.getKey(), item);
    }

    /**
     * The item at index, or null when that entry was never written.
     */
    public static LocalMediaItem loadItemAt(AlbumItemGroup list, int index, byte[] fileData) {
        Entry e = entryAt(primary, list, index);
        return e != null ? loadItem(new LocalMediaItem(e.key), fileData) : null;
    }

    /**
     * Whole pages from the one holding from to the one holding from + count - 1 are searched;
     * the first item whose flags have bit 2 (public) set is returned, else -1.
     */
    public static synchronized int findIndex(AlbumItemGroup list, int from, int count, byte[] fileData) {
        Map<Integer, List<Entry>> pages = primary.get(listId(list));
        if (pages == null) {
            return -1;
        }
        for (int p = from / PAGE_SIZE; p <= (from + count - 1) / PAGE_SIZE; p++) {
            List<Entry> page = pages.get(p);
            if (page == null) {
                continue;
            }
            for (int i = 0; i < page.size(); i++) {
                if ((page.get(i).value & 2) != 0) {
                    return p * PAGE_SIZE + i;
                }
            }
        }
        return -1;
    }

    /**
     * Whether the item page holding index was written.
     */
    public static synchronized boolean hasItem(AlbumItemGroup list, int index, byte[] fileData) {
        Map<Integer, List<Entry>> pages = primary.get(listId(list));
        return pages != null && pages.containsKey(index / PAGE_SIZE);
    }

    /**
     * The key of the item at index.
     */
    public static String readItemText(AlbumItemGroup list, int index, byte[] fileData) {
        Entry e = entryAt(primary, list, index);
        return e != null ? e.key : null;
    }

    /**
     * The key of the child list at index.
     */
    public static String readItemSubText(AlbumItemGroup list, int index, byte[] fileData) {
        Entry e = entryAt(secondary, list, index);
        return e != null ? e.key : null;
    }

    /**
     * Forgets every list and item, as when the cache is cleared.
     */
    public static synchronized void clear() {
        lists.clear();
        items.clear();
        primary.clear();
        secondary.clear();
    }
}
