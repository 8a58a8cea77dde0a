package com.velviro.gadget.mypt.support;

/**
 * Told by SessionManager when the device goes online or offline.
 */
public interface AccountListener {
    void onDataChanged(boolean connected);
}
