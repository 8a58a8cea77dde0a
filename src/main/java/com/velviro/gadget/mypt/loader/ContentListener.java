package com.velviro.gadget.mypt.loader;

/**
 * Common type of every ImageLoader callback, so that removeListener and cancel take any of them.
 */
public interface ContentListener {
}
