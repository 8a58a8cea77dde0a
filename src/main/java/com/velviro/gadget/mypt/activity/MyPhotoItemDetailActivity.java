/*
 * Hosts a MyPhotoItemDetailFragment for one item, found by the tag "TAG_ITEM" so that a restored
 * instance is reused after recreation. Back presses go to the fragment first, and the fragment can
 * consume them. Releasing Back also marks an open action mode's ActionModeInfo tag as canceled.
 */
package com.velviro.gadget.mypt.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.view.ActionMode;

import com.velviro.gadget.mypt.fragment.ActionModeInfo;
import com.velviro.gadget.mypt.fragment.MyPhotoItemDetailFragment;

import album.model.AlbumList;

public class MyPhotoItemDetailActivity extends ChildActivity {

    private MyPhotoItemDetailFragment detailFragment;
    private ActionMode actionMode;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (actionMode != null && actionMode.getTag() instanceof ActionModeInfo) {
                ((ActionModeInfo) actionMode.getTag()).setCanceled(true);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle Back, and the activity closes only when the
        // fragment returns false. onCreate assigns detailFragment on both of its paths.
        if (!detailFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so the overlay feature is set before any content view is
        // installed.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        // The lookup uses the same tag that the add call below assigns, so a restored fragment is
        // found and not duplicated.
        detailFragment = (MyPhotoItemDetailFragment) getSupportFragmentManager().findFragmentByTag("TAG_ITEM");
        if (detailFragment == null) {
            Bundle args = new Bundle();
            // Missing group types default to Album's ordinal and a missing index defaults to 0;
            // absent string extras become null arguments.
            args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal()));
            args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
            args.putInt("ARGUMENT_ITEM_GROUP_TYPE", getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal()));
            args.putString("ARGUMENT_ITEM_GROUP_ID", getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
            args.putInt("ARGUMENT_ITEM_INDEX", getIntent().getIntExtra("EXTRA_ITEM_INDEX", 0));
            args.putString("ARGUMENT_ITEM_ID", getIntent().getStringExtra("EXTRA_ITEM_ID"));
            detailFragment = new MyPhotoItemDetailFragment();
            detailFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, detailFragment, "TAG_ITEM")
                .commit();
        }
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        actionMode = null;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        actionMode = mode;
    }

}
