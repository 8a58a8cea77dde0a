/*
 * A photo info fragment for the comparison screen. It is built from a group type, a group ID and a
 * caller ID, and copies that caller ID into the inherited calledId field when it is created. It
 * also pushes its root view down by a fixed top margin taken from resources.
 */
package com.velviro.gadget.mypt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.R;

public class MyPhotoCompareItemInfoFragment extends MyPhotoItemInfoFragment {

    private static final String ARGUMENT_CALLED_ID = "ARGUMENT_CALLED_ID";

    public static MyPhotoCompareItemInfoFragment newInstance(
            int itemGroupType, String itemGroupId, String callerId) {
        Bundle args = new Bundle(3);
        args.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType);
        args.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);
        args.putString(ARGUMENT_CALLED_ID, callerId);
        MyPhotoCompareItemInfoFragment fragment = new MyPhotoCompareItemInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments set by newInstance, because getArguments() is used without a null
        // check.
        calledId = getArguments().getString(ARGUMENT_CALLED_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup messageGroup, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, messageGroup, savedInstanceState);

        // The cast assumes the inherited root view already carries margin-capable layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = (int) getResources().getDimension(R.dimen.compare_item_info_margin_top);
        view.setLayoutParams(params);

        return view;
    }
}
