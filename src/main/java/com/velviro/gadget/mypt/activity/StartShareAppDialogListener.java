package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

/**
 * OK on the dialog that announces the share app: the app chosen earlier is started with the
 * share URL (after the comment typed for the share, if any). Its return ends the share screen.
 */
final class StartShareAppDialogListener implements DialogInterface.OnClickListener {

    private final StartShareAppActivity activity;

    StartShareAppDialogListener(StartShareAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent source = activity.getIntent();
        String comment = source.getStringExtra("EXTRA_INPUTED_COMMENT");
        String text = TextUtils.isEmpty(comment) ? activity.shareComment : comment + "\n" + activity.shareComment;
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setClassName(source.getStringExtra("EXTRA_SHARE_PACKAGE_NAME"),
                        source.getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"))
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        // Leaving for the share app is not a cancel of the share.
        activity.isPaused = true;
        activity.startActivityForResult(intent, 1);
    }
}
