package com.velviro.gadget.mypt.activity;

/**
 * Scrolls AlbumMapActivity's list to the selected item and rebinds its rows.
 */
final class RefreshRunnable implements Runnable {

    private final AlbumMapActivity activity;

    RefreshRunnable(AlbumMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.adapter == null) {
            return;
        }
        if (activity.selectedItemIndex != -1) {
            activity.listView.setSelection(activity.selectedItemIndex);
        }
        activity.adapter.notifyDataSetChanged();
    }
}
