/*
 * Shows a single-choice list dialog over the caller's strings and sends the confirmed string and
 * its index to a listener. Unlike a dialog with a default index, newInstance stores only the
 * strings, so a new dialog starts on row 0, and onCreate only restores a row saved by
 * onSaveInstanceState. Row taps update mCurrentIndex, OK looks the string up through the list
 * adapter, and Cancel just closes the dialog.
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

public class SelectSharedUrlActionFragment extends BaseDialogFragment {
    private static final String ARGUMENT_STRING_ARRAY = "ARGUMENT_STRING_ARRAY";
    private static final String STATE_CURRENT_INDEX = "STATE_CURRENT_INDEX";

    /**
     * The request code is handed back through getTargetRequestCode() in the OK callback.
     */
    public static SelectSharedUrlActionFragment newInstance(Fragment targetFragment, int requestCode, String[] stringArray) {
        // The capacity of 3 is only a hint; one entry is stored.
        final Bundle args = new Bundle(3);

        args.putStringArray(ARGUMENT_STRING_ARRAY, stringArray);

        SelectSharedUrlActionFragment fragment = new SelectSharedUrlActionFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Never taken from the arguments; restored from saved state, otherwise a new instance opens
     * with row 0 checked.
     */
    private int mCurrentIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the checked row from saved state when present.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The explicit default of 0 keeps row 0 checked if the saved bundle lacks the key.
            mCurrentIndex = savedInstanceState.getInt(STATE_CURRENT_INDEX, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the checked row under the same key that onCreate reads.
        outState.putInt(STATE_CURRENT_INDEX, mCurrentIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        // mCurrentIndex is passed as the initially checked row; it is 0 on a fresh instance.
        builder.setSingleChoiceItems(new SharedUrlActionListAdapter(getActivity(),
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
                        // Only the tap is stored; nothing reaches the listener until OK.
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
                // pressed, not held from creation.
                OnSelectSharedUrlActionListener listener = getListener(OnSelectSharedUrlActionListener.class);

                if (listener != null) {
                    // The item is SharedUrlActionListAdapter.getItem(mCurrentIndex), the argument
                    // string at that index, so the array must have at least one element even if no
                    // row is tapped. For example, strings {a, b} with no tap yield item a and
                    // index 0.
                    String selectedItem = (String) ((AlertDialog)dialog).getListView().getAdapter().getItem(mCurrentIndex);

                    listener.onSelectSharedUrlAction(SelectSharedUrlActionFragment.this, getTargetRequestCode(),
                            selectedItem, mCurrentIndex);
                }
            }
        });

        // The null listener means Cancel only dismisses.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    public interface OnSelectSharedUrlActionListener {
        /**
         * requestCode is the value given to newInstance, and index is item's position in the
         * argument array.
         */
        void onSelectSharedUrlAction(SelectSharedUrlActionFragment dialog, int requestCode, String item, int index);
    }

    /**
     * Inner adapter that lists the argument strings in array order, one row per element.
     */
    private class SharedUrlActionListAdapter extends BaseAdapter {
        private static final int TYPE_DISABLED = 0;
        private static final int TYPE_NORMAL = 1;
        private final int[] types = new int[] { TYPE_DISABLED, TYPE_NORMAL };

        private String[] mStringArray;
        private LayoutInflater mLayoutInflater;

        public SharedUrlActionListAdapter(Context context, String[] stringArray) {
            mLayoutInflater = LayoutInflater.from(context);

            mStringArray = stringArray;
        }

        @Override
        public int getCount() {
            // The row count is the array length; a null array fails here.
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

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // 新しいView作成
            if (convertView == null) {
                // The row is inflated without a parent, hence the lint suppression; the cast below
                // needs a CheckedTextView as the layout's root.
                convertView = mLayoutInflater.inflate(R.layout.dialog_list_row, null);
            }

            ((CheckedTextView)convertView).setText(getItem(position));

            // The label is assigned on every call, so a recycled view shows this position's text.
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Returns 2, the length of types.
            return types.length;
        }
    }
}
