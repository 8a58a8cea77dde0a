/*
 * Gives the same slot mapping and bind behaviour as FragmentUploadedPhotosAlbumListBindingImpl for
 * the nine base-class views. mapBindings fills ten slots, nine are handed to the base class, and
 * the root FrameLayout is kept here. The view model is stored but never read while binding. As a
 * result, invalidateAll's single bit 0x2 is the only state a bind pass clears.
 */
package com.velviro.gadget.mypt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;
import com.velviro.gadget.mypt.viewmodel.nis.UploadedPhotosAlbumTabViewModel;

public class FragmentUploadedPhotosAlbumListBindingSw600dpImpl extends FragmentUploadedPhotosAlbumListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Slots 1 to 9 come from layout ids; slot 0 is the root, located by its binding tag.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.pull_to_refresh, 1);
        sViewsWithIds.put(R.id.refresh, 2);
        sViewsWithIds.put(R.id.progress, 3);
        sViewsWithIds.put(R.id.list, 4);
        sViewsWithIds.put(R.id.no_image_layout, 5);
        sViewsWithIds.put(R.id.no_image, 6);
        sViewsWithIds.put(R.id.comment, 7);
        sViewsWithIds.put(R.id.update, 8);
        sViewsWithIds.put(R.id.execution, 9);
    }

    @NonNull
    private final FrameLayout rootLayout;

    public FragmentUploadedPhotosAlbumListBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentUploadedPhotosAlbumListBindingSw600dpImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No observed fields, hence 0. Each cast must match the layout's view class, and the
        // argument order follows the base constructor rather than slot numbers.
        super(bindingComponent, root, 0
            , (TextView) bindings[7]
            , (TextView) bindings[9]
            , (View) bindings[4]
            , (ImageView) bindings[6]
            , (ScrollView) bindings[5]
            , (StoppableProgressBar) bindings[3]
            , (PullToRefreshView) bindings[1]
            , (FrameLayout) bindings[2]
            , (TextView) bindings[8]
            );
        // Kept as a private field here because the base class has no root reference. Its binding
        // tag is then cleared.
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets the single flag 0x2, making hasPendingBindings true until the next bind
                // pass zeroes it.
                mDirtyFlags = 0x2L;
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
        // Only id 1, the view model, is accepted; any other id leaves state alone and returns
        // false.
        if (1 == variableId) {
            setViewModel((UploadedPhotosAlbumTabViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable UploadedPhotosAlbumTabViewModel ViewModel) {
        // Just stores the model; it neither marks a dirty bit nor schedules a bind, and no binding
        // reads the field.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because no observable is ever registered.
        return false;
    }


    @Override
    protected void executeBindings() {
        // The whole bind pass: reset the flags, with no views to update.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 1 (0x2L): null
    flag mapping end*/
}
