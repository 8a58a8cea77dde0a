package com.velviro.gadget.mypt.model.item;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;

/**
 * A group of items as the screens see it: an album, a folder (rack) or one of the fixed entries
 * of the pickers (create album, move to the default album, the new-album draft). The type codes
 * are the ones the screens compare with getType().
 */
public class ItemGroup {
    public static final int TYPE_ADD_FOLDER = 7;
    public static final int TYPE_ADD_ALBUM = 8;
    public static final int TYPE_MOVE_TO_DEFAULT = 9;
    public static final int TYPE_NEW_ALBUM = 10;
    public static final int TYPE_RENAME_NEW_ALBUM = 11;
    public static final int TYPE_FOLDER = 12;
    public static final int TYPE_ALBUM = 13;

    private final int type;
    private final String id;
    private String name;
    private int itemCount;
    /**
     * Most items the group may hold; Integer.MAX_VALUE when there is no limit.
     */
    private int maxItemCount = Integer.MAX_VALUE;
    private boolean shared;
    private boolean uploadRestricted;
    /** The service's sort key ("ShotDate", "UserOrder" ...) and order ("asc"/"desc") of the items. */
    private String sortBy;
    private String sortOrder;
    /** Hidden in the library on this device (not a service state); hiddenCount: hidden children. */
    private boolean hidden;
    private int hiddenCount;

    public ItemGroup(int type, String id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getMaxItemCount() {
        return maxItemCount;
    }

    public void setMaxItemCount(int maxItemCount) {
        this.maxItemCount = maxItemCount;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isUploadRestricted() {
        return uploadRestricted;
    }

    public void setUploadRestricted(boolean uploadRestricted) {
        this.uploadRestricted = uploadRestricted;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * The user's own order is offered for albums only.
     */
    public boolean isUserOrderSortable() {
        return type == TYPE_ALBUM;
    }

    /**
     * The number of child groups the data cache holds now (read live: it grows as they load).
     */
    public int getChildCount() {
        return ItemRepository.toMediaObject(this).getWidthValue();
    }

    /**
     * True while count more child groups may be made in this group (the service's limit).
     */
    public boolean hasPermission(int count) {
        return ItemRepository.toMediaObject(this).canSelect(count);
    }

    /**
     * True while count more items still fit under the group's limit.
     */
    public boolean canAddItems(int count) {
        return (long) itemCount + count <= maxItemCount;
    }

    /**
     * Adding to a shared group makes the items visible to others, so the user confirms first.
     */
    public boolean requiresConfirmation() {
        return shared;
    }

    /**
     * Only an album can be shared as a whole; other groups share their items one by one.
     */
    public boolean isShareableAsAlbum() {
        return type == TYPE_ALBUM;
    }

    /**
     * The data cache holds the group's entries as the service last gave them (the list's loaded
     * flag); false until the group is read from the service.
     */
    public boolean isLoaded() {
        return ItemRepository.toMediaObject(this).isDeleted();
    }

    /**
     * The group's items are kept on the device (encached by a download).
     */
    public boolean isCached() {
        return ItemRepository.toMediaObject(this).isCached();
    }

    /**
     * The number of entries (child groups or items) the data cache holds now.
     */
    public int getCount() {
        return ItemRepository.toMediaObject(this).getWidthValue();
    }

    /**
     * The number of items in the group as the service reported it.
     */
    public int getContentCount() {
        return itemCount;
    }

    /**
     * The group can be opened (the list's visible flag).
     */
    public boolean isAvailable() {
        return ItemRepository.toMediaObject(this).isDownloaded();
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getHiddenCount() {
        return hiddenCount;
    }

    public void setHiddenCount(int hiddenCount) {
        this.hiddenCount = hiddenCount;
    }

    /**
     * Fixed entries keep their title size; the names the user gives (albums, folders) shrink to fit.
     */
    public boolean hasFixedTitleSize() {
        return type != TYPE_FOLDER && type != TYPE_ALBUM;
    }

    public boolean isAlbum() {
        return type == TYPE_ALBUM;
    }

    /**
     * The service sorts the group's items (it gave the group a sort key).
     */
    public boolean isSortable() {
        return sortBy != null;
    }

    public boolean isSortedByTakenDate() {
        return "ShotDate".equals(sortBy);
    }

    public boolean isSortedByUploadedDate() {
        return "UploadDate".equals(sortBy);
    }

    /**
     * Items are moved by drag only in an album kept in the user's own order.
     */
    public boolean isReorderable() {
        return type == TYPE_ALBUM && "UserOrder".equals(sortBy);
    }

    /**
     * Sharing a hidden group is confirmed first.
     */
    public boolean requiresShareConfirmation() {
        return hidden;
    }

    /**
     * The share screens open a folder (the library gives no count of its albums) and let an album
     * or list be picked when it holds items.
     */
    public boolean isSelectable() {
        return type == TYPE_FOLDER || getChildCount() > 0;
    }

    /**
     * 1 when the whole group may be picked at once (select all shares the album), else 0.
     */
    public int getSelectionMode() {
        return isShareableAsAlbum() ? 1 : 0;
    }

    /**
     * A group the service makes (date, camera or category groups), not one of the user's albums,
     * folders or the list of all items (type 3).
     */
    public boolean isOfficial() {
        return type != TYPE_ALBUM && type != TYPE_FOLDER && type != 3;
    }

    /**
     * Index of the thumbnail the lists show: the group's first.
     */
    public int getThumbnailId() {
        return 0;
    }

    public int getIconResource() {
        switch (type) {
            case TYPE_ADD_FOLDER:
            case TYPE_ADD_ALBUM:
            case TYPE_NEW_ALBUM:
            case TYPE_RENAME_NEW_ALBUM:
                return R.drawable.ic_new_album_box;
            case TYPE_MOVE_TO_DEFAULT:
                return R.drawable.ic_move_to_root;
            case TYPE_FOLDER:
                return R.drawable.ic_in_the_rack;
            default:
                return R.drawable.ic_no_image;
        }
    }

    /**
     * Groups are the same when type and id are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemGroup)) {
            return false;
        }
        ItemGroup other = (ItemGroup) o;
        return type == other.type && (id == null ? other.id == null : id.equals(other.id));
    }

    @Override
    public int hashCode() {
        return type * 31 + (id == null ? 0 : id.hashCode());
    }
}
