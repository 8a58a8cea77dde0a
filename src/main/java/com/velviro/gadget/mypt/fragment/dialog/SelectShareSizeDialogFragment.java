/*
 * Shows a single-choice list of strings from the caller and reports the confirmed string and its
 * index to a listener. It can also grey out one row. newInstance stores the strings, the starting
 * index and a flag in the arguments. onCreate restores the checked row from saved state, or takes
 * it from the arguments, and always reads the flag from the arguments. onSaveInstanceState writes
 * the row back. Row taps update mCurrentIndex, and OK reads the string through the adapter. The
 * adapter disables the row at ApiResult.ShareSize.ORIGINAL_EXIF's index while the flag is false.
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

import app.model.ApiResult;

public class SelectShareSizeDialogFragment extends BaseDialogFragment {
    private static final String ARGUMENT_STRING_ARRAY = "ARGUMENT_STRING_ARRAY";
    private static final String ARGUMENT_DEFAULT_INDEX = "ARGUMENT_DEFAULT_INDEX";
    private static final String ARGUMENT_PHOTO_INFO_FLG = "ARGUMENT_PHOTO_INFO_FLG";
    private static final String STATE_KEY_CURRENT_INDEX = "STATE_KEY_CURRENT_INDEX";

    /**
     * The request code is handed back by getTargetRequestCode() in the OK callback so the target
     * can tell this dialog apart from others.
     */
    public static SelectShareSizeDialogFragment newInstance(Fragment targetFragment, int requestCode,
                                                            String[] stringArray, int defaultIndex, boolean photoInfoFlg) {
        // The capacity hint of 3 matches the three entries stored below.
        final Bundle args = new Bundle(3);

        args.putStringArray(ARGUMENT_STRING_ARRAY, stringArray);
        args.putInt(ARGUMENT_DEFAULT_INDEX, defaultIndex);
        args.putBoolean(ARGUMENT_PHOTO_INFO_FLG, photoInfoFlg);

        SelectShareSizeDialogFragment fragment = new SelectShareSizeDialogFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Checked row, written by row taps, read by OK and saved across recreation.
     */
    private int mCurrentIndex;

    /**
     * Read from the arguments on every creation. While false, the ORIGINAL_EXIF row is shown
     * disabled.
     */
    private boolean mPhotoInfoFlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the index source differs between a fresh start and a recreation; the flag comes
        // from the arguments in both branches.
        if (savedInstanceState != null) {
            mCurrentIndex = savedInstanceState.getInt(STATE_KEY_CURRENT_INDEX);
            mPhotoInfoFlg = getArguments().getBoolean(ARGUMENT_PHOTO_INFO_FLG);
        } else {
            mCurrentIndex = getArguments().getInt(ARGUMENT_DEFAULT_INDEX);
            mPhotoInfoFlg = getArguments().getBoolean(ARGUMENT_PHOTO_INFO_FLG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the checked row so that, with the branch in onCreate, a recreated dialog
        // reopens on the same row and not the argument default.
        outState.putInt(STATE_KEY_CURRENT_INDEX, mCurrentIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());

        // mCurrentIndex is already set here because onCreate runs before onCreateDialog.
        builder.setSingleChoiceItems(new ShareSizeListAdapter(getActivity(),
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
                            // Only records the tap; the listener hears nothing until OK is
                            // pressed.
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
                // The listener is resolved through BaseDialogFragment.getListener at the moment OK
                // is pressed.
                OnSelectShareSizeDialogListener listener = getListener(OnSelectShareSizeDialogListener.class);

                if (listener != null) {
                    // The item is ShareSizeListAdapter.getItem(mCurrentIndex), the argument string
                    // at that position, and mCurrentIndex must be in range or the lookup throws.
                    // For example, strings {a, b, c} with row 1 checked yield item b and index 1.
                    String selectedItem = (String) ((AlertDialog)dialog).getListView().getAdapter().getItem(mCurrentIndex);

                    listener.onSelectShareSize(SelectShareSizeDialogFragment.this, getTargetRequestCode(),
                            selectedItem, mCurrentIndex);
                }
            }
        });

        // With a null listener, Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    public interface OnSelectShareSizeDialogListener {
        /**
         * index is item's position in the argument array; requestCode is the value given to
         * newInstance.
         */
        void onSelectShareSize(SelectShareSizeDialogFragment dialog, int requestCode, String item, int index);
    }

    /**
     * Lists the argument strings in array order and uses mPhotoInfoFlg from the enclosing fragment
     * to decide which rows are enabled.
     */
    private class ShareSizeListAdapter extends BaseAdapter {
        private static final int TYPE_DISABLED = 0;
        private static final int TYPE_NORMAL = 1;
        private final int[] types = new int[] { TYPE_DISABLED, TYPE_NORMAL };

        private String[] mStringArray;
        private LayoutInflater mLayoutInflater;

        public ShareSizeListAdapter(Context context, String[] stringArray) {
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
            // All rows report id 0, so the selection is tracked by position.
            return 0;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {

            // 新しいView作成
            if (convertView == null) {
                // The row is inflated without a parent, hence the lint suppression; the cast to
                // CheckedTextView below requires that type as the layout's root.
                convertView = mLayoutInflater.inflate(R.layout.dialog_list_row, null);
            }

            // オリジナル(EXIF付き)サイズで写真情報以外エラー
            if ((ApiResult.ShareSize.ORIGINAL_EXIF.getIndex() == position) && mPhotoInfoFlg == false) {
                convertView.setEnabled(false);
                convertView.setFocusable(true);
            } else {
                // The enabled branch always resets the state, because convertView may be a
                // recycled row that was disabled earlier.
                convertView.setEnabled(true);
                convertView.setFocusable(false);
            }

            ((CheckedTextView)convertView).setText(getItem(position));

            // The label is set on every call, so a reused view never keeps an older row's text.
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Returns 2, the length of types.
            return types.length;
        }
    }
}
