/*
 * Shows a confirmation dialog for clearing the cache and reports the user's answer back to the
 * fragment that opened it. newInstance stores the caller's bundle as arguments and records the
 * target fragment and request code. The positive button, the negative button and a back-press all
 * end in notifyTarget, which hands the request code, the result and the same bundle to the target.
 * The positive button passes DialogInterface.BUTTON_POSITIVE, and every cancel path reports
 * BUTTON_NEGATIVE through onCancel.
 */
package com.velviro.gadget.mypt.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velviro.gadget.mypt.R;

public class ClearCacheConfirmFragment extends DialogFragment {

    public interface ConfirmResultListener {

        void onResult(int requestCode, int resultCode, Bundle dataBundle);
    }

    /**
     * Drops the result without error when the target is null, no longer added, or does not
     * implement ConfirmResultListener, so a caller that has gone away gets nothing.
     */
    private void notifyTarget(int resultCode) {

        Fragment targetFragment = getTargetFragment();

        if(targetFragment != null && targetFragment.isAdded() && targetFragment instanceof ConfirmResultListener) {

            ((ConfirmResultListener) targetFragment).onResult(getTargetRequestCode(), resultCode, getArguments());
        }
    }

    public static ClearCacheConfirmFragment newInstance(Bundle dataBundle, Fragment target, int requestCode) {

        ClearCacheConfirmFragment fragment = new ClearCacheConfirmFragment();

        if(dataBundle != null) {

            fragment.setArguments(dataBundle);
        }
        fragment.setTargetFragment(target, requestCode);

        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);
        notifyTarget(DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        builder.setMessage(R.string.confirm_clear_cache).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                notifyTarget(which);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancelling instead of notifying here sends the negative button through onCancel,
                // so it and the back key report the same BUTTON_NEGATIVE, once each.
                dialog.cancel();
            }
        });

        return builder.create();
    }
}
