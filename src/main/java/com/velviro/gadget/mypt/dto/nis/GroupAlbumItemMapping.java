/*
 * Plain holder that links an item and its sortIndex to a group album. The group is identified by
 * the pair of groupName and groupValue rather than by a single ID, as AlbumItemMapping uses.
 */
package com.velviro.gadget.mypt.dto.nis;

/**
 * グループアルバムとアイテムのマッピング
 */
public class GroupAlbumItemMapping {
    private String groupName;
    private String groupValue;
    private String itemId;
    /**
     * An int, so it is 0 until set. The class does not check that indices are unique or in range.
     */
    private int sortIndex;

    public String getGroupName() {
        return groupName;
    }

    public String getGroupValue() {
        return groupValue;
    }

    public String getItemId() {
        return itemId;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupValue(String groupValue) {
        this.groupValue = groupValue;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }
}
