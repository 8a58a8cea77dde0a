/*
 * A preference row that shows used and total storage as text plus a progress bar. setUserCapacity
 * only stores a percentage and two byte counts; nothing is drawn at that point. onBindView finds
 * the row's views, formats the stored numbers into them and sets the bar. New values therefore
 * appear only if the capacity is set before the row is bound or rebound.
 */
package com.velviro.gadget.mypt.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util2.ValueFormatter;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.dto.nis.GetUserCapacity;

public class UserStorageInfoPreference extends Preference {

    private TextView usedStorageText;
    private TextView maxStorageText;
    private ProgressBar storageProgressBar;
    /**
     * Passed to the bar as is; 0 when no capacity is known.
     */
    private int usedPercentage;

    private long usedStorage;

    private long maxStorage;

    public UserStorageInfoPreference(Context context) {

        super(context);
    }

    public UserStorageInfoPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public UserStorageInfoPreference(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    private void setUsedPercentage(int percentage) {

        usedPercentage = percentage;
    }

    private void updateStorageText() {

        String used = ValueFormatter.formatCacheSize(usedStorage);
        // The used size goes through the cache-size formatter and the total through the gigabyte
        // formatter. The total gets a " / " prefix so the two views read as "used / total".
        String max = " / " + ValueFormatter.formatGiga(maxStorage);
        usedStorageText.setText(used);
        maxStorageText.setText(max);
    }

    void setUserCapacity(GetUserCapacity userCapacity) {

        if(userCapacity != null) {

            setUsedPercentage(userCapacity.getUsedStoragePercentage());
            usedStorage = userCapacity.getUsedStorage();
            // The total comes from getEntryStorage.
            maxStorage = userCapacity.getEntryStorage();
        }
        else {

            setUsedPercentage(0);
            // With no capacity, both sizes become -1 and the bar reads 0, so the formatters
            // receive -1 at the next bind.
            usedStorage = maxStorage = -1;
        }
    }

    @Override
    protected void onBindView(View view) {

        super.onBindView(view);
        // Views are looked up again on every bind, because the preference may be bound to a
        // different row view each time.
        usedStorageText = (TextView)view.findViewById(R.id.used_storage);
        maxStorageText = (TextView)view.findViewById(R.id.max_storage);
        storageProgressBar = (ProgressBar)view.findViewById(R.id.storage_progress_bar);

        updateStorageText();
        storageProgressBar.setProgress(usedPercentage);
    }
}
