package com.velviro.gadget.mypt.fragment;

import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import app.gallery.EmptyScrollListener;

/**
 * The one scroll listener of a list view, handing each scroll event on to the listeners added to
 * it, in the order they were added (a list view holds only one listener itself).
 */
public class AbsListViewScrollListenerManager extends EmptyScrollListener {

    private final List<AbsListView.OnScrollListener> mListeners = new ArrayList<>();

    public AbsListViewScrollListenerManager(AbsListView listView) {
        listView.setOnScrollListener(this);
    }

    public void addListener(AbsListView.OnScrollListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        for (AbsListView.OnScrollListener listener : mListeners) listener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (AbsListView.OnScrollListener listener : mListeners) listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
}
