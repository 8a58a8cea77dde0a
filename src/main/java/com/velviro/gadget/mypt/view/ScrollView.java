/*
 * Adds to the platform ScrollView one listener that is told, without any positions, each time the
 * scroll offset changes; setting null removes it.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged();
    }

    private OnScrollChangedListener scrollListener;

    public ScrollView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The superclass handles the change first; the listener must read offsets from the view
        // itself.
        if (scrollListener != null) {
            scrollListener.onScrollChanged();
        }
    }

    public void setOnScrollChangedListener(final OnScrollChangedListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
