/*
 * Bottom action bar for categories. Its action panel is looked up in onFinishInflate, and the show
 * and hide methods switch the move and delete buttons together with the bar itself. showActions
 * also disables every button until the caller enables them. hideActions and hide do the same
 * thing, and the download button's visibility is never changed here.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.velviro.gadget.mypt.R;

public class CategoryBottomView extends LinearLayout {

    /**
     * Set in onFinishInflate; every method below depends on it.
     */
    private View actionPanel;

    public CategoryBottomView(Context context) {
        super(context);
    }

    public CategoryBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * アクションを非表示にします
     */
    public void hideActions() {

        actionPanel.findViewById(R.id.move).setVisibility(GONE);
        actionPanel.findViewById(R.id.delete).setVisibility(GONE);
        setVisibility(GONE);
    }

    /**
     * アクションボタンの有効状態を設定します
     */
    public void setActionEnabled(boolean canMove, boolean canDownload, boolean canDelete) {
        actionPanel.findViewById(R.id.move).setEnabled(canMove);
        actionPanel.findViewById(R.id.download).setEnabled(canDownload);
        actionPanel.findViewById(R.id.delete).setEnabled(canDelete);
    }

    /**
     * 下部のアクションを表示し、ボタンを無効にします
     */
    public void showActions() {

        actionPanel.findViewById(R.id.move).setVisibility(VISIBLE);
        actionPanel.findViewById(R.id.delete).setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        // All three buttons start disabled until setActionEnabled is called.
        setActionEnabled(false, false, false);
    }

    public void hide() {
        actionPanel.findViewById(R.id.move).setVisibility(GONE);
        actionPanel.findViewById(R.id.delete).setVisibility(GONE);
        setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        actionPanel = findViewById(R.id.bottom_action);
    }

}
