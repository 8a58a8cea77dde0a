/*
 * Shows a single-choice dialog of share targets taken from ShareTargets.getShareTargets() and
 * reports the checked entry to an OnItemClickListener when OK is pressed. The checked row lives in
 * mCurrentIndex, which survives recreation through the saved state. mResultOk links the OK handler
 * to onDismiss: OK sets it, so onDismiss calls OnDismissListener only when the dialog closes
 * without OK. The adapter uses one layout for null entries and another for real ResolveInfo
 * entries. When the arguments mark a movie, the adapter enables only the first row.
 */
package com.velviro.gadget.mypt.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

import java.util.ArrayList;

import app.util2.ShareTargets;

public class SelectShareAppDialogFragment extends BaseDialogFragment {

    /**
     * Argument key for the movie flag, read in onCreateDialog to set the adapter's mode.
     */
    private static final String ARGUMENT_IS_MOVIE = "ARGUMENT_IS_MOVIE";
    /**
     * Key for saving mCurrentIndex and restoring it in onCreate.
     */
    private static final String STATE_KEY_CURRENT_INDEX = "STATE_KEY_CURRENT_INDEX";

    /**
     * Rebuilt on every onCreateDialog; the OK handler reads the chosen ResolveInfo from it.
     */
    private ShareAppListAdapter mAdapter;
    /**
     * Position of the checked row, passed to setSingleChoiceItems and updated on each tap.
     */
    private int mCurrentIndex;
    /**
     * Set only by the OK handler, and never reset; onDismiss uses it to tell OK apart from every
     * other way of closing.
     */
    private boolean mResultOk;

    public SelectShareAppDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Receives the request code given to newInstance and the entry at the checked row, which is
     * null if that row holds a null entry.
     */
    public interface OnItemClickListener {
        void onItemClick(SelectShareAppDialogFragment dialog, int requestCode, ResolveInfo shareApp);
    }

    public interface OnDismissListener {
        void onDismiss(SelectShareAppDialogFragment dialog);
    }

    /**
     * Target and request code are attached to the fragment, and isMovie goes into the arguments,
     * so both survive recreation; getTargetRequestCode later hands the request code back.
     */
    public static SelectShareAppDialogFragment newInstance(boolean isMovie, Fragment target, int requestCode) {
        Bundle args = new Bundle(1);
        args.putBoolean(ARGUMENT_IS_MOVIE, isMovie);
        SelectShareAppDialogFragment fragment = new SelectShareAppDialogFragment();
        fragment.setTargetFragment(target, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new instance starts on the first row; a recreated one restores the row saved in
        // onSaveInstanceState.
        mCurrentIndex = savedInstanceState != null ? savedInstanceState.getInt(STATE_KEY_CURRENT_INDEX) : 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fetched afresh each time the dialog is built, so the rows reflect ShareTargets at that
        // moment.
        ArrayList<ResolveInfo> shareApps = ShareTargets.getShareTargets();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
        mAdapter = new ShareAppListAdapter(getActivity(), shareApps, getArguments().getBoolean(ARGUMENT_IS_MOVIE));
        // A tap only records the index; nothing is reported until OK.
        builder.setSingleChoiceItems(mAdapter, mCurrentIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCurrentIndex = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                OnItemClickListener listener = getListener(OnItemClickListener.class);
                if (listener != null) {
                    listener.onItemClick(SelectShareAppDialogFragment.this, getTargetRequestCode(),
                            mAdapter.getItem(mCurrentIndex));
                }
                // Set after the listener call; the dialog dismisses after this handler returns, so
                // onDismiss sees true and sends no cancel notification.
                mResultOk = true;
            }
        });
        // Cancel only dismisses; onDismiss then notifies because mResultOk is still false.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notify for cancel
        if (!mResultOk) {
            // Reached for Cancel and for any dismissal not preceded by OK.
            OnDismissListener listener = getListener(OnDismissListener.class);
            if (listener != null) {
                listener.onDismiss(SelectShareAppDialogFragment.this);
            }
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_CURRENT_INDEX, mCurrentIndex);
    }

    /**
     * Static, so it keeps no reference to the fragment and gets its Context passed in.
     */
    private static class ShareAppListAdapter extends BaseAdapter {

        /**
         * Indexed by getItemViewType: slot 0 for null entries, slot 1 for real apps.
         */
        private final static int[] LAYOUTS = {
                R.layout.dialog_share_app_list_row_mail,
                R.layout.dialog_share_app_list_row_app,
        };

        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private ArrayList<ResolveInfo> mShareApps;
        private boolean mIsMovie;

        public ShareAppListAdapter(Context context, ArrayList<ResolveInfo> shareApps, boolean isMovie) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
            mShareApps = shareApps;
            mIsMovie = isMovie;
        }

        @Override
        public int getCount() {
            return mShareApps.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public ResolveInfo getItem(int position) {
            return mShareApps.get(position);
        }

        @Override
        public int getViewTypeCount() {
            return LAYOUTS.length;
        }

        @Override
        public int getItemViewType(int position) {
            // For a list such as [null, app] the types are 0 and 1, which picks the first and
            // second layouts.
            return getItem(position) == null ? 0 : 1;
        }

        /**
         * With mIsMovie set, only position 0 is enabled; for three rows that gives true, false,
         * false. Otherwise every row is enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            // for Movie
            return position == 0 || !mIsMovie;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResolveInfo shareInfo = getItem(position);

            if (convertView == null) {
                // getViewTypeCount returns 2, so the list recycles a view only within the same
                // type, and a reused convertView already has the right layout.
                convertView = mLayoutInflater.inflate(LAYOUTS[getItemViewType(position)], null);
            }

            // A null entry keeps its inflated layout unchanged, with no icon or label set.
            if (shareInfo != null) {
                ImageView image = (ImageView) convertView.findViewById(R.id.image);
                image.setImageDrawable(shareInfo.loadIcon(mContext.getPackageManager()));

                CheckedTextView text = (CheckedTextView) convertView.findViewById(R.id.check);
                text.setText(shareInfo.loadLabel(mContext.getPackageManager()));
            }

            // Applied on every bind because a recycled view may carry the enabled state of the row
            // it showed before.
            convertView.setEnabled(isEnabled(position));

            return convertView;
        }
    }
}
