/*
 * Shows a single-choice list dialog over the caller's strings and sends the confirmed string and
 * index to a listener. newInstance stores the strings and starting index in the arguments.
 * onCreate takes the checked row from saved state, or from the arguments on a fresh start, and
 * onSaveInstanceState writes it back. Row taps update mCurrentIndex, OK looks up the string
 * through the list adapter, and Cancel just closes the dialog.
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

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class SelectShareUrlTypeDialogFragment extends BaseDialogFragment {
    private static final String ARGUMENT_STRING_ARRAY = "ARGUMENT_STRING_ARRAY";
    private static final String ARGUMENT_DEFAULT_INDEX = "ARGUMENT_DEFAULT_INDEX";
    private static final String STATE_KEY_CURRENT_INDEX = "STATE_KEY_CURRENT_INDEX";

    /**
     * The request code comes back through getTargetRequestCode() when OK is pressed, so the target
     * can match the result to this dialog.
     */
    public static SelectShareUrlTypeDialogFragment newInstance(Fragment targetFragment, int requestCode,
                                                            String[] stringArray, int defaultIndex) {
        // Capacity hint only; two entries are stored.
        final Bundle args = new Bundle(3);

        args.putStringArray(ARGUMENT_STRING_ARRAY, stringArray);
        args.putInt(ARGUMENT_DEFAULT_INDEX, defaultIndex);

        SelectShareUrlTypeDialogFragment dialogFragment = new SelectShareUrlTypeDialogFragment();
        dialogFragment.setTargetFragment(targetFragment, requestCode);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Checked row, shared by the click listeners and the save and restore methods.
     */
    private int mCurrentIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence; with defaultIndex 2 and no saved state, row 2 starts
        // checked.
        mCurrentIndex = ((savedInstanceState != null) ?
                savedInstanceState.getInt(STATE_KEY_CURRENT_INDEX) : getArguments().getInt(ARGUMENT_DEFAULT_INDEX));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the saved-state branch in onCreate so the checked row survives recreation.
        outState.putInt(STATE_KEY_CURRENT_INDEX, mCurrentIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        // onCreate has already run, so mCurrentIndex holds the row to show as checked.
        builder.setSingleChoiceItems(new ShareUrlListAdapter(getActivity(),
                getArguments().getStringArray(ARGUMENT_STRING_ARRAY)), mCurrentIndex,
                new DialogInterface.OnClickListener() {
                    /**
                     * {@inheritDoc}
                     * <p>ダイアログの選択リスト、クリックリスナを実装します。</p>
                     *
                     * @param dialog 選択ダイアログ。
                     * @param which 選択した項目のインデックス位置。
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            // Only the tap is recorded; the listener is not told until OK.
                            mCurrentIndex = which;
                    }
                });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            /**
             * {@inheritDoc}
             * <p>選択されている項目の情報を、保持しているリスナーへ通知します。<br />
             * リスナが存在しない場合は、何も処理しません。</p>
             *
             * @param dialog 選択ダイアログ。
             * @param which ボタンの種類。
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is looked up through BaseDialogFragment.getListener when OK is
                // pressed.
                OnSelectShareUrlDialogListener listener = getListener(OnSelectShareUrlDialogListener.class);

                if (listener != null) {
                    // The item is ShareUrlListAdapter.getItem(mCurrentIndex), the argument string
                    // at that position, so mCurrentIndex must be within the array. For example,
                    // strings {a, b} with row 0 checked yield item a and index 0.
                    String selectedItem = (String) ((AlertDialog)dialog).getListView().getAdapter().getItem(mCurrentIndex);

                    listener.onSelectShareUrlType(SelectShareUrlTypeDialogFragment.this, getTargetRequestCode(),
                            selectedItem, mCurrentIndex);
                }
            }
        });

        // A null listener makes Cancel just dismiss.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    /**
     * The callback is named onSelectShareUrlType, and index is item's position in the argument
     * array.
     */
    public interface OnSelectShareUrlDialogListener {
        void onSelectShareUrlType(SelectShareUrlTypeDialogFragment dialog, int requestCode, String item, int index);
    }

    /**
     * Inner adapter that lists the argument strings in array order, one row each.
     */
    private class ShareUrlListAdapter extends BaseAdapter {
        private static final int TYPE_DISABLED = 0;
        private static final int TYPE_NORMAL = 1;
        private final int[] types = new int[] { TYPE_DISABLED, TYPE_NORMAL };

        private String[] mStringArray;
        private LayoutInflater mLayoutInflater;

        public ShareUrlListAdapter(Context context, String[] stringArray) {
            mLayoutInflater = LayoutInflater.from(context);

            mStringArray = stringArray;
        }

        @Override
        public int getCount() {
            // The row count equals the array length; a null array from the arguments fails here.
            return mStringArray.length;
        }

        @Override
        public String getItem(int position) {
            return mStringArray[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the selection is tracked by position.
            return 0;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {

            // 新しいView作成
            if (convertView == null) {
                // The row is inflated without a parent, hence the lint suppression, and its root
                // must be a CheckedTextView for the cast.
                convertView = mLayoutInflater.inflate(R.layout.dialog_list_row, null);
            }

            ((CheckedTextView)convertView).setText(getItem(position));

            // The text is set on every call, so recycled views show the current position's string.
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Returns 2, the length of types.
            return types.length;
        }
    }
}
