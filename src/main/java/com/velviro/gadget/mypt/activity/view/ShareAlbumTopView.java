/*
 * Title bar for album sharing. It shows a selection prompt or count, enables the share block once
 * something is chosen, and styles its button according to a mode set in setup. setup resets the
 * title to zero selections.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.view.AutoResizableTextView;

public class ShareAlbumTopView extends LinearLayout {

    private AutoResizableTextView titleView;
    private FrameLayout shareBlock;
    private TextView shareButton;

    public ShareAlbumTopView(Context context) {
        super(context);
    }

    public ShareAlbumTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (AutoResizableTextView)findViewById(R.id.title);
        shareBlock = (FrameLayout)findViewById(R.id.share_block);
        shareButton = (TextView)findViewById(R.id.share);
    }

    public void setup(int mode) {
        // Mode 0 gives a white Upload button; any other mode gives a blue OK button.
        if (mode == 0) {
            shareButton.setBackgroundResource(R.drawable.text_button_white_stateful);
            shareButton.setText(R.string.upload);
            shareButton.setTextColor(getResources().getColorStateList(R.color.text_button_white_stateful));
        } else {
            shareButton.setBackgroundResource(R.drawable.text_button_blue_stateful);
            shareButton.setText(R.string.ok);
            shareButton.setTextColor(getResources().getColorStateList(R.color.text_button_blue_stateful));
        }
        setSelectedItemCount(0);
    }

    public void setSelectedItemCount(int checkedCount) {
        // Zero shows the select prompt and disables sharing; a count of 3 fills the
        // images_selected format with 3 and enables it.
        if (checkedCount == 0) {
            titleView.setText(R.string.select_image);
            shareBlock.setEnabled(false);
        } else {
            titleView.setText(getResources().getString(R.string.images_selected, checkedCount));
            shareBlock.setEnabled(true);
        }
    }

    public void setAlbumSelected() {
        // Selecting the whole album enables sharing without an image count.
        titleView.setText(R.string.album_selected);
        shareBlock.setEnabled(true);
    }
}
