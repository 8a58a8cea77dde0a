/*
 * Shows a message dialog described by a MessageDialogFragmentInfo and reports the outcome to an
 * OnDialogResultListener, together with the target request code and the caller's user bundle. The
 * factories put the info, the user bundle, an optional title and a terms-of-service flag into the
 * arguments. onCreate reads the info, onCreateDialog builds the dialog and applies the info's
 * cancelable setting, and onStart adjusts the views once the dialog is shown. The positive button
 * reports RESULT_OK, and the negative button cancels the dialog, so it reports RESULT_CANCELED
 * through onCancel.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class MessageDialogFragment extends BaseDialogFragment {

    private static final String ARGUMENT_TITLE = "ARGUMENT_TITLE";
    private static final String ARGUMENT_INFO = "ARGUMENT_INFO";
    private static final String ARGUMENT_USER_ARGS = "ARGUMENT_USER_ARGS";
    private static final String ARGUMENT_IS_TERMS_OF_SERVICE_DIALOG = "ARGUMENT_IS_TERMS_OF_SERVICE_DIALOG";

    /**
     * Read from the arguments in onCreate; onCreateDialog depends on it being set first.
     */
    private MessageDialogFragmentInfo mInfo;

    public interface OnDialogResultListener {
        int RESULT_OK = 0;
        int RESULT_CANCELED = 1;

        void onDialogResult(MessageDialogFragment dialog, int requestCode, int resultCode, Bundle userArgs);
    }

    /**
     * Single exit for results: nothing is sent when no listener is found, and the user bundle
     * passed on may be null.
     */
    private void invokeListener(int resultCode) {
        OnDialogResultListener listener = getListener(OnDialogResultListener.class);
        if (listener != null) {
            listener.onDialogResult(this, getTargetRequestCode(), resultCode, getArguments().getBundle(ARGUMENT_USER_ARGS));
        }
    }

    /**
     * No title, no user bundle and no terms-of-service layout.
     */
    public static MessageDialogFragment newInstance(@NonNull MessageDialogFragmentInfo info, @NonNull Fragment target, int requestCode) {
        return newInstance(info, target, requestCode, null, null, false);
    }

    public static MessageDialogFragment newInstance(@NonNull MessageDialogFragmentInfo info, @NonNull Fragment target, int requestCode, String overrideTitle, Bundle userArgs, boolean isTermsOfServiceDialog) {
        final Bundle args = new Bundle(2);
        args.putSerializable(ARGUMENT_INFO, info);
        args.putBundle(ARGUMENT_USER_ARGS, userArgs);
        args.putBoolean(ARGUMENT_IS_TERMS_OF_SERVICE_DIALOG, isTermsOfServiceDialog);

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setTargetFragment(target, requestCode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Writes ARGUMENT_TITLE, which onCreateDialog turns into the dialog title; the info itself
     * carries no title.
     */
    public static MessageDialogFragment newInstance(@NonNull MessageDialogFragmentInfo info, @NonNull Fragment target, int requestCode, String overrideTitle, String overrideMessage, Bundle userArgs, Boolean isTermsOfServiceDialog) {
        final Bundle args = new Bundle(3);
        args.putString(ARGUMENT_TITLE, overrideTitle);
        args.putSerializable(ARGUMENT_INFO, info);
        args.putBundle(ARGUMENT_USER_ARGS, userArgs);
        args.putBoolean(ARGUMENT_IS_TERMS_OF_SERVICE_DIALOG, isTermsOfServiceDialog);

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setTargetFragment(target, requestCode);
        fragment.setArguments(args);

        return fragment;
    }

    public static MessageDialogFragment newInstance(MessageDialogFragmentInfo info, Fragment fragment, int requestCode, boolean isTermsOfServiceDialog) {
    	return newInstance(info, fragment, requestCode, null, null, isTermsOfServiceDialog);
    }

    /**
     * Forwards the title to the form that writes ARGUMENT_TITLE, with a null message and a null
     * user bundle.
     */
    public static MessageDialogFragment newInstance(@NonNull MessageDialogFragmentInfo info, @NonNull Fragment target, String overrideTitle, int requestCode, boolean isTermsOfServiceDialog) {
        return newInstance(info, target, requestCode, overrideTitle, null, null, isTermsOfServiceDialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Also covers the negative button, because its handler calls cancel.
        invokeListener(OnDialogResultListener.RESULT_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInfo = (MessageDialogFragmentInfo) getArguments().getSerializable(ARGUMENT_INFO);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Null when no factory stored a title, and the dialog then has none.
        final String setTitle = getArguments().getString(ARGUMENT_TITLE);
        final String message = mInfo.getMessage(getActivity());
        final String positiveButtonText = mInfo.getPositiveButtonText(getActivity());
        final String negativeButtonText = mInfo.getNegativeButtonText(getActivity());

        // Set before the dialog is built so that the preset's flag decides whether back presses
        // and outside touches cancel it.
        setCancelable(mInfo.isCancelable());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        builder.setMessage(message);
        
        if (setTitle != null){
        	builder.setTitle(setTitle);
        }
        
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    invokeListener(OnDialogResultListener.RESULT_OK);
                }
            });
        }

        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling routes this button through onCancel, so the listener sees
                    // RESULT_CANCELED just as for any other cancel.
                    dialog.cancel();
                }
            });
        }
        
        // On release of back, the fragment is dismissed without reporting a result. This is
        // skipped when the dialog is not cancelable or the positive button text equals the
        // description_id_integrate string.
        // Returning false leaves the key to the default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (mInfo.isCancelable() && !getString(R.string.description_id_integrate).equals(positiveButtonText)){
							dismiss();
						}
					}
				}
				return false;
			}
		});

        return builder.create();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, which shows the dialog, so its message view can be found; the
        // code expects that view's parent to be a ScrollView.
        TextView view = (TextView) getDialog().findViewById(android.R.id.message);
        ScrollView parent = (ScrollView)((TextView) getDialog().findViewById(android.R.id.message)).getParent();

        // 最低の高さを3行分に設定
        final int height = (int) (view.getTextSize() * 3) + view.getPaddingTop() + view.getPaddingBottom();
        parent.setMinimumHeight(height);
        view.setMinimumHeight(height);
        view.setGravity(Gravity.CENTER_VERTICAL);

        // 利用規約の同意ダイアログでは、ボタンを3行表示にする
        if (getArguments().getBoolean(ARGUMENT_IS_TERMS_OF_SERVICE_DIALOG)) {
            // Both buttons are dereferenced, so this flag needs an info with both positive and
            // negative texts, as the AGREED_NEW_TERM presets have.
            TextView positiveButton = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            TextView negativeButton = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setWidth(0);
            negativeButton.setWidth(0);
            positiveButton.setLines(3);
            negativeButton.setLines(3);
        }
    }
}
