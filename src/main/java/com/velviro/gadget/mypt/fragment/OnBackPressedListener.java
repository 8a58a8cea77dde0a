/*
 * Lets a fragment consume a back press, returning true when handled.
 */
package com.velviro.gadget.mypt.fragment;

public interface OnBackPressedListener {
    boolean onBackPressed();
}
