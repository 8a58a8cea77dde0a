/*
 * Shows a single-choice dialog of strings and passes the chosen string and its index to
 * OnSelectShareLayoutDialogListener when OK is pressed. The strings and a default index come in
 * through the arguments Bundle. The checked row starts from the default, or from saved state after
 * recreation, and follows each tap. OK looks the string up in the list's adapter at the stored
 * index. Cancel only closes the dialog.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class SelectShareLayoutDialogFragment extends BaseDialogFragment {

    private static final String ARGUMENT_STRING_ARRAY = "ARGUMENT_STRING_ARRAY";
    private static final String ARGUMENT_DEFAULT_INDEX = "ARGUMENT_DEFAULT_INDEX";
    private static final String STATE_KEY_CURRENT_INDEX = "STATE_KEY_CURRENT_INDEX";

    /**
     * Checked row; saved in onSaveInstanceState and restored in onCreate.
     */
    private int mCurrentIndex;

    public SelectShareLayoutDialogFragment() {
        // Required empty public constructor
    }

    public interface OnSelectShareLayoutDialogListener {
        /**
         * Gets the request code from newInstance, the checked string, and its index in the items
         * array.
         */
        void onSelectShareLayout(SelectShareLayoutDialogFragment dialog, int requestCode, String text, int index);
    }

    /**
     * The target fragment and request code are kept on the fragment, so the OK handler can return
     * requestCode through getTargetRequestCode.
     */
    public static SelectShareLayoutDialogFragment newInstance(Fragment target, int requestCode, String[] items, int defaultItem) {
        Bundle args = new Bundle(3);
        args.putStringArray(ARGUMENT_STRING_ARRAY, items);
        args.putInt(ARGUMENT_DEFAULT_INDEX, defaultItem);
        SelectShareLayoutDialogFragment fragment = new SelectShareLayoutDialogFragment();
        fragment.setTargetFragment(target, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state, the row given as defaultItem starts checked.
        mCurrentIndex = savedInstanceState != null ?
                savedInstanceState.getInt(STATE_KEY_CURRENT_INDEX) : getArguments().getInt(ARGUMENT_DEFAULT_INDEX);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        builder.setSingleChoiceItems(
                new ShareLayoutListAdapter(getActivity(), getArguments().getStringArray(ARGUMENT_STRING_ARRAY)),
                mCurrentIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap changes only the remembered row; nothing is sent until OK.
                        mCurrentIndex = which;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {

                        // With no listener, OK simply closes the dialog.
                        OnSelectShareLayoutDialogListener listener = getListener(OnSelectShareLayoutDialogListener.class);
                        if (listener != null) {
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            // The list holds the ShareLayoutListAdapter given above, so getItem
                            // returns the String and the cast holds.
                            ListAdapter adapter = alertDialog.getListView().getAdapter();
                            String text = (String) adapter.getItem(mCurrentIndex);
                            listener.onSelectShareLayout(SelectShareLayoutDialogFragment.this, getTargetRequestCode(),
                                    text, mCurrentIndex);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_CURRENT_INDEX, mCurrentIndex);
    }

    private class ShareLayoutListAdapter extends BaseAdapter {

        private static final int TYPE_DISABLED = 0;
        private static final int TYPE_NORMAL = 1;
        /**
         * Only its length matters, through getViewTypeCount; the inherited getItemViewType puts
         * every row in type 0.
         */
        private final int[] types = {
                TYPE_DISABLED,
                TYPE_NORMAL
        };
        private String[] mStringArray;
        private LayoutInflater mLayoutInflater;

        public ShareLayoutListAdapter(Context context, String[] array) {
            mLayoutInflater = LayoutInflater.from(context);
            mStringArray = array;
        }

        @Override
        public int getCount() {
            return mStringArray.length;
        }

        @Override
        public long getItemId(int position) {
            // Row ids go unused; every row returns 0.
            return 0;
        }

        @Override
        public String getItem(int position) {
            return mStringArray[position];
        }

        @Override
        public int getViewTypeCount() {
            return types.length;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent, so the list lays the row out.
                convertView = mLayoutInflater.inflate(R.layout.dialog_list_row, null);
            }
            // The root of dialog_list_row must be a CheckedTextView for this cast and for the
            // list's single-choice checking.
            CheckedTextView textView = (CheckedTextView) convertView;
            textView.setText(getItem(position));
            return convertView;
        }
    }
}
