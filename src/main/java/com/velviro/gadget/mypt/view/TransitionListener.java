package com.velviro.gadget.mypt.view;

import android.widget.ImageView;

/**
 * Callbacks of an ItemTransitionHelper.
 */
public interface TransitionListener {

    /**
     * The image of the cell at helper.getFromPosition() that is to be dragged, or null to refuse
     * the drag.
     */
    ImageView getTransitionView(ItemTransitionHelper helper);

    /**
     * The image was dropped on another cell (helper.getToPosition()).
     */
    void onTransitionEnded(ItemTransitionHelper helper);

    /**
     * The drag ended without a move.
     */
    void onTransitionCancelled(ItemTransitionHelper helper);
}
