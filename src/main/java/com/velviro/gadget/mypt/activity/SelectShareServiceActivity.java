/*
 * Asks the user to confirm sharing. The message is singular when EXTRA_IMAGE_NUM is 1 or missing
 * and plural otherwise. The share button opens dialog 150, which lists the targets from
 * ShareTargets and reports choices to a ShareTargetListener. onConfigurationChanged inflates the
 * layout again and sets the message the same way onCreate does.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;

import app.util2.ShareTargets;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

import java.util.ArrayList;

public class SelectShareServiceActivity extends Activity {

    @Override
    public void finish() {
        super.finish();
        // Finishes with no transition animation.
        overridePendingTransition(0, 0);
    }

    public void onCancelButtonClick(View v) {
        onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setContentView replaces the old views, so the message text has to be set again here.
        setContentView(R.layout.select_share_service);
        // Any count other than 1, including 0, selects the plural message.
        if (getIntent().getIntExtra("EXTRA_IMAGE_NUM", 1) == 1) {
            TextView confirm = (TextView) findViewById(R.id.textView);
            confirm.setText(R.string.confirm_share_item);
        } else {
            TextView confirm = (TextView) findViewById(R.id.textView);
            confirm.setText(R.string.confirm_share_items);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_share_service);
        if (getIntent().getIntExtra("EXTRA_IMAGE_NUM", 1) == 1) {
            TextView confirm = (TextView) findViewById(R.id.textView);
            confirm.setText(R.string.confirm_share_item);
        } else {
            TextView confirm = (TextView) findViewById(R.id.textView);
            confirm.setText(R.string.confirm_share_items);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch(id) {
        case 150:
            // The same list object goes to both the dialog and the listener, so both work from the
            // same entries.
            ArrayList serviceList = ShareTargets.getShareTargets();
            dialog = DialogHelper.createDialog(id, this, serviceList, false,
                    new ShareTargetListener(this, serviceList));
            break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    public void onShareButtonClick(View v) {
        // No dialog is opened once the activity is finishing.
        if (!isFinishing()) {
            DialogHelper.showDialog(150, this);
        }
    }
}
