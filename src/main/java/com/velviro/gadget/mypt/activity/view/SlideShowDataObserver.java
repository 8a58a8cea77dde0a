package com.velviro.gadget.mypt.activity.view;

import android.database.DataSetObserver;

/**
 * Passes changes of HomeSlideShowView's data source on to the view, which shows them.
 */
final class SlideShowDataObserver extends DataSetObserver {

    private final HomeSlideShowView view;

    SlideShowDataObserver(HomeSlideShowView view) {
        this.view = view;
    }

    @Override
    public void onChanged() {
        view.refresh();
    }

    @Override
    public void onInvalidated() {
        view.refresh();
    }
}
