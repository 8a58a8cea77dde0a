/*
 * Bottom bar that switches between three bars, exactly one visible at a time: a normal bar found
 * in the layout, and action and edit bars that are ViewStubs inflated the first time they are
 * shown. Each show method sets all three bars and then the container; hideAll hides everything.
 * setActionEnabled needs the action bar to exist, so showActionMode must have run first.
 */
package com.velviro.gadget.mypt.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.velviro.gadget.mypt.R;

public class LibraryListBottomView extends LinearLayout {

    private View normalBar;
    private View actionBar;
    private View editBar;

    public LibraryListBottomView(Context context) {
        super(context);
    }

    public LibraryListBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        normalBar = findViewById(R.id.bottom_normal);
    }

    public void showNormalMode() {
        // Id 0 is never looked up, because normalBar already exists from onFinishInflate and
        // inflateStub only looks up missing views.
        normalBar = inflateStub(normalBar, 0, View.VISIBLE);
        actionBar = inflateStub(actionBar, R.id.bottom_action_stub, View.GONE);
        editBar = inflateStub(editBar, R.id.bottom_edit_stub, View.GONE);
        setVisibility(View.VISIBLE);
    }

    public void showActionMode() {
        normalBar = inflateStub(normalBar, 0, View.GONE);
        actionBar = inflateStub(actionBar, R.id.bottom_action_stub, View.VISIBLE);
        editBar = inflateStub(editBar, R.id.bottom_edit_stub, View.GONE);
        setVisibility(View.VISIBLE);
        // All four action buttons start disabled until the caller enables them for a selection.
        setActionEnabled(false, false, false, false);
    }

    public void showEditMode() {
        normalBar = inflateStub(normalBar, 0, View.GONE);
        actionBar = inflateStub(actionBar, R.id.bottom_action_stub, View.GONE);
        editBar = inflateStub(editBar, R.id.bottom_edit_stub, View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    public void hideAll() {
        normalBar = inflateStub(normalBar, 0, View.GONE);
        actionBar = inflateStub(actionBar, R.id.bottom_action_stub, View.GONE);
        editBar = inflateStub(editBar, R.id.bottom_edit_stub, View.GONE);
        setVisibility(View.GONE);
    }

    public void setNormalModeButtonEnabled(boolean enabled) {
        normalBar.findViewById(R.id.edit).setEnabled(enabled);
    }

    public void setActionEnabled(boolean enabledForMove, boolean enabledForDownload, boolean enabledForHide, boolean enabledDestroy) {
        actionBar.findViewById(R.id.move).setEnabled(enabledForMove);
        actionBar.findViewById(R.id.download).setEnabled(enabledForDownload);
        actionBar.findViewById(R.id.hide).setEnabled(enabledForHide);
        actionBar.findViewById(R.id.delete).setEnabled(enabledDestroy);
    }

    private View inflateStub(View view, int id, int visibility) {
        // A stub is inflated only when its bar is to be shown, so hiding a bar that was never
        // shown leaves it null and uninflated. After inflation the stub is gone from the
        // hierarchy, so the returned view, which callers store in the field, is the only handle.
        if ((visibility == View.VISIBLE) && (view == null)) {
            ViewStub stub = (ViewStub)findViewById(id);
            view = stub.inflate();
        }
        if (view != null) {
            view.setVisibility(visibility);
        }
        return view;
    }
}
