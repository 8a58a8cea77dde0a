/*
 * Holds bitmap drawables in memory by string key, evicting least recently used ones once their
 * pixel bytes exceed a budget fixed at construction.
 */
package com.velviro.gadget.mypt.datastore;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.collection.LruCache;

import com.velviro.gadget.mypt.R;

/**
 * The memory cache for bitmaps.
 */
class BitmapCache extends LruCache<String, BitmapDrawable> {

    public BitmapCache(Context context) {
        super(calculateCacheSize(context));
    }

    /**
     * Budget is the smaller of memory class over the ratio and memory class minus the reserve, in
     * megabytes, then bytes; e.g. 64 with ratio 4 and reserve 48 gives 16 MB.
     */
    private static int calculateCacheSize(Context context) {
        int bitmapCacheSizeRatio = context.getResources().getInteger(R.integer.max_bitmap_cache_size_ratio);
        int nonBitmapSize = context.getResources().getInteger(R.integer.min_non_bitmap_cache_size);
        int appMemorySize = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // Bytes
        int cacheSize = Math.max(1, Math.min(appMemorySize / bitmapCacheSizeRatio, appMemorySize - nonBitmapSize) * 1024 * 1024);
        return cacheSize;
    }

    @Override
    protected int sizeOf(String key, BitmapDrawable value) {
        // Weighs entries in bytes to match the budget.
        int size = value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
        return size;
    }

}
