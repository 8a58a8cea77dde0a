/*
 * Top bar with four exclusive modes: normal, action, share and edit. The normal view comes from
 * the layout; the other three are ViewStubs inflated when first shown. setItemGroup must be called
 * before showNormalMode or showEditMode, which read the group's name and title-size flag. The
 * title and enable setters for a mode need that mode's view to exist, and the show methods call
 * them after inflating.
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

public class LibraryListTopView extends LinearLayout {

    private View normalView;
    private View actionView;
    private View editView;
    private View shareView;
    private ItemGroup itemGroup;

    public LibraryListTopView(Context context) {
        super(context);
    }

    public LibraryListTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        normalView = findViewById(R.id.top_normal);
    }

    public void setItemGroup(ItemGroup itemGroup) {
        this.itemGroup = itemGroup;
    }

    public void showNormalMode() {
        // Every mode switch touches all four views, so exactly one is visible afterwards.
        normalView = inflateStub(normalView, 0, View.VISIBLE);
        actionView = inflateStub(actionView, R.id.top_action_stub, View.GONE);
        shareView = inflateStub(shareView, R.id.top_share_stub, View.GONE);
        editView = inflateStub(editView, R.id.top_edit_stub, View.GONE);
        AutoResizableTextView titleView = (AutoResizableTextView)normalView.findViewById(R.id.title);
        titleView.setText(itemGroup.getName());
        // Auto-resizing of the title is turned off when the group asks for a fixed title size.
        titleView.setAutoResizeEnabled(!itemGroup.hasFixedTitleSize());
    }

    public void showActionMode() {
        normalView = inflateStub(normalView, 0, View.GONE);
        actionView = inflateStub(actionView, R.id.top_action_stub, View.VISIBLE);
        shareView = inflateStub(shareView, R.id.top_share_stub, View.GONE);
        editView = inflateStub(editView, R.id.top_edit_stub, View.GONE);
        // Action mode always opens showing the zero-selection title.
        setActionModeTitle(0);
    }

    public void showShareMode() {
        normalView = inflateStub(normalView, 0, View.GONE);
        actionView = inflateStub(actionView, R.id.top_action_stub, View.GONE);
        shareView = inflateStub(shareView, R.id.top_share_stub, View.VISIBLE);
        editView = inflateStub(editView, R.id.top_edit_stub, View.GONE);
        // Share mode opens unselected, which also disables OK.
        setShareModeTitle(false);
    }

    public void showEditMode() {
        normalView = inflateStub(normalView, 0, View.GONE);
        actionView = inflateStub(actionView, R.id.top_action_stub, View.GONE);
        shareView = inflateStub(shareView, R.id.top_share_stub, View.GONE);
        editView = inflateStub(editView, R.id.top_edit_stub, View.VISIBLE);
        AutoResizableTextView titleView = (AutoResizableTextView)editView.findViewById(R.id.title);
        titleView.setText(itemGroup.getName());
        titleView.setAutoResizeEnabled(!itemGroup.hasFixedTitleSize());
    }

    public void setActionModeTitle(int checkedCount) {
        // For example, a count of 0 shows the select prompt, 1 shows the single-selected text, and
        // 5 fills the count format with 5.
        switch (checkedCount) {
            case 0:
            ((TextView)actionView.findViewById(R.id.title)).setText(R.string.select_items);
            break;
            case 1:
            ((TextView)actionView.findViewById(R.id.title)).setText(R.string.item_selected);
            break;
            default:
            ((TextView)actionView.findViewById(R.id.title)).setText(getContext().getString(R.string.albums_selected, checkedCount));
            break;
        }
    }

    public void setShareModeTitle(boolean selected) {
        ((TextView)shareView.findViewById(R.id.title)).setText(selected ? R.string.item_selected : R.string.select_items);
        // OK is enabled only when something is selected.
        shareView.findViewById(R.id.ok).setEnabled(selected);
    }

    public void setActionEnabled(boolean enabledForAction, boolean enabledForShare) {
        // These buttons live in the normal bar, which exists from inflation onward, so this works
        // in any mode.
        normalView.findViewById(R.id.action).setEnabled(enabledForAction);
        normalView.findViewById(R.id.share).setEnabled(enabledForShare);
    }

    private View inflateStub(View view, int id, int visibility) {
        if ((visibility == View.VISIBLE) && (view == null)) {
            ViewStub stub = (ViewStub)findViewById(id);
            view = stub.inflate();
        }
        if (view != null){
            view.setVisibility(visibility);
        }
        return view;
    }
}
