/*
 * Base layout that ties a DataAdapter to a cache of views kept by position in a ViewRecycler.
 * Whenever the adapter is replaced or reports a change or invalidation, the cache is discarded.
 * Subclasses store and fetch views through setViewAt and getViewAt. setAdapter moves the one
 * observer made at construction from the old adapter to the new one, so only the current adapter
 * can clear the cache.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;

import adapter.DataAdapter;
import app.util2.ViewRecycler;

public abstract class AdapterLayout<T extends DataAdapter> extends FlingScrollLayout {

    private T adapter;
    private ViewRecycler recycler;
    private AdapterDataObserver observer;

    public AdapterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public AdapterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        recycler = new ViewRecycler();
        observer = new AdapterDataObserver();
    }

    public T getAdapter() {
        return adapter;
    }

    /**
     * The old adapter is unregistered before reassignment, so it can no longer clear this layout's
     * views later. Passing null detaches the layout and registers nothing.
     */
    public void setAdapter(T adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);

        this.adapter = adapter;

        if (this.adapter != null)
            this.adapter.registerDataSetObserver(observer);

        clearViews();
    }

    protected void setViewAt(int position, View view) {
        recycler.addScrapView(position, view);
    }

    protected View getViewAt(int position) {
        return recycler.getScrapView(position);
    }

    protected void clearViews() {
        recycler.clearScrapViews();
    }

    private class AdapterDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            clearViews();
        }

        @Override
        public void onInvalidated() {
            clearViews();
        }
    }
}
