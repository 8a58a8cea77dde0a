/*
 * Keeps a share-URL screen's views in step with a CompleteShareUrlViewModel. Setting the view
 * model marks bit 0x4 in mDirtyFlags, a change in either observed LiveData marks 0x1 or 0x2
 * through onFieldChange, and a full invalidation marks 0x8. executeBindings later writes into the
 * views only the values whose bits are set. Every write to mDirtyFlags happens under the object's
 * lock. executeBindings takes and clears the flags in one locked step before it reads the view
 * model.
 */
package com.velviro.gadget.mypt.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.viewmodel.ExtensionMutableLiveData;
import com.velviro.gadget.mypt.viewmodel.nis.CompleteShareUrlViewModel;

public class FragmentCompleteShareUrlBindingImpl extends FragmentCompleteShareUrlBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Layout ids fill slots 5 to 7 of the bindings array. Slots 0 to 4 come from binding tags on
     * the other views, which the constructor clears afterwards.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.share_layout_block, 5);
        sViewsWithIds.put(R.id.switch_url_block, 6);
        sViewsWithIds.put(R.id.share_url, 7);
    }

    public FragmentCompleteShareUrlBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentCompleteShareUrlBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the count of observed local fields, matching slots 0 and 1 of
        // updateLiveDataRegistration. Each cast must match the view's class in the layout, or a
        // ClassCastException is thrown here.
        super(bindingComponent, root, 2
            , (FrameLayout) bindings[0]
            , (TextView) bindings[4]
            , (TextView) bindings[1]
            , (LinearLayout) bindings[5]
            , (TextView) bindings[7]
            , (EditText) bindings[2]
            , (RelativeLayout) bindings[6]
            , (TextView) bindings[3]
            );
        this.rootLayout.setTag(null);
        this.footerText.setTag(null);
        this.title.setTag(null);
        this.urlField.setTag(null);
        this.displayedUrlText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment drops any other pending bits. 0x8 on its own still passes all three
                // masks in executeBindings (0xd, 0xe, 0xc), so every view is rebound.
                mDirtyFlags = 0x8L;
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

    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only id 1, the view model, is accepted; any other id changes nothing and returns false.
        if (1 == variableId) {
            setViewModel((CompleteShareUrlViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable CompleteShareUrlViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x4 is in all three masks 0xd, 0xe and 0xc, so a new view model refreshes every
            // bound view and moves both observers to its LiveData.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the shortUrl observer and 1 is the displayedUrl observer, as registered
        // in executeBindings. Returning true means a rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeStringData((MutableLiveData<String>) object, fieldId);
            case 1 :
                return onChangeExtensionData((ExtensionMutableLiveData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeStringData(MutableLiveData<String> StringData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeExtensionData(ExtensionMutableLiveData ExtensionData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the flags in one locked step means a change that arrives
            // mid-bind sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String shortUrlValue = null;
        String displayedUrlValue = null;
        LiveData shortUrl = null;
        int viewModelGetVisibility = 0;
        LiveData displayedUrl = null;
        CompleteShareUrlViewModel viewModel = mViewModel;
        String viewModelGetTitle = null;

        if ((dirtyFlags & 0xfL) != 0) {


            // Mask 0xd is 0x1 | 0x4 | 0x8. Example: a shortUrl emission leaves dirtyFlags at 0x1.
            // 0x1 & 0xd is nonzero, so urlField is rewritten. 0x1 & 0xe and 0x1 & 0xc are zero, so
            // the other views stay untouched.
            if ((dirtyFlags & 0xdL) != 0) {
                    // read viewModel.shortUrl
                    shortUrl = viewModel != null ? viewModel.shortUrl : null;
                    // Re-registering on each pass moves the observer to the current view model's
                    // LiveData. A null view model passes null, which drops the old registration.
                    updateLiveDataRegistration(0, shortUrl);


                    // read viewModel.shortUrl.getValue()
                    shortUrlValue = shortUrl != null ? (String) shortUrl.getValue() : null;
            }
            if ((dirtyFlags & 0xeL) != 0) {
                    // read viewModel.displayedUrl
                    displayedUrl = viewModel != null ? viewModel.displayedUrl : null;
                    updateLiveDataRegistration(1, displayedUrl);


                    // read viewModel.displayedUrl.getValue()
                    displayedUrlValue = displayedUrl != null ? (String) displayedUrl.getValue() : null;
            }
            // Title and visibility have no observer, so they refresh only on a new view model or a
            // full invalidation (0xc = 0x4 | 0x8).
            if ((dirtyFlags & 0xcL) != 0) {



                // With no view model the defaults stand: visibility 0, which is View.VISIBLE, and
                // a null title.
                if (viewModel != null) {
                    // read viewModel.getVisibility()
                    viewModelGetVisibility = viewModel.getVisibility();
                    // read viewModel.getTitle()
                    viewModelGetTitle = viewModel.getTitle();
                }
            }
        }
        if ((dirtyFlags & 0xcL) != 0) {

            this.footerText.setVisibility(viewModelGetVisibility);
            TextViewBindingAdapter.setText(this.title, viewModelGetTitle);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            TextViewBindingAdapter.setText(this.urlField, shortUrlValue);
        }
        if ((dirtyFlags & 0xeL) != 0) {

            TextViewBindingAdapter.setText(this.displayedUrlText, displayedUrlValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.shortUrl
        flag 1 (0x2L): viewModel.displayedUrl
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
    flag mapping end*/
}
