package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import adapter.DraggableViewAdapter;

/**
 * Fixes the adapter type to DraggableViewAdapter. The listeners are only stored here for subclasses to
 * call. Passing null clears them.
 */
public abstract class ItemListView extends AdapterLayout<DraggableViewAdapter> {

    protected OnDragListener dragListener;
    protected OnItemClickListener itemClickListener;

    public ItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnDragListener {

        void onDrag(ItemListView view, int fromPosition, int toPosition);
    }

    public interface OnItemClickListener {

        void onItemClick(ItemListView view, View child, int position, long id);
    }
}
