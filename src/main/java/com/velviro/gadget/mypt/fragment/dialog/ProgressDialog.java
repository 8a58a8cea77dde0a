/*
 * A non-cancelable dialog with no title that shows the progress layout; it is found and dismissed
 * by the fixed TAG.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velviro.gadget.mypt.R;

public class ProgressDialog extends DialogFragment {

    public static final String TAG = "TAG_PROGRESS";

    /**
     * Finds only a dialog that was shown under TAG, and does nothing for a null manager or when no
     * dialog is found. Allowing state loss lets this run after state is saved, and executing
     * pending transactions makes the removal take effect before the method returns.
     */
    public static void dismissDialog(final FragmentManager fm) {
        if (fm == null) return;
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(TAG);
        if (dialog == null) return;
        dialog.dismissAllowingStateLoss();
        fm.executePendingTransactions();
    }

    public static ProgressDialog newInstance() {
        return new ProgressDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);       // no title
        dialog.setContentView(R.layout.dialog_progress);    // set layout
        return dialog;
    }
}
