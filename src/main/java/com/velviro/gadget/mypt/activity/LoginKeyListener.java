package com.velviro.gadget.mypt.activity;

import android.view.View;

import com.velviro.gadget.mypt.util.EnterKeyListener;

/**
 * The enter key in the password field logs in, as the login button does.
 */
final class LoginKeyListener extends EnterKeyListener {

    private final ManualLoginActivity activity;

    LoginKeyListener(ManualLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onEnter(View v) {
        activity.submitLogin();
    }
}
