/*
 * An LRU cache of album-select thumbnails, limited in bytes. Its limit comes from the device
 * memory class and two integer resources, and sizeOf counts each bitmap's pixel bytes.
 */
package com.velviro.gadget.mypt.data;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.velviro.gadget.mypt.R;

import java.util.Objects;

public class BitmapCacheForAlbumSelect extends LruCache<String, Bitmap> {

    public BitmapCacheForAlbumSelect(Context context) {
        super(calculateMaxSize(context));
    }

    /**
     * LruCache maxSize 定義. バイト単位
     */
    private static int calculateMaxSize(Context context) {
        // For example, a memory class of 256 MB with a ratio of 8 and a minimum of 64 gives
        // min(32, 192) = 32 MB, which is 33554432 bytes. Math.max keeps the limit at least 1.
        int bitmapCacheSizeRatio = context.getResources().getInteger(R.integer.max_bitmap_cache_size_ratio);
        int nonBitmapCacheSize = context.getResources().getInteger(R.integer.min_non_bitmap_cache_size);

        //アプリが使えるメモリ（メガバイト）
        int maxMemory = (int) (((ActivityManager) Objects.requireNonNull(context.getSystemService(Context.ACTIVITY_SERVICE))).getMemoryClass());
        //画像キャッシュに利用する分（バイト、最低1）
        return Math.max(1, Math.min(maxMemory / bitmapCacheSizeRatio, maxMemory - nonBitmapCacheSize) * 1024 * 1024);
    }

    /**
     * The size is rows times bytes per row, so eviction follows pixel memory.
     */
    @Override
    protected int sizeOf(String key, Bitmap value) {
        // bytes単位
        return value.getRowBytes() * value.getHeight();
    }
}
