/*
 * A non-cancelable progress dialog whose show method keeps several copies from stacking up. One
 * static flag, shared by every instance, is set when show starts a dialog. It is cleared when any
 * instance resumes, when the tag is already in use, or when showing throws. So a second show call
 * that arrives before the first dialog resumes is ignored, unless that instance was created with
 * canDuplicateDifferentTag.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velviro.gadget.mypt.R;

public class ProgressDialogFragment extends BaseDialogFragment {

    /**
     * Public and static, so it covers all instances and any code can read or reset it.
     */
    public static boolean isSomeDialogShowing = false;
    private static final String ARGUMENT_USER_ARGS = "ARGUMENT_USER_ARGS";
    private static final String ARGUMENT_CAN_DUPLICATE_DIFFERENT_TAG = "ARGUMENT_CAN_DUPLICATE_DIFFERENT_TAG";

    public static ProgressDialogFragment newInstance(Fragment fragment, int requestCode) {
        return newInstance(fragment, requestCode, null);
    }

    public static ProgressDialogFragment newInstance(Fragment fragment, int requestCode, Bundle userArgs) {
        return newInstance(fragment, requestCode, userArgs, false);
    }

    public static ProgressDialogFragment newInstance(Fragment fragment, int requestCode, boolean canDuplicateDifferentTag) {
        return newInstance(fragment, requestCode, null, canDuplicateDifferentTag);
    }

    public static ProgressDialogFragment newInstance(Fragment fragment, int requestCode, Bundle userArgs, boolean canDuplicateDifferentTag) {
        Bundle args = new Bundle(1);
        args.putBundle(ARGUMENT_USER_ARGS, userArgs);
        args.putBoolean(ARGUMENT_CAN_DUPLICATE_DIFFERENT_TAG, canDuplicateDifferentTag);
        ProgressDialogFragment f = new ProgressDialogFragment();
        f.setTargetFragment(fragment, requestCode);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);       // no title
        dialog.setContentView(R.layout.dialog_progress);    // set layout
        return dialog;
    }

    /**
     * Resuming means the pending show has completed, so later show calls are allowed again.
     */
    @Override
    public void onResume() {
        isSomeDialogShowing = false;
        super.onResume();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // newInstance always sets the arguments, and this flag defaults to false when it was not
        // given.
        final boolean canDuplicateDifferentTag = getArguments().getBoolean(ARGUMENT_CAN_DUPLICATE_DIFFERENT_TAG);

        if (isSomeDialogShowing && !canDuplicateDifferentTag) {
            Log.v("プログレスダイアログ", "準備中なので何もしません");
            return;
        }
        isSomeDialogShowing = true;
        try {
            // Skips showing when a fragment with the same tag is already in the manager, so a tag
            // is not shown twice.
            Fragment f = manager.findFragmentByTag(tag);
            if (f == null) {
                super.show(manager, tag);
            } else {
                // No new dialog resumes to clear the flag, so it is cleared here.
                isSomeDialogShowing = false;
            }
        } catch (Exception e) {
            // Any failure to show clears the flag so later calls are not blocked.
            isSomeDialogShowing = false;
        }
    }
}
