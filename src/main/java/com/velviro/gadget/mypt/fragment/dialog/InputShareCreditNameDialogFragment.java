/*
 * Edits a share credit name in an alert dialog and passes it to the target fragment when OK is
 * tapped. Typing is limited as it happens to the characters in MATCH_PERMITTED_STRING and to 200
 * characters. The OK handler is attached in onShow, which then raises the keyboard; onResume
 * raises it again on later resumes while the dialog is showing. A name made only of whitespace is
 * sent as an empty string.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

import app.util2.InputMethodUtil;

public class InputShareCreditNameDialogFragment extends BaseDialogFragment {
    private static final String ARGUMENT_CREDIT_NAME = "ARGUMENT_CREDIT_NAME";
    /**
     * Matches one or more ASCII letters, digits, whitespace characters and the listed punctuation
     * marks.
     */
    private static final String MATCH_PERMITTED_STRING = "[a-zA-Z0-9!\\s\"#$%<>\\[\\]*:;+&'()*/=_\\{|\\}@,.-]+";

    public interface OnInputShareCreditNameListener {
        void onInputShareCreditName(InputShareCreditNameDialogFragment fragment, int requestCode, String name);
    }

    private EditText mCreditName;
    /**
     * True from onCreate until the first onResume, letting that resume skip the keyboard because
     * onShow already raises it.
     */
    private boolean mIsFirst;

    private String getCreditName() {
        return mCreditName.getText().toString();
    }

    private boolean isErrorCreditName(String name) {
        // Empty text is never an error, so deletions, which hand the filter an empty source,
        // always pass.
        return !TextUtils.isEmpty(name) && !name.matches(MATCH_PERMITTED_STRING);
    }

    public static InputShareCreditNameDialogFragment newInstance(Fragment targetFragment, int requestCode, String currentCreditName) {
        Bundle args = new Bundle(1);
        args.putString(ARGUMENT_CREDIT_NAME, currentCreditName);

        InputShareCreditNameDialogFragment fragment = new InputShareCreditNameDialogFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    private void showInputMethodManager() {
        InputMethodUtil.showKeyboard(mCreditName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsFirst = true;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_input_share_credit_name, null);
        mCreditName = (EditText) view.findViewById(R.id.credit_name);
        mCreditName.setText(getArguments().getString(ARGUMENT_CREDIT_NAME));
        // Places the cursor after the prefilled text.
        mCreditName.setSelection(mCreditName.length());

        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only the inserted text is checked. Typing "é" fails the pattern, so the filter
                // returns the replaced range of dest and the field stays as it was.
                if (!isErrorCreditName(source.toString())) {
                    return source;
                } else {
                    return dest.subSequence(dstart, dend);
                }
            }
        };
        // Filters run in array order, so the character check sees the insertion before the length
        // cap trims it.
        mCreditName.setFilters(new InputFilter[] { inputFilter, new InputFilter.LengthFilter(200) });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        builder.setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button exists only once the dialog is shown, so the listener is attached
                // here. This listener replaces the builder's automatic dismissal, which is why
                // dismiss is called explicitly at the end.
                Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnInputShareCreditNameListener listener =
                                getListener(OnInputShareCreditNameListener.class);
                        if (listener != null) {
                            // Text made only of whitespace or ideographic spaces becomes ""; any
                            // other text, including leading or trailing spaces, is sent as typed.
                            String creditName = getCreditName().matches("[\\s　]+")
                                    ? "" : getCreditName();
                            listener.onInputShareCreditName(
                                    InputShareCreditNameDialogFragment.this,
                                    getTargetRequestCode(), creditName );
                        }
                        alertDialog.dismiss();
                    }
                });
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
