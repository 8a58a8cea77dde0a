/*
 * Bottom bar for album sharing that holds select-all and unselect-all buttons and toggles their
 * enabled state and the bar's visibility.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velviro.gadget.mypt.R;

public class ShareAlbumBottomView extends LinearLayout {

    private FrameLayout selectAllButton;
    private FrameLayout unselectAllButton;

    public ShareAlbumBottomView(Context context) {
        super(context);
    }

    public ShareAlbumBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        selectAllButton = (FrameLayout)findViewById(R.id.select_all_button);
        unselectAllButton = (FrameLayout)findViewById(R.id.unselect_all_button);
    }

    public void setSelectAllActive() {
        // After selecting everything, only unselecting remains useful.
        selectAllButton.setEnabled(false);
        unselectAllButton.setEnabled(true);
    }

    public void setButtonsEnabled(int enabledForSelectAll, int enabledForUnselectAll) {
        // Any nonzero int enables its button; for example (1, 0) enables only select-all.
        selectAllButton.setEnabled((enabledForSelectAll != 0) ? true : false);
        unselectAllButton.setEnabled((enabledForUnselectAll != 0) ? true : false);
    }

    public void setBarVisible(boolean isVisible, int orientation) {
        // Visibility follows isVisible alone; orientation does not change the result.
        if (!isVisible) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }
}
