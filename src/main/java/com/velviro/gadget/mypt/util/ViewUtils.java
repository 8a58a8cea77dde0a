package com.velviro.gadget.mypt.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * View helpers the activities share.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Lets go of a destroyed screen's views: drawables are detached from the views so they can be
     * collected, and plain view groups are emptied. A null root is ignored.
     */
    public static void releaseViews(View root) {
        if (root == null) {
            return;
        }
        Drawable background = root.getBackground();
        if (background != null) {
            background.setCallback(null);
        }
        if (root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseViews(group.getChildAt(i));
            }
            // An AdapterView's children belong to its adapter.
            if (!(root instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    /**
     * Hides the soft keyboard that serves the view's window.
     */
    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * For a one-line field: the enter key closes the keyboard instead of adding a line.
     */
    public static View.OnKeyListener createKeyListener() {
        return new EnterKeyListener() {
            @Override
            protected void onEnter(View v) {
                hideSoftKeyboard(v);
            }
        };
    }
}
