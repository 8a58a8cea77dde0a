package com.velviro.gadget.mypt.view;

/**
 * Callbacks of a ScrollGuideView.
 */
public interface ScrollGuideListener {

    /**
     * The user moved the guide to another position.
     */
    void onScrollGuidePositionChanged(ScrollGuideView source, int position, int previousPosition);

    /**
     * 1 while the guide is being dragged, 0 when it is released.
     */
    void onScrollGuideStateChanged(ScrollGuideView source, int state);
}
