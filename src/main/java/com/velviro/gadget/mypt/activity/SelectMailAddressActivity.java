/*
 * Shows the addresses passed in EXTRA_MAILADDRESS_LIST as a single-choice list and returns the
 * chosen one as EXTRA_MAILADDRESS when OK is pressed. The chosen position lives in selectedIndex,
 * which a row click updates and which saved state keeps across recreation. Back or cancel finishes
 * without setting a result.
 */
package com.velviro.gadget.mypt.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.util.ViewUtils;

public class SelectMailAddressActivity extends ListActivity {

    private static final String STATE_KEY_SELECTED_INDEX = "STATE_KEY_SELECTED_INDEX";

    private String[] mailAddresses;
    /**
     * Starts at 0, so the first address is preselected until a click or restored state changes it.
     */
    private int selectedIndex;

    boolean isSelected(int position) {
        return (position == selectedIndex);
    }

    @Override
    public void finish() {
        // Every finish path, including back, gets the vertical closing animation.
        super.finish();
        overridePendingTransition(R.anim.scroll_vertically_close_enter,
                R.anim.scroll_vertically_close_exit);
    }

    public void onCancelButtonClick(View v) {
        // Ignores taps that arrive after the activity has begun finishing.
        if (!isFinishing()) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_mail_address);
        mailAddresses = getIntent().getStringArrayExtra("EXTRA_MAILADDRESS_LIST");
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt(STATE_KEY_SELECTED_INDEX);
        }
        setListAdapter(new MailAddressAdapter(this, this, mailAddresses));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setListAdapter(null);
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        selectedIndex = position;
        ((MailAddressAdapter) getListAdapter()).notifyDataSetChanged();
    }

    public void onOkButtonClick(View v) {
        if (!isFinishing()) {
            // Returns the address at selectedIndex to the caller, then closes.
            setResult(RESULT_OK, new Intent()
                    .putExtra("EXTRA_MAILADDRESS", mailAddresses[selectedIndex]));
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_SELECTED_INDEX, selectedIndex);
    }
}
