/*
 * Shows a message dialog with a checkbox and tells a listener which button ended it and whether
 * the box was ticked. newInstance stores the serializable info and an optional caller bundle in
 * the arguments, and sets the target fragment and request code. onCreate reads the info back, and
 * onCreateDialog builds the view from it and keeps a reference to the checkbox. Both the OK button
 * and any cancel go through invokeListener, which reads the checkbox state, so onCreateDialog must
 * have run before a result is reported.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class MessageWithCheckBoxDialogFragment extends BaseDialogFragment {

    private static final String ARGUMENT_INFO = "ARGUMENT_INFO";
    private static final String ARGUMENT_USER_ARGS = "ARGUMENT_USER_ARGS";

    private MessageWithCheckBoxDialogFragmentInfo mInfo;
    private CheckBox mCheckBox;

    /**
     * Sends the result, the target request code, the current checkbox state and the caller's
     * bundle to the listener found by getListener; the bundle is null when none was given. Nothing
     * is sent if no listener is found. mCheckBox is only assigned in onCreateDialog.
     */
    private void invokeListener(int result) {
        OnDialogResultListener listener = getListener(OnDialogResultListener.class);
        if (listener != null) {
            listener.onDialogResult(this, getTargetRequestCode(), result, mCheckBox.isChecked(), getArguments().getBundle(ARGUMENT_USER_ARGS));
        }
    }

    public static MessageWithCheckBoxDialogFragment newInstance(MessageWithCheckBoxDialogFragmentInfo info, Fragment fragment, int requestCode) {
        return newInstance(info, fragment, requestCode, null);
    }

    public static MessageWithCheckBoxDialogFragment newInstance(MessageWithCheckBoxDialogFragmentInfo info, Fragment fragment, int requestCode, Bundle userArgs) {
        Bundle args = new Bundle(2);
        args.putSerializable(ARGUMENT_INFO, info);
        args.putBundle(ARGUMENT_USER_ARGS, userArgs);
        MessageWithCheckBoxDialogFragment f = new MessageWithCheckBoxDialogFragment();
        f.setTargetFragment(fragment, requestCode);
        f.setArguments(args);
        return f;
    }

    /**
     * Runs for back presses while the dialog is cancelable and for the negative button, which
     * calls dialog.cancel(), so both report RESULT_CANCELED.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        invokeListener(OnDialogResultListener.RESULT_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInfo = (MessageWithCheckBoxDialogFragmentInfo) getArguments().getSerializable(ARGUMENT_INFO);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = mInfo.getMessage(getActivity());
        String positiveButtonText = mInfo.getPositiveButtonText(getActivity());
        String negativeButtonText = mInfo.getNegativeButtonText(getActivity());
        boolean cancelable = mInfo.isCancelable();
        boolean checked = mInfo.isChecked();

        setCancelable(cancelable);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_message_with_checkbox, null);
        TextView messageView = (TextView) view.findViewById(R.id.text);
        messageView.setText(message);

        mCheckBox = (CheckBox) view.findViewById(R.id.check);
        mCheckBox.setChecked(checked);
        // Tapping the separate label toggles the box, so the label behaves as part of the
        // checkbox.
        view.findViewById(R.id.check_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBox.toggle();
            }
        });

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), getTheme());
        b.setView(view);
        // A null button text, which comes from a resource id of 0 in the info, leaves that button
        // out entirely.
        if (positiveButtonText != null) {
            b.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    invokeListener(OnDialogResultListener.RESULT_OK);
                }
            });
        }
        if (negativeButtonText != null) {
            b.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling instead of just dismissing sends the negative result through
                    // onCancel, so it is reported once, the same way as a back press.
                    dialog.cancel();
                }
            });
        }
        return b.create();
    }

    public interface OnDialogResultListener {
        int RESULT_OK = 0;
        int RESULT_CANCELED = 1;

        void onDialogResult(MessageWithCheckBoxDialogFragment dialog, int requestCode, int result, boolean checked, Bundle userArgs);
    }
}
