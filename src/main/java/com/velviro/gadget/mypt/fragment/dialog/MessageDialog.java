/*
 * Shows a plain message dialog with an optional title and up to two buttons, and reports the
 * choice to a DialogListener set through setListener. newInstance puts the texts and the
 * cancelable flag into the arguments, onCreate copies them into fields, and onCreateDialog builds
 * the dialog from those fields. The positive button reports RESULT_POSITIVE. The negative button
 * cancels the dialog, so it reports RESULT_NEGATICE through onCancel, the same path any other
 * cancel takes.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class MessageDialog extends BaseDialogFragment {

	/**
	 * 選択ボタン値
	 */
	public static final int RESULT_POSITIVE = 0;
	public static final int RESULT_NEGATICE = 1;

	private static final String ARG_TITLE 				= "argTitle";
	private static final String ARG_MESSAGE 			= "argMessage";
	private static final String ARG_POSITIVE_BTN 		= "argPositiveBtn";
	private static final String ARG_NEGATICE_BTN 		= "argNegativeBtn";
	private static final String ARG_CANCELABLE_FLG 	= "argCancelableFlg";
	private static final String ARG_LISTENER 			= "argListener";

	/**
	 * Held only in this field and not in the arguments, so an instance the system recreates starts
	 * with null and reports nothing until setListener is called again.
	 */
	private DialogListener listener;

	private String title;
	private String message;
	private String positiveBtn;
	private String negativeBtn;
	private boolean cancelableFlg;

	public interface DialogListener {
		public void onResult(int which);
	}

	/**
	 * A null title or button text leaves that part out of the dialog.
	 */
	public static MessageDialog newInstance(String title, String message, String positiveBtn , String negativeBtn, boolean cancelableFlg){

		Bundle bundle = new Bundle(5);
		bundle.putString(ARG_TITLE, title);
		bundle.putString(ARG_MESSAGE, message);
		bundle.putString(ARG_POSITIVE_BTN, positiveBtn);
		bundle.putString(ARG_NEGATICE_BTN, negativeBtn);
		bundle.putBoolean(ARG_CANCELABLE_FLG, cancelableFlg);

		MessageDialog frg = new MessageDialog();
		frg.setArguments(bundle);
		return frg;
	}

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null){
            // Reached both from the negative button, which calls cancel, and from any other cancel
            // of the dialog.
            listener.onResult(RESULT_NEGATICE);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


        title = getArguments().getString(ARG_TITLE);
        message = getArguments().getString(ARG_MESSAGE);
        positiveBtn = getArguments().getString(ARG_POSITIVE_BTN);
        negativeBtn = getArguments().getString(ARG_NEGATICE_BTN);
        cancelableFlg = getArguments().getBoolean(ARG_CANCELABLE_FLG);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), getTheme());
        if (title != null) {
            dialogBuilder.setTitle(title);
        }
        dialogBuilder.setMessage(message);

        if (positiveBtn != null){
            dialogBuilder.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onResult(RESULT_POSITIVE);
                    }
                }
            });
        }

        if (negativeBtn != null){
            dialogBuilder.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling instead of reporting directly sends this button's result through
                    // onCancel, so it shares one path with a back-press cancel.
                    dialog.cancel();
                }
            });
        }

        // With false, back presses and outside touches do not cancel the dialog, yet the negative
        // button still reports because it calls cancel itself.
        setCancelable(cancelableFlg);

        return dialogBuilder.create();
    }

    /**
     * Replaces any earlier listener; passing null stops results from being reported.
     */
    public void setListener(DialogListener l) {
    	listener = l;
    }
}
