/*
 * Shows a transfer record's grid, choosing one of two fragments by the record's flag on each
 * resume. The record id and title come from the intent's EXTRA_ID and EXTRA_TITLE and are passed
 * to whichever fragment is chosen.
 */
package com.velviro.gadget.mypt.activity;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.UploadedDownloadedGridFragment;
import com.velviro.gadget.mypt.fragment.UploadingDownloadingGridFragment;

import app.model2.TransferRecord;

public class UploadDownloadActivity extends ChildActivity {

    //-- Override
    @Override
    protected void onResume() {
        super.onResume();
        // -1 is the fallback id when the extra is absent.
        TransferRecord mediaItem = DataCache.getRecord(getIntent().getLongExtra("EXTRA_ID", -1L));
        // Flags 0, 1, 2, 3, 4 and 9 select UploadingDownloadingGridFragment. Any other value, such
        // as 5, selects UploadedDownloadedGridFragment.
        if (mediaItem.getFlag() != 0 &&
                mediaItem.getFlag() != 3 &&
                mediaItem.getFlag() != 9 &&
                mediaItem.getFlag() != 1 &&
                mediaItem.getFlag() != 2 &&
                mediaItem.getFlag() != 4) {
            // Returning when the tagged fragment exists keeps resumes from rebuilding it. If the
            // flag changed since the last resume, replace swaps in the other fragment.
            if (getSupportFragmentManager().findFragmentByTag("TAG_UPLOADED_DOWNLOADED") != null) return;
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, UploadedDownloadedGridFragment.newInstance(getIntent().getLongExtra("EXTRA_ID", -1L), getIntent().getStringExtra("EXTRA_TITLE")), "TAG_UPLOADED_DOWNLOADED")
                    .commit();
        } else {
            if (getSupportFragmentManager().findFragmentByTag("TAG_UPLOADING_DOWNLOADING") != null) return;
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, UploadingDownloadingGridFragment.newInstance(getIntent().getLongExtra("EXTRA_ID", -1L), getIntent().getStringExtra("EXTRA_TITLE")), "TAG_UPLOADING_DOWNLOADING")
                    .commit();
        }
    }
}
