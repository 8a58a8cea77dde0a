/*
 * Shows a single-choice dialog of text labels, each drawn next to a colour swatch, and reports the
 * chosen label and index to OnSelectShareDesignDialogListener when OK is pressed. newInstance
 * turns the caller's TypedArray into a plain int array so the colours can travel in the arguments
 * Bundle next to the labels and the default index. The checked index starts from the default or
 * the saved state and changes on each tap. The OK handler reads the label back from the list's
 * adapter. Cancel just dismisses with no callback.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

public class SelectShareDesignDialogFragment extends BaseDialogFragment {

    private static final String ARGUMENT_STRING_ARRAY = "ARGUMENT_STRING_ARRAY";
    private static final String ARGUMENT_DEFAULT_INDEX = "ARGUMENT_DEFAULT_INDEX";
    private static final String ARGUMENT_COLOR_ARRAY = "ARGUMENT_COLOR_ARRAY";
    private static final String STATE_KEY_CURRENT_INDEX = "STATE_KEY_CURRENT_INDEX";

    /**
     * Checked row; comes from the default-index argument or the saved state, and is updated on
     * each tap.
     */
    private int mCurrentIndex;

    public SelectShareDesignDialogFragment() {
        // Required empty public constructor
    }

    public interface OnSelectShareDesignDialogListener {
        /**
         * Gets the request code from newInstance, the label string at the checked row, and that
         * row's index.
         */
        void onSelectShareDesign(SelectShareDesignDialogFragment dialog, int requestCode, String text, int index);
    }

    /**
     * Colour count comes from the TypedArray, not from items; getView indexes the colours by row
     * position, so there must be at least as many colours as items.
     */
    public static SelectShareDesignDialogFragment newInstance(Fragment target, int requestCode, String[] items, int defaultItem, TypedArray colors) {
        int[] colorArray = new int[colors.length()];
        for (int i = 0; i < colorArray.length; i++) {
            // An entry that cannot be read as a colour becomes Color.TRANSPARENT.
            colorArray[i] = colors.getColor(i, Color.TRANSPARENT);
        }
        Bundle args = new Bundle(3);
        args.putStringArray(ARGUMENT_STRING_ARRAY, items);
        args.putInt(ARGUMENT_DEFAULT_INDEX, defaultItem);
        args.putIntArray(ARGUMENT_COLOR_ARRAY, colorArray);
        SelectShareDesignDialogFragment fragment = new SelectShareDesignDialogFragment();
        fragment.setTargetFragment(target, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored state wins over the default, so after rotation the row the user last tapped
        // stays checked.
        mCurrentIndex = savedInstanceState != null ?
                savedInstanceState.getInt(STATE_KEY_CURRENT_INDEX) : getArguments().getInt(ARGUMENT_DEFAULT_INDEX);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        // Adapter is rebuilt from the argument arrays on each onCreateDialog.
        builder.setSingleChoiceItems(
                new ShareDesignListAdapter(getActivity(), getArguments().getStringArray(ARGUMENT_STRING_ARRAY), getArguments().getIntArray(ARGUMENT_COLOR_ARRAY)),
                mCurrentIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCurrentIndex = which;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // With no listener, OK just closes the dialog.
                        OnSelectShareDesignDialogListener listener = getListener(OnSelectShareDesignDialogListener.class);
                        if (listener != null) {
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            // The list's adapter is the ShareDesignListAdapter set above, so
                            // getItem returns the label String and the cast holds.
                            ListAdapter adapter = alertDialog.getListView().getAdapter();
                            String text = (String) adapter.getItem(mCurrentIndex);
                            listener.onSelectShareDesign(SelectShareDesignDialogFragment.this, getTargetRequestCode(),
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

    /**
     * Not static, because getView needs the outer fragment's getContext for the frame colour.
     */
    private class ShareDesignListAdapter extends BaseAdapter {

        private static final int TYPE_DISABLED = 0;
        private static final int TYPE_NORMAL = 1;
        /**
         * Only the length is used, through getViewTypeCount; getItemViewType is inherited from
         * BaseAdapter, so every row reports type 0.
         */
        private final int[] types = {
                TYPE_DISABLED,
                TYPE_NORMAL
        };
        private String[] mStringArray;
        private int[] mColorValue;
        private LayoutInflater mLayoutInflater;

        public ShareDesignListAdapter(Context context, String[] array, int[] colors) {
            mLayoutInflater = LayoutInflater.from(context);
            mStringArray = array;
            mColorValue = colors;
        }

        @Override
        public int getCount() {
            return mStringArray.length;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; every row returns 0.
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
                convertView = mLayoutInflater.inflate(R.layout.dialog_list_row_share_design, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.share_design_list);
            // mutate() gives this view its own drawable state, so changing its colour does not
            // change other rows that share the layout's background resource. The cast needs that
            // background to be a GradientDrawable.
            GradientDrawable gradientDrawable = (GradientDrawable) imageView.getBackground().mutate();
            // Fill colour for row i is colours[i].
            gradientDrawable.setColor(mColorValue[position]);
            // Sets a 2-pixel frame on every bind, because a recycled view keeps its old drawable
            // state.
            gradientDrawable.setStroke(2, ContextCompat.getColor(SelectShareDesignDialogFragment.this.getContext(), R.color.share_item_design_frame_color));

            CheckedTextView textView = convertView.findViewById(R.id.check);
            textView.setText(getItem(position));

            return convertView;
        }

    }
}
