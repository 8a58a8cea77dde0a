package com.velviro.gadget.mypt.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.velviro.gadget.mypt.viewmodel.nis.SelectAlbumViewModel;

/**
 * Base of the bindings of the album-selection layouts: they bind no expressions and only hold
 * the view model (variable 1).
 */
public abstract class SelectAlbumViewModelBinding extends RootOnlyBinding {

    protected SelectAlbumViewModel mViewModel;

    protected SelectAlbumViewModelBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setViewModel((SelectAlbumViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable SelectAlbumViewModel ViewModel) {
        // Only stored: executeBindings reads nothing from it.
        this.mViewModel = ViewModel;
    }

    @Nullable
    public SelectAlbumViewModel getViewModel() {
        return mViewModel;
    }
}
