/*
 * Shows the error_message_service_stop text with one OK button, and back presses and outside
 * touches cannot close it. OK passes this fragment and the target request code to the listener
 * returned by getListener. If no listener is found, OK only closes the dialog.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class ReactiveAccountErrorDialogFragment extends BaseDialogFragment {

    private AlertDialog dialog;

    public static ReactiveAccountErrorDialogFragment newInstance(Fragment fragment, int requestCode) {
        ReactiveAccountErrorDialogFragment f = new ReactiveAccountErrorDialogFragment();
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
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OnReactiveAccountErrorListener listener = getListener(OnReactiveAccountErrorListener.class);
                if (listener != null) {
                    listener.onReactiveAccountError(ReactiveAccountErrorDialogFragment.this, getTargetRequestCode());
                }
            }
        });
        dialog = b.create();

        String message = getString(R.string.error_message_service_stop);
        dialog.setMessage(message);

        // Blocking outside touches and back presses leaves OK as the only way for the user to
        // close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        return dialog;
    }

    public interface OnReactiveAccountErrorListener {
        void onReactiveAccountError(ReactiveAccountErrorDialogFragment dialog, int requestCode);
    }
}
