/*
 * Shows a title-less dialog with the progress layout and the fragment's theme, which the user
 * cannot dismiss with back or an outside touch.
 */
package settings;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Window;

import com.velviro.gadget.mypt.R;

public class SettingsProgressDialogFragment extends DialogFragment {

    public static SettingsProgressDialogFragment newInstance() {
        SettingsProgressDialogFragment fragment = new SettingsProgressDialogFragment();

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress);
        // Set on the fragment rather than the dialog, so DialogFragment applies it to the dialog
        // it shows.
        setCancelable(false);
        return dialog;
    }
}
