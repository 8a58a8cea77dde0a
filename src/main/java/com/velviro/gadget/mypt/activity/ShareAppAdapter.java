package com.velviro.gadget.mypt.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velviro.gadget.mypt.R;

/**
 * The share apps of ShareAppSettingActivity, each with its icon, label and a check when it is
 * shown (not among the activity's hidden indexes).
 */
final class ShareAppAdapter extends BaseAdapter {

    private final ShareAppSettingActivity activity;

    ShareAppAdapter(ShareAppSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.shareApps.size();
    }

    @Override
    public ResolveInfo getItem(int position) {
        return activity.shareApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.dialog_share_app_list_row_app, parent, false);
        }
        PackageManager pm = activity.getPackageManager();
        ResolveInfo app = getItem(position);
        ((ImageView) row.findViewById(R.id.image)).setImageDrawable(app.loadIcon(pm));
        CheckedTextView label = (CheckedTextView) row.findViewById(R.id.check);
        label.setText(app.loadLabel(pm));
        label.setChecked(!activity.hiddenIndexes.contains(position));
        return row;
    }

    /**
     * The row layout's root: the list sets and toggles the check of a Checkable row, and this
     * passes it on to the row's tick.
     */
    public static final class Row extends LinearLayout implements Checkable {

        public Row(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private CheckedTextView check() {
            return findViewById(R.id.check);
        }

        @Override
        public void setChecked(boolean checked) {
            check().setChecked(checked);
        }

        @Override
        public boolean isChecked() {
            return check().isChecked();
        }

        @Override
        public void toggle() {
            check().toggle();
        }
    }
}
