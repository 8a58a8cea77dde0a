/*
 * Models one photo list screen: an album, a shared album, or a virtual list such as shot-date,
 * camera, tag or rating groupings, keyed either by an album id or a fixed kind string. Instances
 * are built through of(), which reads the DataCache store and returns a plain AlbumList, a
 * DateGroupAlbum or a list from AlbumGroup.createListWithTitle, depending on the view type. Loaded
 * items sit in a capped, position-keyed map that putItems fills and updateItemInfos enriches.
 * appendItems folds pages of items into consecutive sections. setCount, unload and clear reset the
 * section state, and isLoaded compares the held count and sort with the cached Album.
 */
package album.model;

import android.text.TextUtils;
import android.util.Log;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;
import com.velviro.gadget.mypt.dto.nis.Item;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.model.ShareSettings;
import app.model.SortBy;
import app.model.SortOrder;
import app.util2.HtmlEntities;
import app.util2.SortHelper;

public class AlbumList extends ListItem
{
    private final static String TAG = "a";

    // 保持するアイテムの最大件数
    private static final int MAX_COUNT = 2400;

    /**
     * Sections built by appendItems or read from the cache. Null means none are held, which
     * hasSections and getGroupCount treat as empty. An empty list means sections were built for
     * zero items.
     */
    private List<SectionItem> groups;

    protected String thumbItemId;

    private Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();

    /**
     * Stays NonShared until the Album constructor or setShareState sets it.
     */
    protected ShareState shareState = ShareState.NonShared;

    protected ShareSettings options = new ShareSettings();

    protected String parentId;

    /**
     * Number of sections after the last appendItems, or -1 when sections have not been built since
     * construction or the last unload. isGroupsLoaded tests for -1.
     */
    protected int loadedCount = -1;

    /**
     * Items keyed by absolute position in the list, not by index within a page. The map keeps
     * insertion order, and once a put takes it past MAX_COUNT it drops the entry inserted first:
     * putting positions 0 to 2400 in order leaves 1 to 2400. Re-putting an existing position keeps
     * its old slot in that order.
     */
    protected Map<Integer, PhotoItem> items = new LinkedHashMap<Integer, PhotoItem>() {
        @Override
        public boolean removeEldestEntry(Map.Entry e) {
            return size() > (MAX_COUNT);
        }
    };

    /**
     * Raw trackFlg from the Album. Only "1" counts for isItemCountChanged.
     */
    protected String trackFlag;

    /**
     * Sets the defaults for a view type: the sort key and order come from SortHelper, and virtual
     * lists get a fixed kind string as key. Album, SharedAlbum and the other unmatched types keep
     * the inherited key, which the Album constructor or of() fills in.
     */
    public AlbumList(ViewType itemType) {
        this.type = itemType;
        this.grouping = SortHelper.getDefaultSortKey(itemType);
        this.sortOrder = SortHelper.getDefaultSortOrder(itemType);

        switch (type) {
            case ShotDateList:
                key = ListKind.ShotDateList.getValue();
                break;
            case ShotYearDateList:
                key = ListKind.ShotYearDateList.getValue();
                break;
            case ShotYearMonthDateList:
                key = ListKind.ShotYearMonthDateList.getValue();
                break;
            case ShotDate:
                key = ItemKind.ShotDate.getValue();
                break;
            case NonshotDateList:
                key = ListKind.NonshotDateList.getValue();
                break;
            case NonshotYearDateList:
                key = ListKind.NonshotYearDateList.getValue();
                break;
            case NonshotYearMonthDateList:
                key = ListKind.NonshotYearMonthDateList.getValue();
                break;
            case NonshotDate:
                key = ItemKind.NonshotDate.getValue();
                break;
            case CameraList:
                key = ListKind.CameraList.getValue();
                break;
            case Camera:
                key = ItemKind.Camera.getValue();
                break;
            case TagList:
                key = ListKind.TagList.getValue();
                break;
            case Tag:
                key = ItemKind.Tag.getValue();
                break;
            case RatingList:
                key = ListKind.RatingList.getValue();
                break;
            case Rating:
                key = ItemKind.Rating.getValue();
                break;
            case LatestUpload:
                key = ItemKind.LatestUpload.getValue();
                break;
            case AllItems:
                key = ItemKind.AllItemList.getValue();
                break;
            case CategoryList:
                key = ListKind.CategoryList.getValue();
                break;
            case SnapBridge:
                key = ItemKind.SnapBridge.getValue();
                break;
            case UnfindAlbumItems:
                key = ItemKind.UnfindAlbumItems.getValue();
                break;
            default:
                break;
        }

        // Non-shot date views start disabled; every other type starts enabled.
        this.setEnabled(itemType != ViewType.NonshotDateList
                && itemType != ViewType.NonshotYearDateList
                && itemType != ViewType.NonshotYearMonthDateList
                && itemType != ViewType.NonshotDate
        );
    }

    public AlbumList(ViewType itemType, Album album)
    {
        this(itemType);
        // With a null album, only the view-type defaults apply.
        if (album != null) {
            this.key = album.getAlbumId();
            this.name = HtmlEntities.unescapeNamedEntities(album.getAlbumName());
            this.parentId = album.getParentId();
            this.count = album.getItemCount();
            this.shareState = ShareState.fromValue(album.getAlbumType());
            // The album's own sort key and order replace the defaults. They must be set before
            // getSections below, because sections are looked up per key and grouping.
            this.grouping = SortBy.fromValue(album.getSortBy());
            this.sortOrder = SortOrder.fromValue(album.getSortOrder());
            this.trackFlag = album.getTrackFlg();
            this.thumbItemId = album.getThumbItemId();
            this.thumbUrls = album.getThumbUrlList();
            this.count = album.getItemCount();
            this.loaded = album.getValidFlg() == 1;
            List<SectionItem> ss = DataCache.getCacheStore().getSections(key, grouping);
            // An empty cached result is stored as null, so hasSections stays false until
            // appendItems builds sections.
            this.groups = ss.size() > 0 ? ss : null;
        }
    }

    /**
     * Builds a list for one group value, such as a camera, tag or rating. The group value serves
     * as both key and display name.
     */
    public AlbumList(ViewType itemType, GroupAlbum groupAlbum) {
        this(itemType);

        if (groupAlbum != null) {
            this.key = groupAlbum.getGroupValue();
            this.name = HtmlEntities.unescapeNamedEntities(groupAlbum.getGroupValue());
            this.count = groupAlbum.getItemCount();
            this.grouping = SortBy.fromValue(groupAlbum.getSortBy());
            this.sortOrder = SortOrder.fromValue(groupAlbum.getSortOrder());
            this.loaded = groupAlbum.getValidFlg() == 1;
            List<SectionItem> ss = DataCache.getCacheStore().getSections(key, grouping);
            this.groups = ss.size() > 0 ? ss : null;
            // Replaces the enabled state set by the view-type constructor: a group named
            // "nonshotDate" is disabled whatever itemType was passed.
            this.setEnabled(!TextUtils.equals(ViewType.groupNameOf(ViewType.NonshotDateList), groupAlbum.getGroupName()));
        }
    }

    /**
     * Builds the list for a view type and key from the cached data. depthOf gives 2 for shot-date
     * views and 0 otherwise, and that depth goes to each cache lookup. Types not handled here,
     * such as Root, Folder, CategoryList, Section, NewAlbum and AddAlbum, return null, so callers
     * must check the result.
     */
    public static AlbumList of(ViewType itemType, String key)
    {
        AlbumList album = null;
        int depth;
        List<GroupAlbum> groups;
        Album item;

        depth = ViewType.depthOf(itemType);

        switch (itemType) {
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case NonshotYearDateList:
            case NonshotYearMonthDateList:
                // Year and year-month views take the group albums in the range of key and keep key
                // itself on the list.
                List<GroupAlbum> gs = DataCache.getCacheStore().getGroupAlbumsInRange(itemType, key, depth);
                album = AlbumGroup.createListWithTitle(itemType, gs, key);
                album.key = key;
                break;
            case ShotDateList:
                groups = DataCache.getCacheStore().getGroupAlbumsByMode(itemType, depth);
                // The shot-date list appends the non-shot date groups to the fetched list before
                // titling, so both kinds appear in one list.
                groups.addAll(DataCache.getCacheStore().getGroupAlbums(ViewType.NonshotDateList));
                album = AlbumGroup.createListWithTitle(itemType, groups, key);
                break;
            case ShotDate:
            case NonshotDate:
                // A single date becomes a DateGroupAlbum when it is cached. Otherwise it becomes
                // an empty placeholder keyed by the requested key.
                GroupAlbum groupAlbum = DataCache.getCacheStore().getGroupAlbumByMode(key, depth);
                if (groupAlbum != null) {
                    album = new DateGroupAlbum(groupAlbum);
                } else {
                    album = new AlbumList(itemType);
                    album.key = key;
                }
                break;
            case NonshotDateList:
                groups = DataCache.getCacheStore().getGroupAlbumsByMode(itemType, depth);
                album = AlbumGroup.createListWithTitle(itemType, groups, key);
                break;
            case CameraList:
            case TagList:
            case RatingList:
                groups = DataCache.getCacheStore().getSortedGroupAlbums(itemType, depth);
                album = AlbumGroup.createListWithTitle(itemType, groups, key);
                break;
            case Camera:
            case Tag:
            case Rating:
            case LatestUpload:
            case UnfindAlbumItems:
            case SnapBridge:
            case AllItems:
                // When the group is not cached, the constructor leaves the view-type kind string
                // as key, so the requested key is set in its place.
                groupAlbum = DataCache.getCacheStore().getGroupAlbumByMode(key, depth);
                album = new AlbumList(itemType, groupAlbum);
                if (groupAlbum == null) {
                    album.key = key;
                }
                break;
            case Album:
            case SharedAlbum:
                // When construction left key null, for instance because no album was cached, the
                // requested key is used.
                item = DataCache.getCacheStore().getAlbum(key);
                album = ofAlbum(itemType, item);
                if (album.key == null) {
                    album.key = key;
                }
                break;

            default:
                album = null;
                break;
        }

        return album;
    }

    /**
     * Only Album and SharedAlbum copy fields from album. Any other type ignores it and gets the
     * view-type defaults.
     */
    public static AlbumList ofAlbum(ViewType itemType, Album album) {
        switch (itemType) {
            case Album:
            case SharedAlbum:
                return new AlbumList(itemType, album);
            default:
                return new AlbumList(itemType);
        }
    }

    @Override
    public int getCount()
    {
        return count;
    }

    /**
     * True when the server flags the album for tracking in the lists above it (trackFlg "1"), as
     * it does after the album's item count changed; those lists then take the new count.
     */
    public boolean isItemCountChanged()
    {
        return "1".equals(trackFlag);
    }

    @Override
    public ViewType getType()
    {
        return type;
    }

    /**
     * Stores a new total and resets the loading state. An Album or SharedAlbum with zero items is
     * marked loaded at once, since nothing is left to fetch. Any other count or type unloads,
     * which also resets loadedCount to -1.
     */
    @Override
    public void setCount(int count)
    {
        this.count = count;
        switch (type) {
            case Album:
            case SharedAlbum:
                if (count == 0) {
                    this.markLoaded();
                    break;
                }
                // count != 0 の場合は default へ続く
            default:
                unload();
        }
    }

    // アイテム一覧からグループを作成
    public void appendItems(List<Item> items)
    {
        // Folds one page of items into consecutive sections named by the current grouping. Items
        // must arrive in grouping order, since only adjacent equal names merge; a name that comes
        // back later starts a new section. With a count of zero or below, sections become an empty
        // list and loadedCount becomes 0.
        if (count > 0) {
            if (groups == null) {
                groups = new ArrayList<SectionItem>();
            }
            SectionItem prev = null;
            // Starting from the last existing section lets a new page extend it when the page's
            // first items share that name.
            if (groups.size() > 0) {
                prev = groups.get(groups.size() - 1);
            }
            SectionItem gr;
            for (int i = 0; i < items.size(); i++) {
                // Each item gets a candidate section. Only candidates that start a new name are
                // kept.
                gr = new SectionItem(grouping, new PhotoItem(items.get(i)));
                if (prev == null) {
                    gr.count++;
                    groups.add(gr);
                    prev = gr;
                } else {
                    // 前回処理中のグループ
                    if (prev.name.equals(gr.name)) {
                        prev.count++;
                    } else {
                        // prev is already in the list when it is the first section or the one
                        // carried over from an earlier page, so it is added only if it is not the
                        // last element. Trace for names A, A, B, B, C on an empty list: A is added
                        // at once and reaches 2, B is added when C starts, and C is added at the
                        // final index, giving A 2, B 2, C 1.
                        if (!prev.equals(groups.get(groups.size() - 1))) {
                            groups.add(prev);
                        }

                        gr.count++;
                        prev = gr;
                    }
                    // 最終
                    if (i == (items.size() - 1)) {
                        // The section open at the last item has not been added yet, unless it is
                        // the first section or the carried-over one.
                        if (!prev.equals(groups.get(groups.size() - 1))) {
                            groups.add(prev);
                        }
                    }
                }
            }
            loadedCount = groups.size();
        } else {
            this.groups = new ArrayList<SectionItem>();
            this.loadedCount = 0;
        }
    }

    public ShareState getShareState() {
        return shareState;
    }

    public void setShareState(ShareState shareState) {
        this.shareState = shareState;
    }

    /**
     * Returns the item at an absolute position. The result is null when that position was never
     * put or has been evicted past MAX_COUNT.
     */
    public PhotoItem getItem(int index)
    {
        PhotoItem item = null;

        if (items != null && items.size() != 0 && items.containsKey(index)) {
            item = items.get(index);
        } else {
            Log.d(TAG, "index:"+ index +" のitemを保持していないため、nullを返却");
        }

        return item;
    }

    /**
     * Stores a page of items at positions offset to offset + size - 1, overwriting any items
     * already there. A null list does nothing. Large pages may evict the oldest entries; see
     * items.
     */
    public void putItems(int offset, List<Item> items)
    {
        if (this.items == null || items == null)
            return;

        for (int i = 0; i < items.size(); i++) {
            this.items.put(offset + i, new PhotoItem(items.get(i)));
        }

    }

    // 保持中のアイテムに一致する ItemInfo を設定
    public void updateItemInfos(List<Item> itemList, int offset)
    {
        // Looks up cached infos with thumbnails for the page. Then, for each held position from
        // offset to offset + size - 1, it finds the info with the same item id; positions not held
        // are skipped. For example, offset 100 with 50 items checks positions 100 to 149.
        Set<ItemInfo> infos = DataCache.getCacheStore().getItemInfosWithThumbs(itemList);

        for (int i = offset; i < itemList.size() + offset; i++) {
            PhotoItem item = getItem(i);
            if (item == null)
                continue;

            Iterator<ItemInfo> it = infos.iterator();
            while (it.hasNext()) {
                ItemInfo info = it.next();
                if (info != null && TextUtils.equals(info.getItemId(), item.getItemId())) {
                    item.applyInfo(info);
                    // A matched info is dropped from the set so later positions scan fewer
                    // entries. The break right after keeps the iterator from being used once the
                    // set has changed.
                    infos.remove(info);
                    break;
                }
            }
        }
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect this list and are
     * subject to the same eviction.
     */
    public Map<Integer, PhotoItem> getItems() {
        return items;
    }

    public String getParentId() {
        return parentId;
    }

    public int getGroupCount()
    {
        return groups != null ? groups.size() : 0;
    }

    public SectionItem getGroup(int position)
    {
        // Null when no sections are held or when position is past the end.
        return groups != null && groups.size() > position ? groups.get(position) : null;
    }

    public List<SectionItem> getGroups() {
        return groups;
    }

    /**
     * List views of groups always count as sectioned. Single-list views count as sectioned only
     * when isSortedByDate is true. All remaining types, such as Root or Folder, do not.
     */
    public boolean hasDateGroups()
    {
        boolean isGroupedByDate = false;
        switch (type) {
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case ShotDateList:
            case NonshotDateList:
            case NonshotYearDateList:
            case NonshotYearMonthDateList:
            case CameraList:
            case TagList:
            case RatingList:
                isGroupedByDate = true;
                break;
            // depends on the sort key
            case ShotDate:
            case NonshotDate:
            case Camera:
            case Tag:
            case Rating:
            case LatestUpload:
            case UnfindAlbumItems:
            case SnapBridge:
            case AllItems:
            case Album:
            case SharedAlbum:
                isGroupedByDate = isSortedByDate();
                break;
        }
        return isGroupedByDate;
    }

    /**
     * True for the ShotDate, UploadDate, FileFormat and Rating sort keys, each of which
     * hasDateGroups treats as producing sections. Any other key gives false.
     */
    public boolean isSortedByDate() {
        switch (grouping) {
            case ShotDate:
            case UploadDate:
            case FileFormat:
            case Rating:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for a sectioned view whose sections appendItems has built since construction or
     * the last unload. This includes the empty case where count was zero.
     */
    public boolean isGroupsLoaded() {
        return hasDateGroups() && loadedCount != -1;
    }

    public boolean isShared()
    {
        // Shared, LimitedShared and PostedShared count as shared; NonShared and UnShared do not.
        switch (shareState) {
            case PostedShared:
            case Shared:
            case LimitedShared:
                return true;
            default:
                return false;
        }
    }

    /**
     * Unlike unload, this keeps loadedCount, so isGroupsLoaded can still be true while no sections
     * are held.
     */
    public void clearGroups() {
        this.groups = null;
    }

    /**
     * Empties the list before a reload: unloaded and with no sections, so appendItems builds them anew.
     */
    public void clear() {
        unload();
        clearGroups();
    }

    /**
     * True when the list holds sections, read from the cache or built by appendItems.
     */
    public boolean hasSections() {
        return groups != null;
    }

    @Override
    public void unload()
    {
        // Besides the inherited reset, this marks sections as not built. The groups list itself is
        // kept, so hasSections may still be true.
        super.unload();
        loadedCount = -1;
        indexMap.clear();
    }

    @Override
    public boolean isLoaded() {
        // Only the Album type, not SharedAlbum, checks the cache. It counts as loaded only if the
        // loaded flag is set, the cached album is valid, its item count equals count, and its sort
        // key and order match grouping and sortOrder. A new count or sort in the cache therefore
        // reports not loaded.
        switch (type) {
            case Album:
                Album album = DataCache.getCacheStore().getAlbum(key);
                if (album == null) {
                    // A missing cached album also clears the loaded flag, so the result stays
                    // false even after the album returns to the cache.
                    loaded = false;
                    return loaded;
                }

                int vflg = album.getValidFlg();

                return loaded && vflg == 1 && album.getItemCount() == count &&
                        album.getSortBy().equals(grouping.getValue()) && album.getSortOrder().equals(sortOrder.getValue());
            default:
                return loaded;
        }
    }

    public void setName(String name) {
        // Only albums and shared albums can be renamed; for other types the call is ignored.
        if (type == ViewType.Album || type == ViewType.SharedAlbum) {
            this.name = name;
        }
    }

    public boolean isAlbum() {
        // SharedAlbum does not count.
        return this.type == ViewType.Album;
    }

    public enum ListKind {
        CategoryList("CategoryList"),
        CameraList("CameraList"),
        TagList("TagList"),
        RatingList("RatingList"),
        ShotDateList("ShotDateList"),
        ShotYearDateList("ShotYearDateList"),
        ShotYearMonthDateList("ShotYearMonthDateList"),
        NonshotDateList("NonshotDateList"),
        NonshotYearDateList("NonshotYearDateList"),
        NonshotYearMonthDateList("NonshotYearMonthDateList");

        private String value;
        ListKind(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    public enum ItemKind {
        AllItemList("AllItemList"),
        LatestUpload("LatestUpload"),
        ShotDate("ShotDate"),
        NonshotDate("NonshotDate"),
        Camera("Camera"),
        Rating("Rating"),
        Tag("Tag"),
        UnfindAlbumItems("UnfindAlbumItems"),
        SnapBridge("SnapBridge");


        private String value;
        ItemKind(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Share states keyed by the album type code carried on the Album DTO.
     */
    public enum ShareState {
        NonShared("0"),
        Shared("1"),
        LimitedShared("2"),
        UnShared("3"),
        PostedShared("4");

        private String value;

        ShareState(String value) {
            this.value = value;
        }
        /**
         * Unknown or null codes map to NonShared, because equals with a null argument returns
         * false.
         */
        static ShareState fromValue(String value) {
            for (ShareState type : values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            return NonShared;
        }

        public String getValue() {
            return value;
        }
    }

    public enum ViewType {
        Root,
        AllItems,
        LibraryList,
        Folder,
        Album,
        SharedAlbumList,
        SharedAlbum,
        CategoryList,
        SnapBridge,
        LatestUpload,
        UnfindAlbumItems,

        ShotDateList,
        ShotYearDateList,
        ShotYearMonthDateList,
        ShotDate,
        NonshotDateList,
        NonshotYearDateList,
        NonshotYearMonthDateList,
        NonshotDate,
        CameraList,
        Camera,
        TagList,
        Tag,
        RatingList,
        Rating,
        Section,

        NewAlbum,
        AddAlbum;

        /**
         * Depth passed to cache lookups: 2 for the shot-date views, 0 for every other type.
         */
        public static int depthOf(ViewType type) {
            int depth = 0;

            switch (type) {
                case ShotYearDateList:
                case ShotYearMonthDateList:
                case ShotDateList:
                case ShotDate:
                    depth = 2;
                    break;
                default:
                    break;
            }

            return depth;
        }

        /**
         * Group name that GroupAlbum records carry for each grouped view. Types without a group
         * give an empty string.
         */
        public static String groupNameOf(ViewType type) {
            String name = "";

            switch (type) {
                case ShotYearDateList:
                case ShotYearMonthDateList:
                case ShotDateList:
                case ShotDate:
                    name = "shotDate";
                    break;
                case NonshotDateList:
                case NonshotYearDateList:
                case NonshotYearMonthDateList:
                case NonshotDate:
                    name = "nonshotDate";
                    break;
                case CameraList:
                case Camera:
                    name = "camera";
                    break;
                case TagList:
                case Tag:
                    name = "tag";
                    break;
                case RatingList:
                case Rating:
                    name = "rating";
                    break;
            }

            return name;
        }

        /**
         * Searches values() one by one. An ordinal out of range gives null.
         */
        public static ViewType fromOrdinal(int ordinal) {
            for (ViewType vt : values()) {
                if (vt.ordinal() == ordinal) {
                    return vt;
                }
            }
            return null;
        }
    }
}
