/*
 * Shows a dialog with a title, a message and a single button that asks the target's listener to
 * reactivate the account. Back presses and outside touches cannot close it, so the button is the
 * user's only way out. Pressing it passes this fragment and the target request code to the
 * listener found by getListener.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class ReactiveAccountDialogFragment extends BaseDialogFragment {

    private AlertDialog dialog;

    public static ReactiveAccountDialogFragment newInstance(Fragment fragment, int requestCode) {
        ReactiveAccountDialogFragment f = new ReactiveAccountDialogFragment();
        f.setTargetFragment(fragment, requestCode);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), getTheme());
        b.setPositiveButton(R.string.reactive_account_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When no listener is found, the dialog just closes and nothing is reported.
                OnReactiveAccountListener listener = getListener(OnReactiveAccountListener.class);
                if (listener != null) {
                    listener.onReactiveAccountListener(ReactiveAccountDialogFragment.this, getTargetRequestCode());
                }
            }
        });
        dialog = b.create();

        String title = getString(R.string.reactive_account_title);
        dialog.setTitle(title);

        String message = getString(R.string.reactive_account_message);
        dialog.setMessage(message);

        // Both calls are needed: the first blocks outside touches, and the second blocks back
        // presses through the fragment.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        return dialog;
    }

    public interface OnReactiveAccountListener {
        void onReactiveAccountListener(ReactiveAccountDialogFragment dialog, int requestCode);
    }
}
