/*
 * Shows the reminder_to_login message with a single OK button that only closes the dialog; no
 * listener is called.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class ReminderToLoginDialogFragment extends BaseDialogFragment {

    private AlertDialog dialog;

    public static ReminderToLoginDialogFragment newInstance(Fragment fragment, int requestCode) {
        ReminderToLoginDialogFragment f = new ReminderToLoginDialogFragment();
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
        // The empty handler still makes the OK button appear, and AlertDialog dismisses itself
        // after the click.
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing to do
            }
        });
        dialog = b.create();

        String message = getString(R.string.reminder_to_login);
        dialog.setMessage(message);

        // With back presses and outside touches blocked, the user can close the dialog only by
        // pressing OK.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        return dialog;
    }
}
