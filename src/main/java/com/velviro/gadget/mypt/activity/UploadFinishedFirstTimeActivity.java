/*
 * Shows the first-upload-finished dialog: when launched with action UPLOAD_FINISHED_FIRST_TIME it
 * shows UploadFinishedFirstTimeDialogFragment built from the matching message info.
 */
package com.velviro.gadget.mypt.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.UploadFinishedFirstTimeDialogFragment;

public class UploadFinishedFirstTimeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calling equals on the literal lets a null action simply fail the test. Any other action
        // leaves the activity empty.
        if (("UPLOAD_FINISHED_FIRST_TIME").equals(getIntent().getAction())) {
            UploadFinishedFirstTimeDialogFragment.newInstance(
                            new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.UPLOAD_FINISHED_FIRST_TIME),
                            null,
                            0)
                    .show(getSupportFragmentManager(), null);
        }
    }
}
