/*
 * Edits a share password in an alert dialog and passes it to the target fragment when OK is
 * tapped, with no character filtering. The current password comes in through the arguments. The
 * keyboard is raised once the dialog is shown, and again on later resumes while it stays showing.
 * Cancel just cancels the dialog.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

import app.util2.InputMethodUtil;

public class InputSharePasswordDialogFragment extends BaseDialogFragment {
    private static final String ARGUMENT_PASSWORD = "ARGUMENT_PASSWORD";

    public interface OnInputSharePasswordListener {
        void onInputSharePassword(InputSharePasswordDialogFragment fragment, int requestCode, String password);
    }

    private EditText password;
    /**
     * True from onCreate until the first onResume; that resume skips the keyboard because onShow
     * already raises it.
     */
    private boolean mIsFirst;

    private String getPassword() {
        return password.getText().toString();
    }

    public static InputSharePasswordDialogFragment newInstance(Fragment targetFragment, int requestCode, String currentPassword) {
        Bundle args = new Bundle(1);
        args.putString(ARGUMENT_PASSWORD, currentPassword);

        InputSharePasswordDialogFragment fragment = new InputSharePasswordDialogFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    private void showInputMethodManager() {
        InputMethodUtil.showKeyboard(password);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsFirst = true;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_share_password, null);
        password = (EditText) view.findViewById(R.id.password);
        password.setText(getArguments().getString(ARGUMENT_PASSWORD));
        // Places the cursor after the prefilled text.
        password.setSelection(password.length());

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs through the builder's positive-button path, so the dialog is
                        // dismissed after the click even when no listener is found.
                        OnInputSharePasswordListener listener =
                                getListener(OnInputSharePasswordListener.class);
                        if (listener != null) {
                            // This local shadows the password field; text of only whitespace or
                            // ideographic spaces is reported as "", anything else unchanged.
                            String password = getPassword().matches("[\\s　]+")
                                    ? "" : getPassword();
                            // The request code from newInstance is returned so the target can
                            // match this result to the call that opened the dialog.
                            listener.onInputSharePassword(InputSharePasswordDialogFragment.this, getTargetRequestCode(), password);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                showInputMethodManager();
            }
        });
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsFirst && getDialog() != null && getDialog().isShowing()) {
            showInputMethodManager();
        }
        mIsFirst = false;
    }
}
