/*
 * Remembers where the user was while browsing: two tab indexes, a view index, the parent and
 * current category (type plus id) and the sort order. The SharedPreferences constructor restores
 * these from the "last..." keys, the setters change them, and save writes all of them back under
 * the same keys, so the key strings in the constructor and in save must stay in step. Category
 * types are stored as ViewType ordinals, so reordering that enum changes what saved values mean.
 */
package app.model2;

import android.content.SharedPreferences;

import album.model.AlbumList;
import app.model.SortOrder;
import com.velviro.gadget.mypt.datastore.DataCache;

public class BrowseState {
    private String itemId;
    private AlbumList.ViewType itemType;
    private int localTabIndex;
    private int photoTabIndex;
    private SortOrder sortOrder;
    private String parentItemId;
    private AlbumList.ViewType parentItemType;
    private int viewIndex;

    public BrowseState() {
        this(0, 0, 0, AlbumList.ViewType.LibraryList.ordinal(), "LibraryList", AlbumList.ViewType.AllItems.ordinal(),
                "AllItemList", SortOrder.Asc.getKey());

        // The sort order from DataCache.getLastViewInfo() replaces the Asc default when present; a
        // null there keeps Asc.
        SortOrder sort = DataCache.getLastViewInfo().getSortOrder();
        if(sort != null){
            this.sortOrder = sort;
        }
    }

    /**
     * Shared by both public constructors; the int types and the sort key are turned back into
     * enums here, so a stored value of LibraryList.ordinal() comes back as LibraryList.
     */
    private BrowseState(int photoTabIndex, int localTabIndex, int viewIndex, int parentItemType, String parentItemId,
                        int itemType, String itemId, String sortOrder) {
        this.photoTabIndex = photoTabIndex;
        this.localTabIndex = localTabIndex;
        this.viewIndex = viewIndex;
        this.parentItemType = AlbumList.ViewType.fromOrdinal(parentItemType);
        this.parentItemId = parentItemId;
        this.itemType = AlbumList.ViewType.fromOrdinal(itemType);
        this.itemId = itemId;
        this.sortOrder = SortOrder.fromKey(sortOrder);
    }

    /**
     * Missing keys fall back to the same defaults as the no-argument constructor, except that the
     * DataCache sort order is not consulted.
     */
    public BrowseState(SharedPreferences prefs) {
        this(prefs.getInt("lastMyPhotoTabIndex", 0), prefs.getInt("lastMyLocalTabIndex", 0), prefs.getInt("lastViewIndex", 0),
                prefs.getInt("lastCategoryParentItemGroupType", AlbumList.ViewType.LibraryList.ordinal()),
                prefs.getString("lastCategoryParentItemGroupId", "LibraryList"), prefs.getInt("lastCategoryItemGroupType", AlbumList.ViewType.AllItems.ordinal()),
                prefs.getString("lastCategoryItemGroupId", "AllItemList"), prefs.getString("lastRootLibrarySortOrder", SortOrder.Asc.getKey()));
    }

    public String getItemId() {
        return this.itemId;
    }

    public AlbumList.ViewType getItemType() {
        return this.itemType;
    }

    public String getParentItemId() {
        return this.parentItemId;
    }

    public AlbumList.ViewType getParentItemType() {
        return this.parentItemType;
    }

    public int getViewIndex() {
        return this.viewIndex;
    }

    public int getLocalTabIndex() {
        return this.localTabIndex;
    }

    public int getPhotoTabIndex() {
        return this.photoTabIndex;
    }

    public SortOrder getSortOrder() {
        return this.sortOrder;
    }

    /**
     * Takes the types as ordinals, matching how they are stored, and resolves them through
     * ViewType.fromOrdinal.
     */
    public void setCategory(int parentItemType, String parentItemId, int itemType, String itemId) {
        this.parentItemType = AlbumList.ViewType.fromOrdinal(parentItemType);
        this.parentItemId = parentItemId;
        this.itemType = AlbumList.ViewType.fromOrdinal(itemType);
        this.itemId = itemId;
    }

    public void setViewIndex(int viewIndex) {
        this.viewIndex = viewIndex;
    }

    public void setLocalTabIndex(int localTabIndex) {
        this.localTabIndex = localTabIndex;
    }

    public void setPhotoTabIndex(int photoTabIndex) {
        this.photoTabIndex = photoTabIndex;
    }

    public void setSortOrder(SortOrder order) {
        this.sortOrder = order;
    }

    public void save(SharedPreferences prefs)  {
        SharedPreferences.Editor editor = prefs.edit();
        // A null parent type is saved as Root and a null item type as AllItems; the parent
        // fallback differs from the constructor default, which is LibraryList.
        AlbumList.ViewType parentViewType = this.parentItemType;
        if (parentViewType == null) {
            parentViewType = AlbumList.ViewType.Root;
        }
        int parentItemType = parentViewType.ordinal();
        AlbumList.ViewType itemViewType = this.itemType;
        if (itemViewType == null) {
            itemViewType = AlbumList.ViewType.AllItems;
        }
        int itemType = itemViewType.ordinal();
        editor.putInt("lastMyPhotoTabIndex", this.photoTabIndex);
        editor.putInt("lastMyLocalTabIndex", this.localTabIndex);
        editor.putInt("lastViewIndex", this.viewIndex);
        editor.putInt("lastCategoryParentItemGroupType", parentItemType);
        editor.putString("lastCategoryParentItemGroupId", this.parentItemId);
        editor.putInt("lastCategoryItemGroupType", itemType);
        editor.putString("lastCategoryItemGroupId", this.itemId);
        // sortOrder is dereferenced here, so it must be non-null when save is called; apply writes
        // in the background.
        editor.putString("lastRootLibrarySortOrder", this.sortOrder.getKey());
        editor.apply();
    }
}
