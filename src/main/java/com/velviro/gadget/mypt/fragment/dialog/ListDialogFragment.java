/*
 * Shows a single-choice list dialog whose rows, button labels and first checked row come from a
 * ListDialogFragmentInfo carried in the fragment arguments. The factory stores that info and an
 * optional user bundle, and sets the target fragment and request code. onCreate reads the info and
 * picks the checked index, onCreateDialog builds the dialog around that index, and
 * onSaveInstanceState keeps it. The positive button is the one place here that calls onItemClick,
 * passing the request code, the checked index and the user bundle.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class ListDialogFragment extends BaseDialogFragment {

    private static final String ARGUMENT_INFO = "ARGUMENT_INFO";
    private static final String ARGUMENT_USER_ARGS = "ARGUMENT_USER_ARGS";

    private static final String STATE_KEY_CURRENT_INDEX = "STATE_KEY_CURRENT_INDEX";

    private ListDialogFragmentInfo mInfo;
    /**
     * Index of the checked row, updated on every row tap so it holds the latest choice rather than
     * the one the dialog opened with.
     */
    private int mCurrentIndex;

    public interface OnItemClickListener {
        void onItemClick(ListDialogFragment dialog, int requestCode, int index, Bundle userArgs);
    }

    public static ListDialogFragment newInstance(@NonNull ListDialogFragmentInfo info, @NonNull Fragment target, int requestCode) {
        return newInstance(info, target, requestCode, null);
    }

    /**
     * userArgs may be null and is handed back unchanged to the listener in onItemClick.
     */
    public static ListDialogFragment newInstance(@NonNull ListDialogFragmentInfo info, @NonNull Fragment target, int requestCode, Bundle userArgs) {
        final Bundle args = new Bundle(2);
        args.putSerializable(ARGUMENT_INFO, info);
        args.putBundle(ARGUMENT_USER_ARGS, userArgs);

        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setTargetFragment(target, requestCode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The info is read again on every creation, including after the system recreates the
        // fragment, because it travels in the arguments.
        mInfo = (ListDialogFragmentInfo)getArguments().getSerializable(ARGUMENT_INFO);

        // 保存されている状態を復元
        if (savedInstanceState != null) {
            // A saved index wins over the default, so a checked row survives recreation: default
            // 0, the user taps row 2, and recreation restores 2.
            mCurrentIndex = savedInstanceState.getInt(STATE_KEY_CURRENT_INDEX);
        } else {
            mCurrentIndex = mInfo.getDefaultIndex();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final String[] arrayItems = mInfo.getStringArray(getActivity());
        final String titlePositive = mInfo.getPositiveButtonText(getActivity());
        final String titleNegative = mInfo.getNegativeButtonText(getActivity());

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), getTheme());

        if (arrayItems != null) {
            // Tapping a row only records its index and does not close the dialog, so the choice
            // takes effect when the positive button is pressed.
            dialogBuilder.setSingleChoiceItems(new ArrayAdapter<>(getActivity(), R.layout.dialog_list_row, arrayItems), mCurrentIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCurrentIndex = which;
                }
            });
        }

        if (titlePositive != null) {
            dialogBuilder.setPositiveButton(titlePositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If no listener is found, the click reports nothing and the dialog still
                    // closes.
                    final OnItemClickListener listener = getListener(OnItemClickListener.class);
                    if (listener != null) {
                        listener.onItemClick(ListDialogFragment.this, getTargetRequestCode(), mCurrentIndex, getArguments().getBundle(ARGUMENT_USER_ARGS));
                    }
                }
            });
        }

        if (titleNegative != null) {
            // A null listener gives a button that just closes the dialog without calling
            // onItemClick.
            dialogBuilder.setNegativeButton(titleNegative, null);
        }

        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the current pick instead of falling back to the
        // default index.
        outState.putInt(STATE_KEY_CURRENT_INDEX, mCurrentIndex);
    }
}
