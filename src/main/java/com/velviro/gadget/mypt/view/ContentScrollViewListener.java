package com.velviro.gadget.mypt.view;

/**
 * Told when a ContentScrollView opened or closed its content.
 */
public interface ContentScrollViewListener {

    void onContentScrolled(ContentScrollView contentScrollView);
}
