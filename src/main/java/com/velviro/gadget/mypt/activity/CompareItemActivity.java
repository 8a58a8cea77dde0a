/*
 * Hosts a MyPhotoItemDetailFragment that fills the activity's whole content area. It copies the
 * parent group, group and index extras from the launching intent into the fragment's arguments.
 * When the activity is recreated, the fragment manager already holds the fragment, so the existing
 * one is reused.
 */
package com.velviro.gadget.mypt.activity;

import android.os.Bundle;

import com.velviro.gadget.mypt.fragment.MyPhotoItemDetailFragment;

public class CompareItemActivity extends ChildActivity {

    private MyPhotoItemDetailFragment       fragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookup finds a fragment that survived recreation, so only a fresh start builds and
        // adds one. Adding it again would stack two detail fragments in the same container.
        this.fragment = (MyPhotoItemDetailFragment) this.getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (this.fragment == null) {
            final Bundle args = new Bundle();
            // If an extra is missing, both group types fall back to the same default, and the
            // index falls back to 0, the first item.
            args.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", this.getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 65548));
            args.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", this.getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
            args.putInt("ARGUMENT_ITEM_GROUP_TYPE", this.getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 65548));
            args.putString("ARGUMENT_ITEM_GROUP_ID", this.getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
            args.putInt("ARGUMENT_ITEM_INDEX", this.getIntent().getIntExtra("EXTRA_ITEM_INDEX", 0));

            this.fragment = new MyPhotoItemDetailFragment();
            this.fragment.setArguments(args);
            this.getSupportFragmentManager().beginTransaction().add(android.R.id.content, this.fragment).commit();
        }
    }

}
