package com.velviro.gadget.mypt.analytics;

import android.util.Log;

/**
 * Usage tracking by numeric page and event codes. No analytics service is part of this build, so
 * each hit is written to the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /**
     * A screen was shown.
     */
    public static void trackPage(int pageId) {
        Log.i(TAG, "page " + pageId);
    }

    /**
     * The user did something the codes count.
     */
    public static void trackEvent(int eventId) {
        Log.i(TAG, "event " + eventId);
    }

    /*
     * Page ids of the browse screens: each list of items is shown as grid, book and map, with
     * consecutive ids: the albums 3 to 5, the items in no album 7 to 9, and the groups of the
     * three categories (shot date 10, upload date 11, camera model 12) 13 to 15, 16 to 18 and
     * 19 to 21. 22 is the item detail page. -1 (no page) stays -1.
     */
    private static final int ITEM_PAGE = 22;

    /**
     * The grid page id of the screen family pageId belongs to, or -1.
     */
    private static int gridPageOf(int pageId) {
        if (pageId >= 3 && pageId <= 5) {
            return 3;
        }
        if (pageId >= 7 && pageId <= 9) {
            return 7;
        }
        if (pageId >= 13 && pageId <= 21) {
            return 13 + (pageId - 13) / 3 * 3;
        }
        return -1;
    }

    public static int toGridPageId(int pageId) {
        return gridPageOf(pageId);
    }

    public static int toBookPageId(int pageId) {
        int grid = gridPageOf(pageId);
        return grid == -1 ? -1 : grid + 1;
    }

    public static int toMapPageId(int pageId) {
        int grid = gridPageOf(pageId);
        return grid == -1 ? -1 : grid + 2;
    }

    public static int toItemPageId(int pageId) {
        return pageId == -1 ? -1 : ITEM_PAGE;
    }

    /**
     * The grid page of a category's group (category pages 10 to 12).
     */
    public static int toChildPageId(int pageId) {
        return pageId >= 10 && pageId <= 12 ? 13 + (pageId - 10) * 3 : -1;
    }
}
