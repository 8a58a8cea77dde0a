/*
 * Binds a row layout of twelve id'd views plus a root RelativeLayout, with no view model and no
 * observed data. The constructor finds the views through mapBindings and passes them to the base
 * class. The bind cycle only clears a single dirty bit. mDirtyFlags holds 0x1 from invalidateAll
 * until executeBindings resets it to 0, and that is all hasPendingBindings reports.
 */
package com.velviro.gadget.mypt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velviro.gadget.mypt.R;

public class FragmentSelectAlbumListRowBindingImpl extends FragmentSelectAlbumListRowBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Ids fill slots 1 to 12; slot 0, the root, is found by its binding tag.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.album_image_layout, 1);
        sViewsWithIds.put(R.id.album_image, 2);
        sViewsWithIds.put(R.id.box_image_grid_layout, 3);
        sViewsWithIds.put(R.id.rack_image1, 4);
        sViewsWithIds.put(R.id.rack_image2, 5);
        sViewsWithIds.put(R.id.rack_image3, 6);
        sViewsWithIds.put(R.id.rack_image4, 7);
        sViewsWithIds.put(R.id.title, 8);
        sViewsWithIds.put(R.id.check, 9);
        sViewsWithIds.put(R.id.info_row_type, 10);
        sViewsWithIds.put(R.id.info_id, 11);
        sViewsWithIds.put(R.id.info_item_count, 12);
    }

    @NonNull
    private final RelativeLayout rootLayout;

    public FragmentSelectAlbumListRowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentSelectAlbumListRowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields, since nothing is observed. A view whose class no longer matches its
        // cast throws ClassCastException here.
        super(bindingComponent, root, 0
            , (ImageView) bindings[2]
            , (LinearLayout) bindings[1]
            , (GridLayout) bindings[3]
            , (ImageView) bindings[9]
            , (TextView) bindings[11]
            , (TextView) bindings[12]
            , (TextView) bindings[10]
            , (ImageView) bindings[4]
            , (ImageView) bindings[5]
            , (ImageView) bindings[6]
            , (ImageView) bindings[7]
            , (TextView) bindings[8]
            );
        // The root is held in this class, not the base class, and its binding tag is cleared once
        // it has been mapped.
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the only flag named in the mapping below.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false: no LiveData or observable is registered, so no field change can call for a
        // rebind.
        return false;
    }


    @Override
    protected void executeBindings() {
        // No expressions are bound, so a bind pass consists only of resetting the flags, which
        // ends hasPendingBindings being true.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
