/*
 * Binds the same eight-slot view set to a CompleteShareUrlViewModel with exactly the logic of
 * FragmentCompleteShareUrlBindingImpl. Observer callbacks and setViewModel record which values
 * changed as bits in mDirtyFlags. executeBindings copies just those values into the title, footer
 * visibility and the two URL text views. Bits 0x1 and 0x2 follow the two LiveData fields, 0x4
 * follows replacement of the view model, and 0x8 comes from invalidateAll.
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

public class FragmentCompleteShareUrlBindingLandImpl extends FragmentCompleteShareUrlBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slots 5 to 7 are filled by layout id; the views in slots 0 to 4 are located through binding
     * tags instead.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.share_layout_block, 5);
        sViewsWithIds.put(R.id.switch_url_block, 6);
        sViewsWithIds.put(R.id.share_url, 7);
    }

    public FragmentCompleteShareUrlBindingLandImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentCompleteShareUrlBindingLandImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields are declared because two LiveData registrations, indexes 0 and 1, are
        // made in executeBindings. The slot-to-type casts must agree with the layout.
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
        // Queues the first complete bind, so all four bound views get values even if no view model
        // is ever set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites rather than ORs the flags. 0x8 falls inside 0xd, 0xe and 0xc, so it
                // alone rebinds everything.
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
        // Id 1 is the view model; every other id is rejected with false.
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
            // 0x4 belongs to every mask in executeBindings, so after a view model swap both URL
            // texts, the title and the visibility are re-read.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches on the registration index given to updateLiveDataRegistration: 0 marks bit
        // 0x1 and 1 marks bit 0x2. Any unknown index reports no change.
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
            // The flags are read and reset together under the lock, so a LiveData change during
            // the view writes below is recorded for another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String shortUrlValue = null;
        LiveData shortUrl = null;
        String displayedUrlValue = null;
        LiveData displayedUrl = null;
        int viewModelGetVisibility = 0;
        CompleteShareUrlViewModel viewModel = mViewModel;
        String viewModelGetTitle = null;

        if ((dirtyFlags & 0xfL) != 0) {


            // 0xd = 0x1 | 0x4 | 0x8. Example: a new view model sets 0x4. 0x4 & 0xd, 0x4 & 0xe and
            // 0x4 & 0xc are all nonzero, so all three blocks run.
            if ((dirtyFlags & 0xdL) != 0) {
                    // read viewModel.shortUrl
                    shortUrl = viewModel != null ? viewModel.shortUrl : null;
                    // Pointing slot 0 at the current shortUrl each time keeps only one LiveData
                    // observed. Null from a missing view model ends the previous registration.
                    updateLiveDataRegistration(0, shortUrl);


                    // read viewModel.shortUrl.getValue()
                    shortUrlValue = shortUrl != null ? (String) shortUrl.getValue() : null;
            }
            // 0xe = 0x2 | 0x4 | 0x8, so a displayedUrl emission alone rewrites only
            // displayedUrlText.
            if ((dirtyFlags & 0xeL) != 0) {
                    // read viewModel.displayedUrl
                    displayedUrl = viewModel != null ? viewModel.displayedUrl : null;
                    updateLiveDataRegistration(1, displayedUrl);


                    // read viewModel.displayedUrl.getValue()
                    displayedUrlValue = displayedUrl != null ? (String) displayedUrl.getValue() : null;
            }
            // Getter values are not observed, so they are refreshed only under 0x4 or 0x8.
            if ((dirtyFlags & 0xcL) != 0) {
                // A null view model leaves visibility at 0 (View.VISIBLE) and the title null.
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
