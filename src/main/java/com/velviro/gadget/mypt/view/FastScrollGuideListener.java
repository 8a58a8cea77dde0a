package com.velviro.gadget.mypt.view;

/**
 * Callbacks of a FastScrollGuideView.
 */
public interface FastScrollGuideListener {

    /**
     * Text shown in the guide for the item at position; null shows no bubble.
     */
    String getGuideText(FastScrollGuideView view, int position);

    void onFastScrollShown(FastScrollGuideView view);

    void onFastScrollHidden(FastScrollGuideView view);
}
