package com.velviro.gadget.mypt.activity.view;

/**
 * Events of an ItemPageView.
 */
public interface ItemPageViewListener {

    /**
     * The page's video is prepared and can be started.
     */
    void onVideoPrepared(ItemPageView view);

    /**
     * The image was zoomed; the original image is wanted.
     */
    void onImageZoomed(ItemPageView view);

    /**
     * The video stopped and the image shows again.
     */
    void onVideoStopped(ItemPageView view);

    /**
     * The video started over the image.
     */
    void onVideoStarted(ItemPageView view);

    void onPageError(ItemPageView view);
}
