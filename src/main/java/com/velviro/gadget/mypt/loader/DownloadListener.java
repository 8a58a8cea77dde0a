/*
 * Both calls carry the same parent, group, encache flag, item ids and image type; progress adds
 * done and max counts, and the result adds a code.
 */
package com.velviro.gadget.mypt.loader;

import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Progress and result of ImageLoader.download.
 */
public interface DownloadListener extends ContentListener {
    void onDownloadProgress(ImageLoader loader, ItemGroup parent, ItemGroup group, boolean encache, String[] itemIds,
            int imageType, int done, int max);

    void onDownloadResult(ImageLoader loader, ItemGroup parent, ItemGroup group, boolean encache, String[] itemIds,
            int imageType, int result);
}
