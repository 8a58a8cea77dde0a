/*
 * Declares the two calls an upload makes to its listener, one for progress and one at the end, on
 * top of the calls this interface inherits from ContentListener.
 */
package com.velviro.gadget.mypt.service;

import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * Progress and result of ImageLoader.upload.
 */
public interface UploadCallback extends ContentListener {
    void onUploadProgress(ImageLoader loader, ItemGroup itemGroup, String[] itemIds, boolean allowDuplicate,
            int doneCount);

    void onUploadFinished(ImageLoader loader, ItemGroup itemGroup, String[] itemIds, boolean allowDuplicate,
            int result, String[] uploadedItemIds, int failedCount);
}
