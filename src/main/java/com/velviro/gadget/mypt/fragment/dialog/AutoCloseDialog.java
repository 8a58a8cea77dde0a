/*
 * Shows one message string in a plain alert dialog and dismisses it two seconds after each resume.
 * The text goes from newInstance into the fragment arguments, then onCreate reads it and
 * onCreateDialog puts it in the bound text view. onResume starts the timer, and onPause removes
 * pending messages from the handler.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velviro.gadget.mypt.R;

public class AutoCloseDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "argMessage";
    private String message;
    /**
     * Null until the first resume that finds a dialog; every such resume replaces it with a new
     * Handler.
     */
    private Handler closeHandler;

    @BindView(R.id.message)
    TextView messageTextView;

    public static AutoCloseDialog newInstance(String message) {
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_MESSAGE, message);
        AutoCloseDialog dialog = new AutoCloseDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set only by newInstance, so an instance built with the plain constructor
        // has no arguments to read here.
        message = getArguments().getString(ARG_MESSAGE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_message, null);
        // Must run before setText, since messageTextView is only assigned by this bind call.
        ButterKnife.bind(this, view);
        messageTextView.setText(message);

        return new AlertDialog.Builder(getActivity(), getTheme())
                .setView(view)
                .create();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (closeHandler != null) {
            closeHandler.removeMessages(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // No timer starts when the fragment has no dialog.
        if (getDialog() != null) {
            closeHandler = new Handler();
            closeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the timer fires, because the dialog may have gone during
                    // the 2000 ms wait.
                    if (getDialog() != null) {
                        dismiss();
                    }
                }
            }, 2000);
        }
    }
}
