package com.velviro.gadget.mypt.util;

import android.view.KeyEvent;
import android.view.View;

/**
 * Takes the enter key of a one-line field: it adds no line, and onEnter runs when the key is let
 * go. Other keys are left to the field.
 */
public abstract class EnterKeyListener implements View.OnKeyListener {

    protected abstract void onEnter(View v);

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            onEnter(v);
        }
        return true;
    }
}
