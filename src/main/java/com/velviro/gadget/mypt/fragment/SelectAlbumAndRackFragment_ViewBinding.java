/*
 * Connects SelectAlbumAndRackFragment's four @BindView fields to views in a given root. The
 * constructor looks up each required id and assigns it with the expected type. unbind clears the
 * target and sets those fields to null, so after that the fragment must not touch them.
 */
package com.velviro.gadget.mypt.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velviro.gadget.mypt.R;

public class SelectAlbumAndRackFragment_ViewBinding implements Unbinder {

    private SelectAlbumAndRackFragment target;

    @UiThread
    public SelectAlbumAndRackFragment_ViewBinding(SelectAlbumAndRackFragment target, View source) {
        this.target = target;

        target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", LinearLayout.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
        target.okButton = Utils.findRequiredViewAsType(source, R.id.ok_button, "field 'okButton'", Button.class);
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancel_button, "field 'cancelButton'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SelectAlbumAndRackFragment target = this.target;
        // A second unbind on the same binding throws, because the first call already set target to
        // null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.emptyView = null;
        target.progressBar = null;
        target.okButton = null;
        target.cancelButton = null;
    }
}
