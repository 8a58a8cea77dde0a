/*
 * Switches a top bar among normal, action and share modes by showing one of three child views and
 * hiding the other two. The action and share views come from ViewStubs that are inflated the first
 * time their mode is shown. The normal view is found in onFinishInflate, so setItemGroup and
 * setButtonsEnabled work from inflation on. setActionModeTitle and setShareModeTitle read the
 * inflated views, so their mode must have been shown at least once before they are called.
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

public class CategoryTopView extends LinearLayout {

    private View normalView;
    private View actionView;
    private View shareView;

    public CategoryTopView(Context context) {
        super(context);
    }

    public CategoryTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the stub only when the view must become visible and has not been inflated yet.
     * Hiding a view that was never inflated returns null and leaves the stub alone, which is why
     * callers store the result back in their field.
     */
    private View ensureVisibility(View view, int id, int visibility) {
        if (visibility == VISIBLE && view == null) {
            ViewStub stub = (ViewStub) findViewById(id);
            view = stub.inflate();
        }
        if (view != null) {
            view.setVisibility(visibility);
        }
        return view;
    }

    public void showNormalMode() {
        normalView = ensureVisibility(normalView, 0, VISIBLE);
        actionView = ensureVisibility(actionView, R.id.top_action_stub, GONE);
        shareView = ensureVisibility(shareView, R.id.top_share_stub, GONE);
    }

    public void setButtonsEnabled(boolean addable, boolean watchable) {
        normalView.findViewById(R.id.action).setEnabled(addable);
        normalView.findViewById(R.id.share).setEnabled(watchable);
    }

    public void showActionMode() {
        normalView = ensureVisibility(normalView, 0, GONE);
        actionView = ensureVisibility(actionView, R.id.top_action_stub, VISIBLE);
        shareView = ensureVisibility(shareView, R.id.top_share_stub, GONE);
        // Resets the title to the zero-selection prompt each time the mode is entered.
        setActionModeTitle(0);
    }

    public void showShareMode() {
        normalView = ensureVisibility(normalView, 0, GONE);
        actionView = ensureVisibility(actionView, R.id.top_action_stub, GONE);
        shareView = ensureVisibility(shareView, R.id.top_share_stub, VISIBLE);
        setShareModeTitle(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        normalView = findViewById(R.id.top_normal);
    }

    /**
     * With 0 selected the prompt string is shown; otherwise the count string is shown with the
     * number filled in.
     */
    public void setActionModeTitle(int selectedCount) {
        TextView v = (TextView) actionView.findViewById(R.id.title);
        final String title = selectedCount > 0 ?
                getContext().getString(R.string.images_selected, selectedCount) :
                getContext().getString(R.string.select_image);
        v.setText(title);
    }

    public void setItemGroup(ItemGroup current) {
        AutoResizableTextView v = (AutoResizableTextView) normalView.findViewById(R.id.title);
        v.setText(current.getName());
        // Auto resizing is turned off for groups whose title size is fixed.
        v.setAutoResizeEnabled(!current.hasFixedTitleSize());
    }

    /**
     * Uses the same titles as action mode, and the ok button is enabled only while at least one
     * item is selected.
     */
    public void setShareModeTitle(int selectedCount) {
        TextView v = (TextView) shareView.findViewById(R.id.title);
        final String title = selectedCount > 0 ?
                getContext().getString(R.string.images_selected, selectedCount) :
                getContext().getString(R.string.select_image);
        v.setText(title);
        shareView.findViewById(R.id.ok).setEnabled(selectedCount > 0);
    }

}
