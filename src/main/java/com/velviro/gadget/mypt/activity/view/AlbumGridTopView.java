/*
 * Top bar of the grid that switches between three panels: the normal panel, found in
 * onFinishInflate, and the action and share panels, each inflated from its ViewStub only when
 * first shown. Each show method makes one panel visible and hides the others, then resets that
 * panel's title to zero selected. The title setters write to the panel of their mode, so
 * setActionModeTitle needs showActionMode and setShareModeTitle needs showShareMode to have run
 * first.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.view.AutoResizableTextView;

/**
 * 上部ビュー
 */
public class AlbumGridTopView extends LinearLayout {

    private View normalPanel;
    /**
     * Null until the first showActionMode.
     */
    private View actionPanel;
    /**
     * Null until the first showShareMode.
     */
    private View sharePanel;

    public AlbumGridTopView(Context context) {
        super(context);
    }

    public AlbumGridTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * nullならインフレートし、visiblityを指定された値に設定します
     */
    private View getOrInflatePanel(View panel, int stubId, int visibility) {
        // Inflates only when a panel must become visible and does not exist yet; a hidden panel
        // that was never inflated stays null.
        if (visibility == VISIBLE && panel == null) {

            ViewStub stub = (ViewStub) findViewById(stubId);
            panel = stub.inflate();
        }

        if (panel != null) {
            panel.setVisibility(visibility);
        }
        return panel;
    }

    /**
     * 通常のビューを表示します
     */
    public void showNormalMode() {

        // Stub id 0 relies on normalPanel already being set by onFinishInflate.
        normalPanel = getOrInflatePanel(normalPanel, 0, VISIBLE);
        actionPanel = getOrInflatePanel(actionPanel, R.id.top_action_stub, GONE);
        sharePanel = getOrInflatePanel(sharePanel, R.id.top_share_stub, GONE);
    }

    /**
     * 通常ビューのボタンの有効状態を設定します
     */
    public void setActionButtonsEnabled(boolean canAction, boolean canShare) {

        // Both buttons live in the normal panel.
        normalPanel.findViewById(R.id.action).setEnabled(canAction);
        normalPanel.findViewById(R.id.share).setEnabled(canShare);
    }

    /**
     * アクションビューを表示します
     */
    public void showActionMode() {
        normalPanel = getOrInflatePanel(normalPanel, 0, GONE);
        actionPanel = getOrInflatePanel(actionPanel, R.id.top_action_stub, VISIBLE);
        sharePanel = getOrInflatePanel(sharePanel, R.id.top_share_stub, GONE);

        // Starts at zero, which shows the select-image prompt.
        setActionModeTitle(0);
    }

    /**
     * シェアビューを表示します
     */
    public void showShareMode() {
        normalPanel = getOrInflatePanel(normalPanel, 0, GONE);
        actionPanel = getOrInflatePanel(actionPanel, R.id.top_action_stub, GONE);
        sharePanel = getOrInflatePanel(sharePanel, R.id.top_share_stub, VISIBLE);

        // Starts at zero, which also disables the OK button.
        setShareModeTitle(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        normalPanel = findViewById(R.id.top_normal);
    }

    /**
     * A count of 0 shows the select-image prompt; a positive count is formatted into the selected
     * message, e.g. 3 gives the message for 3 images.
     */
    public void setActionModeTitle(int selectedItemsCount) {
        ((TextView) actionPanel.findViewById(R.id.title)).setText(selectedItemsCount > 0
                ? getContext().getString(R.string.images_selected, selectedItemsCount)
                : getContext().getString(R.string.select_image));
    }

    public void setItemGroup(ItemGroup itemGroup) {
        AutoResizableTextView titleView = (AutoResizableTextView) normalPanel.findViewById(R.id.title);
        titleView.setText(itemGroup.getName());
        titleView.setAutoResizeEnabled(!itemGroup.hasFixedTitleSize());
    }

    public void setShareModeTitle(int selectedItemsCount) {
        ((TextView) sharePanel.findViewById(R.id.title)).setText(selectedItemsCount > 0
                ? getContext().getString(R.string.images_selected, selectedItemsCount)
                : getContext().getString(R.string.select_image));
        // OK is enabled only when at least one image is selected, e.g. 0 disables it and 1 enables
        // it.
        sharePanel.findViewById(R.id.ok).setEnabled(selectedItemsCount > 0);
    }

}
