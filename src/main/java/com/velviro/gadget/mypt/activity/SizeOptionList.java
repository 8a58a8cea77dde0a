package com.velviro.gadget.mypt.activity;

import android.content.Context;
import android.text.TextUtils;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.Item;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The image sizes a share may use, as string ids with their icons and gold flags, for an album
 * share and for a share of the given items. The first size is the original data and needs gold.
 * Where RAW or TIFF files may be among the images, the smaller sizes are JPEG conversions and the
 * JPEG original needs gold too.
 */
final class SizeOptionList {

    /**
     * File extensions of RAW and TIFF images.
     */
    private static final Set<String> RAW_TIFF_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "tif", "tiff", "nef", "nrw", "cr2", "cr3", "crw", "arw", "srf", "sr2", "orf", "rw2", "raf",
            "pef", "dng", "raw", "rwl", "3fr", "erf", "kdc", "mrw", "x3f", "srw"));

    private final boolean mayContainRawTiff;
    private final boolean allRawTiff;
    private final boolean containsNoThumbRawTiff;
    private final boolean hasLocationInfo;

    /**
     * itemIds may be null when only an album is shared.
     */
    SizeOptionList(Context context, String[] itemIds) {
        boolean rawTiff = false;
        boolean onlyRawTiff = itemIds != null && itemIds.length > 0;
        boolean noThumb = false;
        boolean location = false;
        if (itemIds != null) {
            for (String itemId : itemIds) {
                Item item = ItemRepository.getItem(itemId);
                if (item == null) {
                    onlyRawTiff = false;
                    continue;
                }
                String extension = item.getExtension();
                boolean isRawTiff = extension != null
                        && RAW_TIFF_EXTENSIONS.contains(extension.toLowerCase(Locale.US));
                rawTiff |= isRawTiff;
                onlyRawTiff &= isRawTiff;
                noThumb |= isRawTiff && TextUtils.isEmpty(item.getThumbnailUrl());
                location |= item.hasLocation();
            }
        }
        this.mayContainRawTiff = rawTiff;
        this.allRawTiff = onlyRawTiff;
        this.containsNoThumbRawTiff = noThumb;
        this.hasLocationInfo = location;
    }

    private static int[] convertedTexts(int originalText) {
        return new int[] {
                originalText,
                R.string.share_setting_image_size_jpeg_original_data,
                R.string.share_setting_image_size_jpeg_large,
                R.string.share_setting_image_size_jpeg_medium };
    }

    private static int[] convertedImages() {
        return new int[] {
                R.drawable.icon_share_size_original,
                R.drawable.icon_share_size_large,
                R.drawable.icon_share_size_medium,
                R.drawable.icon_share_size_small };
    }

    /**
     * An album may hold any kind of image, so its sizes are always those for RAW and TIFF.
     */
    int[] getAlbumSizeTexts() {
        return convertedTexts(R.string.share_setting_image_size_original_data);
    }

    int[] getAlbumSizeImages() {
        return convertedImages();
    }

    boolean[] getAlbumSizeNeedsGold() {
        return new boolean[] { true, true, false, false };
    }

    int[] getItemSizeTexts() {
        if (mayContainRawTiff) {
            return convertedTexts(allRawTiff
                    ? R.string.share_setting_image_size_raw_tiff
                    : R.string.share_setting_image_size_original_data);
        }
        return new int[] {
                R.string.share_setting_image_size_original_data,
                R.string.share_setting_image_size_large,
                R.string.share_setting_image_size_medium };
    }

    int[] getItemSizeImages() {
        if (mayContainRawTiff) {
            return convertedImages();
        }
        return new int[] {
                R.drawable.icon_share_size_original,
                R.drawable.icon_share_size_medium,
                R.drawable.icon_share_size_small };
    }

    boolean[] getItemSizeNeedsGold() {
        if (mayContainRawTiff) {
            return getAlbumSizeNeedsGold();
        }
        return new boolean[] { true, false, false };
    }

    /**
     * The original for gold members, else the largest size without gold.
     */
    int getDefaultAlbumSize(boolean isPremium) {
        return defaultSize(getAlbumSizeTexts(), getAlbumSizeNeedsGold(), isPremium);
    }

    int getDefaultItemSize(boolean isPremium) {
        return defaultSize(getItemSizeTexts(), getItemSizeNeedsGold(), isPremium);
    }

    private static int defaultSize(int[] texts, boolean[] needsGold, boolean isPremium) {
        for (int i = 0; i < texts.length; i++) {
            if (isPremium || !needsGold[i]) {
                return texts[i];
            }
        }
        return texts[texts.length - 1];
    }

    boolean mayContainRawTiff() {
        return mayContainRawTiff;
    }

    /**
     * True when a RAW or TIFF item has no thumbnail, so no JPEG can be made from it.
     */
    boolean containsNoThumbRawTiff() {
        return containsNoThumbRawTiff;
    }

    boolean hasLocationInfo() {
        return hasLocationInfo;
    }

    /**
     * Items that can only go out as their original files keep their location data.
     */
    boolean isLocationForced() {
        return containsNoThumbRawTiff;
    }
}
