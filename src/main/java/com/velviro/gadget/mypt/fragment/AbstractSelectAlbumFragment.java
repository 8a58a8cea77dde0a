/*
 * Keeps the album-selection state in a view model scoped to the parent fragment, so child
 * fragments created under the same parent share one selected-item map. On recreation, the map and
 * a boolean saved under STATE_DUPLICATE are read from the bundle and pushed back into that view
 * model. Subclasses call changeOkButtonEnabled to reflect whether anything is selected.
 */
package com.velviro.gadget.mypt.fragment;

import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.velviro.gadget.mypt.viewmodel.ViewModelFactory;
import com.velviro.gadget.mypt.viewmodel.nis.SelectAlbumViewModel;

import java.util.HashMap;

public abstract class AbstractSelectAlbumFragment extends Fragment {

    private static final String SELECTED_ITEM_MAP = "SELECTED_ITEM_MAP";

    private static final String STATE_DUPLICATE = "STATE_DUPLICATE";

    protected SelectAlbumViewModel viewModel;

    protected void changeOkButtonEnabled(Button okButton) {
        // The button is enabled only when at least one extra is held; with an empty map it drops
        // to 0.3 alpha and is neither enabled nor clickable.
        boolean is_ok_buttons_enabled = viewModel.getExtras().size() > 0;
        float alpha = is_ok_buttons_enabled ? 1.0f : 0.3f;
        okButton.setAlpha(alpha);
        okButton.setEnabled(is_ok_buttons_enabled);
        okButton.setClickable(is_ok_buttons_enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the parent fragment, so creation fails at once without one.
        if (getParentFragment() == null) {
            throw new IllegalStateException();
        }
        viewModel = ViewModelProviders.of(
            getParentFragment(),
            new ViewModelFactory(getArguments())
        ).get(SelectAlbumViewModel.class);
        // The STATE_DUPLICATE value goes through setEnabled, mirroring the isEnabled read on save.
        if (savedInstanceState != null) {
            HashMap extras = (HashMap) savedInstanceState.getSerializable(SELECTED_ITEM_MAP);
            boolean duplicate = savedInstanceState.getBoolean(STATE_DUPLICATE);
            viewModel.setExtras(extras);
            viewModel.setEnabled(duplicate);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is written only once onCreate has obtained the view model.
        if (viewModel != null) {
            outState.putSerializable(SELECTED_ITEM_MAP, viewModel.getExtras());
            outState.putBoolean(STATE_DUPLICATE, viewModel.isEnabled());
        }
        super.onSaveInstanceState(outState);
    }
}
