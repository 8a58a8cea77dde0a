/*
 * Hosts the upload/download list and can force a fresh login before showing it. A first launch
 * qualifies when it carries EXTRA_NEED_CHECK_LOGIN, auto-login is off and at most one activity is
 * counted. In that case the stored logged-in flag is cleared and LoginActivity is started for a
 * result. The list fragment is found or created in onCreate, but it is added only in onPostResume,
 * once FragmentUtil.shouldLogin reports false.
 */
package com.velviro.gadget.mypt.activity;

import android.content.Intent;
import android.os.Bundle;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.FragmentUtil;
import com.velviro.gadget.mypt.fragment.UploadDownloadListFragment;

import app.model2.AuthPreferences;

public class UploadDownloadListActivity extends ChildActivity {

    private UploadDownloadListFragment listFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the login launch below. If login is still required when it returns,
        // this screen closes instead of showing the list.
        if (requestCode == 1 && FragmentUtil.shouldLogin()) finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 必要に応じてログイン状態を解除し、ログイン画面を表示
        if (savedInstanceState == null && getIntent().getBooleanExtra("EXTRA_NEED_CHECK_LOGIN", false) && //
                !DataCache.getAppSettings().isAutoLoginEnabled() && MyptApplication.getActivityCount() <= 1) {
            AuthPreferences accountInfo = DataCache.getAccount();
            accountInfo.setAlreadyLoggedIn(false);
            DataCache.setAccount(accountInfo);
            // Mode 0 plus the original extras are forwarded, so the login screen receives the same
            // launch data.
            startActivityForResult(new Intent(this, LoginActivity.class)
                            .putExtra("EXTRA_MODE", 0)
                            .putExtras(getIntent().getExtras()),
                    1);
        }

        // A fragment restored into the content view is reused, otherwise a new one waits to be
        // added.
        listFragment = (UploadDownloadListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (listFragment == null) listFragment = UploadDownloadListFragment.newInstance();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // While login is required only the title is set, and isAdded keeps later resumes from
        // adding the fragment twice.
        if (FragmentUtil.shouldLogin()) {
            getSupportActionBar().setTitle(R.string.upload_download_list);
        } else if (!listFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, listFragment).commit();
        }
    }
}
