package com.velviro.gadget.mypt.activity;

/**
 * Posted by CategoryActivity when another group is picked: its grid starts at the top.
 */
final class ScrollToSelectionTask implements Runnable {

    private final CategoryActivity activity;

    ScrollToSelectionTask(CategoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.gridView.setSelection(0);
    }
}
