/*
 * Lets the user choose which share apps are shown, using a checkable list with one header row.
 * onCreate loads the share apps and their stored hidden indexes into a baseline list and a working
 * copy, both restored from saved state when the activity is recreated. List clicks toggle entries
 * in the working copy. The complete button saves it, sends an analytics event for each app whose
 * visibility changed against the baseline, then finishes with a slide animation.
 */
package com.velviro.gadget.mypt.activity;

import android.app.ListActivity;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;

import app.util2.ShareTargets;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.util.StringUtils;
import com.velviro.gadget.mypt.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareAppSettingActivity extends ListActivity {

	private static final String STATE_KEY_OLD_HIDDEN_SHARE_APP_INDEX_LIST = "STATE_KEY_OLD_HIDDEN_SHARE_APP_INDEX_LIST";
	private static final String STATE_KEY_HIDDEN_SHARE_APP_INDEX_LIST = "STATE_KEY_HIDDEN_SHARE_APP_INDEX_LIST";

	ListView listView;
	ShareAppAdapter adapter;
	List<ResolveInfo> shareApps;
	ArrayList<Integer> oldHiddenIndexes;
	ArrayList<Integer> hiddenIndexes;

	/**
	 * The header takes list position 0, so app index i is checked at position i + 1; an app is
	 * checked when it is not hidden.
	 */
	void setupList() {
		// ヘッダ
		listView.addHeaderView(getLayoutInflater().inflate(R.layout.share_app_setting_header, null), null, false);

		// アダプタ設定
		setListAdapter(this.adapter);

		// 選択結果反映
		for (int i = 0; i < shareApps.size(); i++)
			listView.setItemChecked(i + 1, !hiddenIndexes.contains(i));
	}

	// Sends the analytics event matching the app whose visibility changed
	void logShareAppChange(String packageName, boolean showHide) {
		// showHide is true when the app became shown; apps matched only by isOtherShareApp send
		// one event in either direction.
		if (ShareTargets.isFacebook(packageName))
			Analytics.trackEvent(showHide ? 45 : 46);
		else if (ShareTargets.isTwitter(packageName))
			Analytics.trackEvent(showHide ? 47 : 48);
		else if (StringUtils.isGmail(packageName))
			Analytics.trackEvent(showHide ? 49 : 50);
		else if (StringUtils.isMyptTomo(packageName))
			Analytics.trackEvent(showHide ? 51 : 52);
		else if (StringUtils.isOtherShareApp(packageName))
			Analytics.trackEvent(53);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.scroll_horizontally_close_enter,
				R.anim.scroll_horizontally_close_exit);
	}

	/**
	 * Saves first, then compares the two lists in both directions so that each changed app is
	 * logged exactly once.
	 */
	public void onCompleteButtonClick(View v) {
		StringUtils.saveHiddenShareAppIndexes(shareApps, hiddenIndexes);

		// 変更を解析送信
		for (Integer index : oldHiddenIndexes)
			if (!hiddenIndexes.contains(index))
				logShareAppChange(shareApps.get(index).activityInfo.packageName, true);
		// Indexes present only in the working copy were newly hidden.
		for (Integer index : hiddenIndexes)
			if (!oldHiddenIndexes.contains(index))
				logShareAppChange(shareApps.get(index).activityInfo.packageName, false);

		this.setResult(RESULT_OK);
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_app_setting);

		listView = this.getListView();
		adapter = new ShareAppAdapter(this);
		shareApps = StringUtils.getShareApps();
		oldHiddenIndexes = StringUtils.getHiddenShareAppIndexes(shareApps);
		// A separate copy keeps the baseline fixed: with baseline [2], tapping app 2 leaves the
		// working copy empty, and completion logs app 2 as shown.
		hiddenIndexes = new ArrayList<Integer>(oldHiddenIndexes);

		// Saved lists replace the freshly loaded ones so unsaved toggles survive recreation.
		if (savedInstanceState != null) {
			oldHiddenIndexes = savedInstanceState
					.getIntegerArrayList(STATE_KEY_OLD_HIDDEN_SHARE_APP_INDEX_LIST);
			hiddenIndexes = savedInstanceState.getIntegerArrayList(STATE_KEY_HIDDEN_SHARE_APP_INDEX_LIST);
		}

		setupList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		adapter = null;
		setListAdapter(null);
		ViewUtils.releaseViews(findViewById(R.id.root));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Integer.valueOf makes remove match by value rather than by position.
		if (hiddenIndexes.contains(position - 1))
			hiddenIndexes.remove(Integer.valueOf(position - 1));
		else
			hiddenIndexes.add(Integer.valueOf(position - 1));
	}

	@Override
	protected void onResume() {
		super.onResume();

		Analytics.trackPage(37);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putIntegerArrayList(STATE_KEY_OLD_HIDDEN_SHARE_APP_INDEX_LIST, oldHiddenIndexes);
		outState.putIntegerArrayList(STATE_KEY_HIDDEN_SHARE_APP_INDEX_LIST, hiddenIndexes);
	}
}
