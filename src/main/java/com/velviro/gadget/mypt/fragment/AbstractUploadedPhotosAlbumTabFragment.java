/*
 * Base for a tab listing a library's albums, fetching the list on resume unless the library is
 * already loaded. Requests go through an activity-scoped view model. Its response LiveData is
 * observed from onCreate and routed to completeGetLibraryList, which turns each list result into a
 * count update, a subclass callback or an error dialog. A progress dialog tagged "TAG_PROGRESS"
 * and the pull-to-refresh view are shown or collapsed along the way. onPause cancels outstanding
 * requests and empties the list presenter. listViewController and pullToRefreshView must be
 * non-null before these paths run.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.databinding.FragmentUploadedPhotosAlbumListBinding;
import com.velviro.gadget.mypt.view.DropDownListView;
import com.velviro.gadget.mypt.view.ItemListView;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.viewmodel.ViewModelFactory;
import com.velviro.gadget.mypt.viewmodel.nis.UploadedPhotosAlbumTabViewModel;

import adapter.ActionModeListAdapter;
import app.model.ApiResult;
import app.gallery.AlbumListPresenter;
import app.nis.request.ApiTask;
import app.util2.ErrorDialogs;
import app.util2.ScreenUtil;
import app.util2.UploadServiceHelper;

abstract class AbstractUploadedPhotosAlbumTabFragment extends TabFragment {

    AlbumListPresenter listViewController;

    ItemListView listView;

    PullToRefreshView pullToRefreshView;

    protected UploadedPhotosAlbumTabViewModel viewModel;

    protected FragmentUploadedPhotosAlbumListBinding binding;

    protected boolean isNetwork = true;

    /**
     * Reached only for a SUCCESS result whose server code is "NSSCS00001"; isExistFurther is
     * passed through from the result unchanged.
     */
    abstract void succeedGetLibraryList(boolean isExistFurther);

    void completeGetLibraryList(UploadedPhotosAlbumTabViewModel.LibraryListResult result) {
        // A non-SUCCESS result code shows the generic error dialog for that code and returns
        // immediately, before viewModel.clearResponse() runs.
        if(result.getResultCode() != ApiResult.ResultCode.SUCCESS) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            pullToRefreshView.collapseRefreshView();
            ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), result.getResultCode());
            return;
        } else {
            // Even with SUCCESS, the list counts as loaded only when the server code equals
            // "NSSCS00001"; any other code, including null, goes to showErrorDialog with both
            // codes.
            if ("NSSCS00001".equals(result.getErrorCode())) {
                setLibraryCount(result.getCount());
                hideProgressDialog();
                pullToRefreshView.collapseRefreshView();
                succeedGetLibraryList(result.isExistFurther());
            } else {
                hideProgressDialog();
                pullToRefreshView.collapseRefreshView();
                showErrorDialog(result.getResultCode(), result.getErrorCode());
            }
        }
        viewModel.clearResponse();
    }

    protected void showErrorDialog(ApiResult.ResultCode errorcode, String nas_errorcode) {
        // With no server code, the numeric result code as a string becomes the switch key, so it
        // lands in default unless it matches a listed code.
        if(nas_errorcode == null) {
            nas_errorcode = String.valueOf(errorcode.getCode());
        }
        // The two listed codes pass 2 to the dialog helper, every other code passes 0; isNetwork
        // is forwarded unchanged.
        switch (nas_errorcode) {
            case "NSSYS00701":
            case "NSSYS01101":
                ErrorDialogs.showApiErrorDialogByName(this, nas_errorcode, 2, isNetwork);
                break;
            default:
                ErrorDialogs.showApiErrorDialogByName(this, nas_errorcode, 0, isNetwork);
        }
    }

    @Override
    public void onResumeCurrentPage() {
        super.onResumeCurrentPage();
        // Assumes the host is an AppCompatActivity with a support action bar; the bar is set
        // before content-change notification and the data refresh.
        setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar());
        getActivity().onContentChanged();
        updateIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels every ApiTask, not just this tab's, plus the view model's own request, then
        // empties the presenter and its cache.
        if (!isDetached()) {
            ApiTask.cancelAll();
            viewModel.cancelRequest();
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            listViewController.clear();
            listViewController.clearCache();
        }
    }

    void update() {
        // The count is zeroed before the request, so the list shows empty while loading. The
        // dialog is skipped when pull-to-refresh is busy or a dialog is already up, so only one
        // indicator appears.
        setLibraryCount(0);
        if(!pullToRefreshView.isBusy() && !isShowProgressDialog()) {
            progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
        }
        viewModel.requestLibraryList(0, 0, false, true);
    }

    void updateIfNeeded() {
        // When already loaded, no request is made and only leftover progress indicators are
        // cleared.
        if (!viewModel.getLibrary().isLoaded()) {
            update();
        } else {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
            pullToRefreshView.collapseRefreshView();
        }
    }

    void setupActionBar(ActionBar bar) {
        // The mask includes DISPLAY_SHOW_CUSTOM but the options do not, so the custom view is
        // turned off while home, up and title are turned on.
        bar.setDisplayOptions(
            ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE,
            ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_CUSTOM
        );
        bar.setTitle(viewModel.getLibrary().getName());
        bar.setSubtitle(null);
    }

    void setActionModeTitle(DropDownListView dropDownListView) {
        ((TextView) dropDownListView.findViewById(R.id.action_bar_title))
            .setText(getString(
                viewModel.getSelectedItem() == null ? R.string.albums_select :
                        R.string.albums_selected
            ));
        // The adapter is created on the first call only and reused afterwards.
        if (dropDownListView.getAdapter() == null) {
            dropDownListView.setAdapter(new ActionModeListAdapter(
            ((AppCompatActivity) getActivity())
                .getSupportActionBar()
                .getThemedContext(), android.R.layout.simple_list_item_1));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity scope means every tab and fragment instance in the same activity gets the same
        // view model.
        viewModel = ViewModelProviders
            .of(getActivity(), new ViewModelFactory(getArguments()))
                .get(UploadedPhotosAlbumTabViewModel.class);

        // A pending upload request is restored only when one was saved under
        // "STATE_KEY_UPLOAD_INFO".
        if (savedInstanceState != null) {
            UploadServiceHelper.FileUploadRequest upload_info =
                savedInstanceState.getParcelable("STATE_KEY_UPLOAD_INFO");
            if (upload_info != null) {
                viewModel.setUploadInfo(upload_info);
            }
        }
        setHasOptionsMenu(true);

        // The observer follows this fragment's lifecycle; null responses and results of any other
        // type are ignored.
        viewModel.getResponse().observe(this, response -> {
            if (response == null) {
                return;
            }
            if (response instanceof UploadedPhotosAlbumTabViewModel.LibraryListResult) {
                completeGetLibraryList(
                    (UploadedPhotosAlbumTabViewModel.LibraryListResult) response
                );
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets, detaching and reattaching rebuilds the view for the new configuration;
        // commitAllowingStateLoss lets this commit even after state has been saved.
        if(ScreenUtil.isTablet()) {
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            ft.detach(AbstractUploadedPhotosAlbumTabFragment.this);
            ft.attach(AbstractUploadedPhotosAlbumTabFragment.this);
            ft.commitAllowingStateLoss();
        }
    }

    protected void showToast(int messageId) {
        Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void finishActionMode() {
        // No-op when there is no view model or no active action mode.
        if (viewModel == null || viewModel.getActionMode() == null) {
            return;
        }
        viewModel.getActionMode().finish();
    }

    void setLibraryCount(int count) {
        // The activity is notified after the presenter's count changes so dependent content is
        // refreshed.
        listViewController.setItemCount(count);
        getActivity().onContentChanged();
    }
}
