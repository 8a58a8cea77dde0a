/*
 * Hosts a single MyPhotoCompareItemControlFragment in the content area and copies the launching
 * intent's EXTRA_ values into the fragment's ARGUMENT_ keys. The fragment is built only when the
 * container is empty, so recreation reuses the restored fragment and its arguments.
 */
package com.velviro.gadget.mypt.activity;

import android.os.Bundle;

import com.velviro.gadget.mypt.fragment.MyPhotoCompareItemControlFragment;

import album.model.AlbumList;

public class MyPhotoCompareItemActivity extends ChildActivity {

    private MyPhotoCompareItemControlFragment controlFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controlFragment = (MyPhotoCompareItemControlFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (controlFragment == null) {
            Bundle args = new Bundle();
            // Missing group types default to Album's ordinal and a missing index defaults to 0;
            // missing ids are passed on as null. Unlike the detail activity, this one also
            // forwards EXTRA_NEXT_ITEM_ID.
            args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal()));
            args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
            args.putInt("ARGUMENT_ITEM_GROUP_TYPE", getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal()));
            args.putString("ARGUMENT_ITEM_GROUP_ID", getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
            args.putInt("ARGUMENT_ITEM_INDEX", getIntent().getIntExtra("EXTRA_ITEM_INDEX", 0));
            args.putString("ARGUMENT_ITEM_ID", getIntent().getStringExtra("EXTRA_ITEM_ID"));
            args.putString("ARGUMENT_NEXT_ITEM_ID", getIntent().getStringExtra("EXTRA_NEXT_ITEM_ID"));
            controlFragment = new MyPhotoCompareItemControlFragment();
            controlFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, controlFragment)
                .commit();
        }
    }

}
