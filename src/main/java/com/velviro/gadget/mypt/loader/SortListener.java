/*
 * Callback that reports a group's sort change, passing back the sort key, order and cache flag
 * with a result code.
 */
package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Result of ImageLoader.sortItems.
 */
public interface SortListener extends ContentListener {
    void onSortChanged(ImageLoader loader, ItemGroup group, String sortBy, String sortOrder, boolean useCache,
            int result);
}
