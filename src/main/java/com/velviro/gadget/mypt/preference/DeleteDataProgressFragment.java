/*
 * Shows a progress dialog with no title that cannot be cancelled while RequestDispatcher deletes
 * settings data, cache data or both, then reports success or failure to the fragment that started
 * it. newInstance writes the two delete flags into the arguments bundle, and onCreateDialog reads
 * them back. If settings are being deleted, onCreateDialog stops the upload service first, then
 * starts the delete with this fragment as listener. When onDeleteDataEnd arrives, notifyTarget
 * passes the result and the arguments to the target, and the dialog dismisses itself. onDestroy
 * unregisters the listener.
 */
package com.velviro.gadget.mypt.preference;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Window;

import app.util2.UploadServiceHelper;
import api.nis.RequestDispatcher;
import app.model2.UserInfo;
import com.velviro.gadget.mypt.R;

public class DeleteDataProgressFragment extends DialogFragment implements RequestDispatcher.DeleteDataListener {

    public interface DeleteDataResultListener {

        public void onResult(int requestCode, int resultCode, Bundle dataBundle);
    }

    private void notifyTarget(int resultCode) {

        Fragment targetFragment = getTargetFragment();

        if(targetFragment != null && targetFragment.isAdded() && targetFragment instanceof DeleteDataResultListener) {

            ((DeleteDataResultListener) targetFragment).onResult(getTargetRequestCode(), resultCode, getArguments());
        }
    }

    private void startDeleteData(boolean isSettingsData, boolean isCacheData) {

        // The third argument is always null here, and the outcome comes back through
        // onDeleteDataEnd on this fragment.
        RequestDispatcher.getInstance().deleteData(isSettingsData, isCacheData, null, this);
    }

    public static DeleteDataProgressFragment newInstance(boolean isSettingsData, boolean isCacheData, Bundle dataBundle, Fragment target, int requestCode) {

        // A null bundle is replaced with a new one. A caller's bundle is written into directly, so
        // the result the target receives carries both delete flags as well as the caller's own
        // keys.
        if(dataBundle == null) {

            dataBundle = new Bundle();
        }
        dataBundle.putBoolean("ARGUMENT_DELETE_SETTINGS", isSettingsData);
        dataBundle.putBoolean("ARGUMENT_DELETE_CACHE", isCacheData);

        DeleteDataProgressFragment fragment = new DeleteDataProgressFragment();
        fragment.setArguments(dataBundle);
        fragment.setTargetFragment(target, requestCode);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The user cannot back out while deletion runs; the dialog closes only through
        // onDeleteDataEnd.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), getTheme());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress);

        // A missing key reads as false, so arguments without the flags ask the dispatcher to
        // delete neither kind of data.
        boolean isSettingsData = getArguments().getBoolean("ARGUMENT_DELETE_SETTINGS", false);
        boolean isCacheData = getArguments().getBoolean("ARGUMENT_DELETE_CACHE", false);

        if(isSettingsData) {

            UploadServiceHelper.stopUploadService();
        }
        startDeleteData(isSettingsData, isCacheData);
        return dialog;
    }

    @Override
    public void onDeleteDataEnd(RequestDispatcher dispatcher, boolean isSettingsData, boolean isCacheData, UserInfo userInfo, int errorCode) {

        // Reports RESULT_OK on success and RESULT_CANCELED on error. errorCode and userInfo are not passed on.
        notifyTarget(errorCode == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        // dismissAllowingStateLoss lets the callback close the dialog even if it arrives after the
        // activity has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Removing the listener keeps the dispatcher from calling back into a destroyed fragment
        // while a delete is still running.
        RequestDispatcher.getInstance().removeListener(this);
    }
}
