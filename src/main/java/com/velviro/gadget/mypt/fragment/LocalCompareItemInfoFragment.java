/*
 * Item info panel for the compare screen: it builds the inherited info view, then sets that view's
 * top margin from the compare_item_info_margin_top dimension.
 */
package com.velviro.gadget.mypt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.R;

public class LocalCompareItemInfoFragment extends LocalItemInfoFragment {

	/**
	 * Only the group type and id are stored; no parent group and no item index are passed.
	 */
	public static LocalCompareItemInfoFragment newInstance(int itemGroupType, String itemGroupId) {
		Bundle args = new Bundle(3);
		args.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType);
		args.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);
		LocalCompareItemInfoFragment frg = new LocalCompareItemInfoFragment();
		frg.setArguments(args);
		return frg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Only the top margin is replaced, and the other margins from the base layout stay as they
		// were.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		lp.topMargin = (int)getResources().getDimension(R.dimen.compare_item_info_margin_top);
		v.setLayoutParams(lp);
		return v;
	}

}
