/*
 * Bottom bar of the grid with two panels: the normal panel, found in onFinishInflate, and an
 * action panel that is inflated from a ViewStub the first time it must be shown. The show and hide
 * methods make at most one panel visible and set the bar's own visibility. Methods that touch the
 * action panel need showActionMode to have run first.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * 下部ビュー
 */
public class AlbumGridBottomView extends LinearLayout {

    /**
     * Found in onFinishInflate.
     */
    private View normalPanel;
    /**
     * Stays null until the first showActionMode.
     */
    private View actionPanel;

    public AlbumGridBottomView(Context context) {
        super(context);
    }

    public AlbumGridBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * nullならインフレートし、visiblityを指定された値に設定します
     */
    private View getOrInflatePanel(View panel, int stubId, int visibility) {
        // Inflation happens only when a panel must become visible and does not exist yet, so
        // hiding a panel that was never inflated keeps it null. For example, hideAll before any
        // showActionMode leaves actionPanel null.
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

        // Stub id 0 relies on normalPanel having been found in onFinishInflate, so no inflation is
        // attempted for it.
        normalPanel = getOrInflatePanel(normalPanel, 0, VISIBLE);
        actionPanel = getOrInflatePanel(actionPanel, R.id.bottom_action_stub, GONE);
        setVisibility(VISIBLE);
    }

    /**
     * アクションボタンの有効状態を設定します
     */
    public void setActionEnabled(boolean canMove, boolean canDownload, boolean canDelete) {

        // Needs the action panel to be inflated, i.e. showActionMode has run at least once.
        actionPanel.findViewById(R.id.move).setEnabled(canMove);
        actionPanel.findViewById(R.id.download).setEnabled(canDownload);
        actionPanel.findViewById(R.id.delete).setEnabled(canDelete);
    }

    /**
     * アクションビューを表示します
     */
    public void showActionMode() {
        normalPanel = getOrInflatePanel(normalPanel, 0, GONE);
        actionPanel = getOrInflatePanel(actionPanel, R.id.bottom_action_stub, VISIBLE);
        setVisibility(VISIBLE);

        // Every action button starts disabled on entering action mode.
        setActionEnabled(false, false, false);
    }

    public void hideAll() {
        normalPanel = getOrInflatePanel(normalPanel, 0, GONE);
        actionPanel = getOrInflatePanel(actionPanel, R.id.bottom_action_stub, GONE);
        setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        normalPanel = findViewById(R.id.bottom_normal);
    }

    public void setItemGroup(ItemGroup itemGroup) {
        if (itemGroup.isSortable()) {
            normalPanel.findViewById(R.id.sort).setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the space of the sort button so the layout does not shift.
            normalPanel.findViewById(R.id.sort).setVisibility(INVISIBLE);
        }
    }

    public void setNormalModeButtonEnabled(boolean enabled) {
        normalPanel.findViewById(R.id.sort).setEnabled(enabled);
    }

}
