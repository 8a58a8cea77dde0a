package com.velviro.gadget.mypt.activity;

import android.text.TextWatcher;

/**
 * A text watcher that acts only once the text has changed.
 */
abstract class AfterTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
