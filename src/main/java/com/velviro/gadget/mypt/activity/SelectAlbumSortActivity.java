/*
 * Lists the sort keys for one album, checks the album's current key, and returns the chosen key
 * and order to the caller. When the album cannot be sorted by user order, the adapter gets one row
 * fewer, which hides UserOrder because it is the last key. Tapping the current key flips the
 * order; tapping another key keeps the album's current order.
 */
package com.velviro.gadget.mypt.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.util.ViewUtils;

public class SelectAlbumSortActivity extends ListActivity {

	/**
	 * UserOrder must stay last, because hiding it works by dropping the final row.
	 */
	static final String[] SORT_KEYS = { "FileName", "UploadDate", "ShotDate", "FileSize", "FileFormat", "Rating", "UserOrder" };
	// Analytics event codes, one per entry of SORT_KEYS
	static final int[] SORT_CODES = { 21, 22, 23, 24, 25, 26, 27 };

	ListView sortListView;
	SortAdapter sortAdapter;
	ItemGroup albumGroup;

	String sortOrder;

	/**
	 * A sort key not found in SORT_KEYS falls back to position 0, FileName. The adapter is set
	 * before the item is checked.
	 */
	void highlightCurrentSort() {
		String sortKey = albumGroup.getSortBy();

		int currentPosition = 0;
		for (int i = 0, n = SORT_KEYS.length; i < n; i++) {
			if (SORT_KEYS[i].equals(sortKey)) {
				currentPosition = i;
				break;
			}
		}
		sortListView.setAdapter(sortAdapter);
		sortListView.setItemChecked(currentPosition, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_album_sort);

		Intent intent = getIntent();
		int albumType = intent.getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13);
		String albumId = intent.getStringExtra("EXTRA_ITEM_GROUP_ID");
		albumGroup = ItemRepository.getItemGroup(albumType, albumId);

		sortListView = getListView();
		sortAdapter = new SortAdapter(this, albumGroup.isUserOrderSortable() ? SORT_KEYS.length : SORT_KEYS.length - 1);

		sortOrder = albumGroup.getSortOrder();
		highlightCurrentSort();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sortListView.setAdapter(null);
		sortAdapter = null;
		ViewUtils.releaseViews(findViewById(R.id.root));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		// There are no header rows, so pos indexes both arrays directly.
		Analytics.trackEvent( SORT_CODES[pos]);
		// E.g. an album sorted ShotDate desc returns asc when ShotDate is tapped, and Rating desc
		// when Rating is tapped.
		if (!SORT_KEYS[pos].equals(albumGroup.getSortBy())) {
			sortOrder = albumGroup.getSortOrder();
		}
		else if ("desc".equals(albumGroup.getSortOrder())) {
			sortOrder = "asc";
		}
		else {
			sortOrder = "desc";
		}

		sortListView.setItemChecked(pos, true);
		sortAdapter.notifyDataSetChanged();

		Intent intent = new Intent();
		intent.putExtra("EXTRA_SORT_BY", SORT_KEYS[pos]);
		intent.putExtra("EXTRA_SORT_ORDER", sortOrder);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
	}

	public void onCancelButtonClick(View v) {
		onBackPressed();
	}

}
