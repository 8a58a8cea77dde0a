package com.velviro.gadget.mypt.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.fragment.CompleteShareUrlFragment;
import com.velviro.gadget.mypt.fragment.ConfirmShareAlbumFragment;

import app.model.ShareSettings;

/**
 * Shares an album, or items put into a new album: the share settings first, then sending by mail
 * or the share URL. On tablets it is a modal window.
 */
public class ShareActivity extends NewAccountModalWindowActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getContentId(), ConfirmShareAlbumFragment.newInstance(
                            getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 65548),
                            getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"),
                            getIntent().getStringArrayExtra("EXTRA_ITEM_ID_LIST"),
                            "true".equals(getIntent().getStringExtra("EXTRA_POSTED_PHOTOS")),
                            "true".equals(getIntent().getStringExtra("EXTRA_POSTED_PHOTOS_ALBUM")),
                            (ShareSettings) getIntent().getSerializableExtra("EXTRA_SHARE_INFO")))
                    .commit();
        }
    }

    /**
     * Fits the modal window to the screen shown, named by its fragment tag: the short share URL
     * screen takes only the height it needs, the others the full height.
     */
    public void updateWindowHeight(String tag) {
        setWindowHeight(CompleteShareUrlFragment.TAG_COMPLETE_SHARE_URL.equals(tag)
                ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
