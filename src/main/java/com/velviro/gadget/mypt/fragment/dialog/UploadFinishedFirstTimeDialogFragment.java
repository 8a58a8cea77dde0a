/*
 * Shows a non-custom alert, titled with the upload-completion string, whose message, button text
 * and cancelability come from a serialized MessageDialogFragmentInfo. Whenever the fragment stops,
 * it finishes its host activity.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class UploadFinishedFirstTimeDialogFragment extends BaseDialogFragment {

    private static final String ARGUMENT_INFO = "ARGUMENT_INFO";
    private static final String ARGUMENT_USER_ARGS = "ARGUMENT_USER_ARGS";

    private MessageDialogFragmentInfo mInfo;

    public static UploadFinishedFirstTimeDialogFragment newInstance(MessageDialogFragmentInfo info, Fragment targetFragment, int requestCode) {
        return newInstance(info, targetFragment, requestCode, null, null);
    }

    /**
     * The info object travels in the arguments as a Serializable and is read back in onCreate.
     * userArgs is stored in the arguments alongside it.
     */
    public static UploadFinishedFirstTimeDialogFragment newInstance(MessageDialogFragmentInfo info, Fragment targetFragment, int requestCode, String dialogTag, Bundle userArgs) {

        Bundle arguments = new Bundle(2);
        arguments.putSerializable(ARGUMENT_INFO, info);
        arguments.putBundle(ARGUMENT_USER_ARGS, userArgs);

        UploadFinishedFirstTimeDialogFragment fragment = new UploadFinishedFirstTimeDialogFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mInfo = (MessageDialogFragmentInfo) getArguments().getSerializable(ARGUMENT_INFO);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = mInfo.getMessage(getActivity());

        String positiveText = mInfo.getPositiveButtonText(getActivity());

        setCancelable(mInfo.isCancelable());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        builder.setMessage(message);
        builder.setTitle(R.string.upload_completion);
        // When the info has no positive text, no button is added. A button with a null listener
        // simply closes the dialog.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, null);
        }
        return builder.create();
    }

    @Override
    public void onStop() {
        super.onStop();
        // finish runs on every stop, not just on dismissal. The host activity also ends when the
        // app goes to the background while this dialog is showing.
        getActivity().finish();
    }
}
