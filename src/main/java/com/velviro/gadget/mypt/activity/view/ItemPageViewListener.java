package com.velviro.gadget.mypt.activity.view;

/**
 * Events of an ItemPageView.
 */
public interface ItemPageViewListener {

    /**
     * The page's video is prepared and can be started.
     */
    void onPageLoaded(ItemPageView view);

    /**
     * The image was zoomed; the original image is wanted.
     */
    void onPlayRequested(ItemPageView view);

    /**
     * The video stopped and the image shows again.
     */
    void onPageSettled(ItemPageView view);

    /**
     * The video started over the image.
     */
    void onPageDeselected(ItemPageView view);

    void onPageError(ItemPageView view);
}
