package com.velviro.gadget.mypt.activity;

/**
 * Posted by CategoryActivity when the fast scroll guide shows at the end: keeps the last row in view.
 */
final class ScrollToBottomTask implements Runnable {

    private final CategoryActivity activity;

    ScrollToBottomTask(CategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.gridView.setSelection(activity.thumbnailGridAdapter.getCount() - 1);
    }
}
