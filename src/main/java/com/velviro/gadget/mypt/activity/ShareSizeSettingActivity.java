/*
 * Lets the user pick one of up to four share-size rows, which are described by intent extras, and
 * returns the chosen index to the caller. onCreate restores selectedIndex from saved state or the
 * intent, and bindItems fills each row and checks the matching one. The row click handlers either
 * show dialog 234 for gated rows or call selectItem, which moves the checkmark. onOkButtonClick
 * returns selectedIndex with RESULT_OK. onSaveInstanceState keeps the choice across recreation.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

public class ShareSizeSettingActivity extends Activity {

    /**
     * Index 0–3 of the checked row. Any other value checks no row, because setItemChecked ignores
     * ids outside 0–3.
     */
    private int selectedIndex = 0;

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the one from onOkButtonClick, so the close animation
        // always replaces the default transition.
        this.overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    public void onAttentionClick(View view) {
        // Taps that arrive after finish has begun, such as a second tap right after OK, are
        // ignored.
        if (!this.isFinishing()) {
            // The attention dialog depends on EXTRA_MAY_CONTAINS_RAW_TIFF: 235 when it is true,
            // 236 otherwise. onAttentionOrgClick always uses 236.
            if (this.getIntent().getBooleanExtra("EXTRA_MAY_CONTAINS_RAW_TIFF", false)) {
                DialogHelper.showDialog(235, this);
            } else {
                DialogHelper.showDialog(236, this);
            }
        }
    }

    public void onAttentionOrgClick(View view) {
        if (!this.isFinishing()) {
            DialogHelper.showDialog(236, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.share_size_setting);

        // Saved state wins over the intent, so a choice made after launch survives rotation. The
        // intent value, default 0, is used only on first creation.
        if (savedInstanceState == null) {
            this.selectedIndex = this.getIntent().getIntExtra("EXTRA_SELECTED_INDEX", 0);
        } else {
            this.selectedIndex = savedInstanceState.getInt(SAVED_SELECTED_INDEX);
        }

        // Must run after setContentView, because bindItems looks up the views of the inflated
        // layout.
        this.bindItems();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Only the dialog ids this activity shows are built here. Any other id yields null.
        switch (id) {
            case 234:
            case 235:
            case 236:
                return DialogHelper.createDialog(id, this);
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.releaseViews(this.findViewById(R.id.root));
    }

    public void onLayout1Click(View view) {
        if (!this.isFinishing()) {
            // Row 1 is gated on membership alone: a non-gold user gets dialog 234 and the
            // selection stays as it was.
            if (!ItemRepository.getMembership().isGold()) {
                DialogHelper.showDialog(234, this);
            } else {
                this.selectItem(0);
            }
        }
    }

    public void onLayout2Click(View view) {
        if (!this.isFinishing()) {
            // Row 2 is gated on the gold2 badge that bindItems made visible, which happens when
            // needsGolds[1] is true and the user is not gold.
            if (((ImageView) this.findViewById(R.id.gold2)).getVisibility() == View.VISIBLE) {
                DialogHelper.showDialog(234, this);
            } else {
                this.selectItem(1);
            }
        }
    }

    public void onLayout3Click(View view) {
        if (!this.isFinishing()) {
            // Rows 3 and 4 have no gold gate.
            this.selectItem(2);
        }
    }

    public void onLayout4Click(View view) {
        if (!this.isFinishing()) {
            this.selectItem(3);
        }
    }

    public void onOkButtonClick(View view) {
        if (!this.isFinishing()) {
            // The result uses the same key as the input extra, so the caller can pass the returned
            // index straight back on the next launch.
            this.setResult(RESULT_OK, new Intent().putExtra("EXTRA_SELECTED_INDEX", this.selectedIndex));
            this.finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_SELECTED_INDEX, this.selectedIndex);
    }

    private void bindItems() {
        // images and needsGolds must be non-null with at least two entries, and texts must be at
        // least as long as images. The length of images alone decides whether rows 3 and 4 appear.
        int[] images = this.getIntent().getIntArrayExtra("EXTRA_IMAGES");
        int[] texts = this.getIntent().getIntArrayExtra("EXTRA_TEXTS");
        boolean[] needsGolds = this.getIntent().getBooleanArrayExtra("EXTRA_NEEDS_GOLDS");
        boolean containsNoThumbRawTiff = this.getIntent().getBooleanExtra("EXTRA_CONTAINS_NO_THUMB_RAW_TIFF", false);
        // attention1 shows only for the no-thumb flag, while attention2–4 show when either raw
        // flag is set.
        boolean mayContainsRawTiff = this.getIntent().getBooleanExtra("EXTRA_MAY_CONTAINS_RAW_TIFF", false);
        // enabled is recomputed for each gated row: it is true when the row needs no gold or the
        // user is gold. A disabled row gets dimmed text, a visible gold badge and a transparent
        // background instead of the stateful one.
        boolean enabled;

        // 1
        enabled = !needsGolds[0] || ItemRepository.getMembership().isGold();
        ((ImageView) this.findViewById(R.id.image1)).setImageResource(images[0]);
        ((TextView) this.findViewById(R.id.text1)).setText(texts[0]);
        ((TextView) this.findViewById(R.id.text1)).setEnabled(enabled);
        ((ImageView) this.findViewById(R.id.attention1)).setVisibility(containsNoThumbRawTiff ? View.VISIBLE : View.GONE);
        ((ImageView) this.findViewById(R.id.attention1)).setEnabled(enabled);
        ((ImageView) this.findViewById(R.id.gold1)).setVisibility(enabled ? View.GONE : View.VISIBLE);
        ((LinearLayout) this.findViewById(R.id.layout1)).setBackgroundResource(
            enabled ? R.drawable.background_list_row_transparent_stateful : android.R.color.transparent);
        // Only the row matching selectedIndex is checked. For example, selectedIndex 2 leaves rows
        // 1 and 2 unchecked and checks row 3 further down.
        this.setItemChecked(0, this.selectedIndex == 0);

        // 2
        enabled = !needsGolds[1] || ItemRepository.getMembership().isGold();
        ((ImageView) this.findViewById(R.id.image2)).setImageResource(images[1]);
        ((TextView) this.findViewById(R.id.text2)).setText(texts[1]);
        ((TextView) this.findViewById(R.id.text2)).setEnabled(enabled);
        ((ImageView) this.findViewById(R.id.attention2)).setVisibility(mayContainsRawTiff || containsNoThumbRawTiff ? View.VISIBLE : View.GONE);
        ((ImageView) this.findViewById(R.id.attention2)).setEnabled(enabled);
        ((ImageView) this.findViewById(R.id.gold2)).setVisibility(enabled ? View.GONE : View.VISIBLE);
        ((LinearLayout) this.findViewById(R.id.layout2)).setBackgroundResource(
            enabled ? R.drawable.background_list_row_transparent_stateful : android.R.color.transparent);
        this.setItemChecked(1, this.selectedIndex == 1);

        // 3
        if (images.length > 2) {
            ((ImageView) this.findViewById(R.id.image3)).setImageResource(images[2]);
            ((TextView) this.findViewById(R.id.text3)).setText(texts[2]);
            ((ImageView) this.findViewById(R.id.attention3)).setVisibility(mayContainsRawTiff || containsNoThumbRawTiff ? View.VISIBLE : View.GONE);
            ((LinearLayout) this.findViewById(R.id.layout3)).setBackgroundResource(R.drawable.background_list_row_transparent_stateful);
            // Rows 3 and 4 always get the stateful background, since they are never gold-gated.
            this.setItemChecked(2, this.selectedIndex == 2);
        } else {
            ((LinearLayout) this.findViewById(R.id.layout3)).setVisibility(View.GONE);
        }

        // 4
        if (images.length > 3) {
            ((ImageView) this.findViewById(R.id.image4)).setImageResource(images[3]);
            ((TextView) this.findViewById(R.id.text4)).setText(texts[3]);
            ((ImageView) this.findViewById(R.id.attention4)).setVisibility(mayContainsRawTiff || containsNoThumbRawTiff ? View.VISIBLE : View.GONE);
            ((LinearLayout) this.findViewById(R.id.layout4)).setBackgroundResource(R.drawable.background_list_row_transparent_stateful);
            // When images has three entries, row 4 is hidden, and a selectedIndex of 3 then leaves
            // no visible row checked.
            this.setItemChecked(3, this.selectedIndex == 3);
        } else {
            ((LinearLayout) this.findViewById(R.id.layout4)).setVisibility(View.GONE);
        }
    }

    private void selectItem(int index) {
        // Selecting the current index is a no-op. Moving from 0 to 2 unchecks text1, checks text3
        // and sets selectedIndex to 2.
        if (this.selectedIndex != index) {
            this.setItemChecked(this.selectedIndex, false);
            this.setItemChecked(index, true);
            this.selectedIndex = index;
        }
    }

    /**
     * Ids 0–3 map to text1–text4, so the layout must declare those views as CheckedTextView. Any
     * other id does nothing.
     */
    private void setItemChecked(int id, boolean checked) {
        switch (id) {
            case 0:
                ((CheckedTextView) this.findViewById(R.id.text1)).setChecked(checked);
                break;
            case 1:
                ((CheckedTextView) this.findViewById(R.id.text2)).setChecked(checked);
                break;
            case 2:
                ((CheckedTextView) this.findViewById(R.id.text3)).setChecked(checked);
                break;
            case 3:
                ((CheckedTextView) this.findViewById(R.id.text4)).setChecked(checked);
                break;
        }
    }

    /**
     * Bundle key under which onSaveInstanceState stores selectedIndex.
     */
    private static final String SAVED_SELECTED_INDEX = "STATE_KEY_POSITION";
}
