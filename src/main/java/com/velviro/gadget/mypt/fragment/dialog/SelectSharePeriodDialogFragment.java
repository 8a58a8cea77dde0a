/*
 * Shows a single-choice list dialog over strings supplied by the caller and reports the confirmed
 * choice to a listener. newInstance stores the strings and the starting index in the arguments and
 * records the target fragment and request code. onCreate seeds mCurrentIndex, each row tap
 * overwrites it, and OK looks the string up through the dialog's adapter and passes it with the
 * index to the listener. Cancel only closes the dialog. The inner adapter writes each string into
 * one inflated row layout.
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

public class SelectSharePeriodDialogFragment extends BaseDialogFragment {
    /**
     * Argument keys are written by newInstance and read back in onCreate and onCreateDialog;
     * onCreate reads STATE_KEY_CURRENT_INDEX only when saved state is present.
     */
    private static final String ARGUMENT_STRING_ARRAY = "ARGUMENT_STRING_ARRAY";
    private static final String ARGUMENT_DEFAULT_INDEX = "ARGUMENT_DEFAULT_INDEX";
    private static final String STATE_KEY_CURRENT_INDEX = "STATE_KEY_CURRENT_INDEX";

    /**
     * Keeps its inputs in the arguments bundle so they are still there if the framework recreates
     * the fragment. The request code comes back from getTargetRequestCode() in the OK callback,
     * which lets one target tell several dialogs apart.
     */
    public static SelectSharePeriodDialogFragment newInstance(Fragment targetFragment, int requestCode,
                                                            String[] stringArray, int defaultIndex) {
        // The 3 is only a capacity hint; two entries are stored.
        final Bundle args = new Bundle(3);

        args.putStringArray(ARGUMENT_STRING_ARRAY, stringArray);
        args.putInt(ARGUMENT_DEFAULT_INDEX, defaultIndex);

        SelectSharePeriodDialogFragment fragment = new SelectSharePeriodDialogFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Index of the checked row, shared by the row-click and OK listeners.
     */
    private int mCurrentIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the argument default; with defaultIndex 1 and no saved
        // state, the dialog opens with row 1 checked.
        mCurrentIndex = ((savedInstanceState != null) ?
                savedInstanceState.getInt(STATE_KEY_CURRENT_INDEX) : getArguments().getInt(ARGUMENT_DEFAULT_INDEX));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        // mCurrentIndex becomes the initially checked row; the fragment lifecycle runs onCreate
        // before onCreateDialog, so it is already set here.
        builder.setSingleChoiceItems(new SharePeriodListAdapter(getActivity(),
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
                        // A tap only records the row; nothing is reported until OK, so tapping
                        // rows and then cancelling leaves the caller unaware.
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
                // pressed, not when the dialog is built.
                OnSelectSharePeriodDialogListener listener = getListener(OnSelectSharePeriodDialogListener.class);

                if (listener != null) {
                    // The item comes from SharePeriodListAdapter.getItem, which returns the
                    // argument string at mCurrentIndex, so mCurrentIndex must be a valid position
                    // or the array lookup throws. For example, strings {a, b, c} with row 2 tapped
                    // yield item c and index 2.
                    String selectedItem = (String) ((AlertDialog)dialog).getListView().getAdapter().getItem(mCurrentIndex);

                    listener.onSelectSharePeriod(SelectSharePeriodDialogFragment.this, getTargetRequestCode(),
                            selectedItem, mCurrentIndex);
                }
            }
        });

        // A null click listener means Cancel just dismisses the dialog and notifies nobody.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    /**
     * Receives the confirmed choice; requestCode is the value given to newInstance, and index is
     * item's position in the array.
     */
    public interface OnSelectSharePeriodDialogListener {
        void onSelectSharePeriod(SelectSharePeriodDialogFragment dialog, int requestCode, String item, int index);
    }

    /**
     * Inner adapter that lists the argument strings in array order, one row per element.
     */
    private class SharePeriodListAdapter extends BaseAdapter {
        private static final int TYPE_DISABLED = 0;
        private static final int TYPE_NORMAL = 1;
        private final int[] types = new int[] { TYPE_DISABLED, TYPE_NORMAL };

        private String[] mStringArray;
        private LayoutInflater mLayoutInflater;

        public SharePeriodListAdapter(Context context, String[] stringArray) {
            mLayoutInflater = LayoutInflater.from(context);

            mStringArray = stringArray;
        }

        @Override
        public int getCount() {
            // The row count is the array length, so a null array passed to newInstance fails here.
            return mStringArray.length;
        }

        @Override
        public String getItem(int position) {
            return mStringArray[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the selection is tracked by position only.
            return 0;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {

            // 新しいView作成
            if (convertView == null) {
                // The row is inflated without a parent, which is why the lint check is suppressed.
                // The root of dialog_list_row must be a CheckedTextView for the cast below to
                // work.
                convertView = mLayoutInflater.inflate(R.layout.dialog_list_row, null);
            }

            ((CheckedTextView)convertView).setText(getItem(position));

            // Fresh and recycled views alike leave with this position's text, because the label is
            // set on every call.
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Returns 2, the length of types.
            return types.length;
        }
    }
}
