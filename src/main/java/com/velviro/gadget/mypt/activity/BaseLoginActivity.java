package com.velviro.gadget.mypt.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import api.nis.RequestDispatcher;

import app.broadcast.ConnectivityReceiver;
import app.model2.AppSettings;
import app.model2.AuthPreferences;
import app.util2.ErrorDialogs;

/**
 * Base of the screens that log in with a user ID and password of their own form. login() sends
 * the request and then reads the user's info; on success the account is marked logged in and
 * onLoginSuccess runs, on failure an error is shown.
 */
public abstract class BaseLoginActivity extends FragmentActivity implements RequestDispatcher.LoginListener,
        RequestDispatcher.UserInfoListener {

    /**
     * Dialog id of the progress shown while the login runs.
     */
    private static final int DIALOG_PROGRESS = 1;

    /**
     * The saved login (mail address and password) as read in onCreate.
     */
    protected AuthPreferences account;

    /**
     * The settings that hold the auto-login switch.
     */
    protected AppSettings settings;

    private boolean loginRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = DataCache.getAccount();
        settings = DataCache.getAppSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A login still running must not call back into a destroyed screen.
        RequestDispatcher.getInstance().removeListener(this);
    }

    /**
     * Starts the login. While one runs, further calls are ignored. Offline, the error is shown at
     * once.
     */
    protected void login(String userId, String password) {
        if (loginRunning) {
            return;
        }
        if (!ConnectivityReceiver.isConnected()) {
            ErrorDialogs.showErrorDialogForCode(this, getSupportFragmentManager(), -2);
            return;
        }
        loginRunning = true;
        showDialog(DIALOG_PROGRESS);
        RequestDispatcher.getInstance().login(userId, password, this);
    }

    @Override
    public void onLoginEnd(RequestDispatcher dispatcher, int messageCode) {
        if (messageCode == 0) {
            // As the login screen does: the user's info (share token among it) is read next.
            dispatcher.getUserInfo(this);
        } else {
            onGetUserInfoEnd(dispatcher, messageCode);
        }
    }

    @Override
    public void onGetUserInfoEnd(RequestDispatcher dispatcher, int messageCode) {
        loginRunning = false;
        removeDialog(DIALOG_PROGRESS);
        if (messageCode == 0) {
            onLoginSuccess();
        } else {
            ErrorDialogs.showErrorDialogForCode(this, getSupportFragmentManager(), messageCode);
        }
    }

    /**
     * Marks the saved account as logged in. Subclasses go on from here and call super first.
     */
    protected void onLoginSuccess() {
        account = DataCache.getAccount();
        account.setAlreadyLoggedIn(true);
        DataCache.setAccount(account);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.login));
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id, args);
    }
}
