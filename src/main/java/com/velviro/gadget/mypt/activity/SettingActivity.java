/*
 * A generic single-choice settings screen configured entirely by intent extras: title, optional
 * subtitle, options array resource, starting index, analytics page id and per-option event ids. A
 * subtitle becomes a list header at position 0, which shifts every option down by one. For that
 * reason the incoming index is increased by one and the returned index is decreased by one.
 * Complete records the chosen option's event and returns EXTRA_SELECTED_INDEX with RESULT_OK.
 */
package com.velviro.gadget.mypt.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.util.ViewUtils;

public class SettingActivity extends ListActivity {

    /**
     * String resource id of the subtitle; 0 means no header, so list positions equal option
     * indexes.
     */
    int subtitleResId;

    private void initList(int position) {
        ((TextView) findViewById(R.id.title)).setText(getIntent().getIntExtra("EXTRA_TITLE", 0));

        if (subtitleResId != 0) {
            TextView header = (TextView) getLayoutInflater().inflate(R.layout.setting_header, null);
            header.setText(subtitleResId);
            // A non-selectable header at position 0, which is the reason for the one-position
            // shift.
            getListView().addHeaderView(header, null, false);
        }
        setListAdapter(new SettingItemAdapter(this, this,
                getResources().getStringArray(getIntent().getIntExtra("EXTRA_ITEM_LIST", 0))));
        // Marks the starting option as checked; the position passed in already includes the header
        // offset.
        getListView().setItemChecked(position, true);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.scroll_horizontally_close_enter,
                R.anim.scroll_horizontally_close_exit);
    }

    public void onCompleteButtonClick(View v) {
        // With a subtitle, checked position 2 gives index 1; without one, the position is the
        // index.
        int selectedIndex = getListView().getCheckedItemPosition() - ((subtitleResId != 0) ? 1 : 0);

        // The event array is indexed by option, so it needs an entry for every option in the list.
        Analytics.trackEvent(getIntent().getIntArrayExtra("EXTRA_EVENT_ID_LIST")[selectedIndex]);

        Intent intent = new Intent();
        intent.putExtra("EXTRA_SELECTED_INDEX", selectedIndex);
        setResult(RESULT_OK, intent);
        // Goes through back handling, which ends in finish and its horizontal closing animation.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        subtitleResId = getIntent().getIntExtra("EXTRA_SUBTITLE", 0);
        int selectedIndex = getIntent().getIntExtra("EXTRA_SELECTED_INDEX", 0) +
                ((subtitleResId != 0) ? 1 : 0);

        initList(selectedIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setListAdapter(null);
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing page id is reported as -1.
        Analytics.trackPage(getIntent().getIntExtra("EXTRA_PAGE_ID", -1));
    }
}
