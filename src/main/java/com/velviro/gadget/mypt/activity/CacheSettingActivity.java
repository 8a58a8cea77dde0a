/*
 * Lets the user pick an image cache size from a list and clear the cache, then returns the chosen
 * size index to the caller as a result extra. On a fresh start, loading dialog 5 is shown, and
 * creating it asks the singleton ImageLoader to measure the cache with this activity as listener.
 * The listener callback dismisses the dialog and stores the byte count. Clearing works the same
 * way through dialog 4, and both callbacks go through updateUsedSize, which redraws the list.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.loader.CacheChangeListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.CacheSizeListener;
import app.model2.UserInfo;
import app.model2.AppSettings;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import app.util2.CacheStore;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

public class CacheSettingActivity extends ListActivity implements CacheChangeListener, CacheSizeListener {

    /**
     * Analytics event ids indexed by selectedIndex-1 in onCompleteButtonClick, so selectedIndex
     * must be between 1 and 6 when the button is pressed.
     */
    static final int[] CACHE_SIZE_LEVELS = {32,33,34,35,36,37};
    CacheSizeAdapter adapter;
    boolean sdCardMounted;
    long usedSize;
    int selectedIndex;
    int currentCacheSize;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);

        setContentView(R.layout.cache_setting);
        // list positions are offset by one from the stored cache size index
        selectedIndex = getIntent().getIntExtra("EXTRA_CASHE_SIZE_INDEX", 1) + 1;
        
        adapter = new CacheSizeAdapter(this);
        setListAdapter(adapter);
        
        // -1 means the used size is not known yet; onCacheSizeCalculated replaces it with the loader's
        // byte count.
        usedSize = -1;
        // Only on a fresh start, not when the activity is recreated from saved state.
        if (instance == null) {
            showLoadingDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackPage(33);
        // Re-checks the storage directory on every resume and redraws the list so it reflects the
        // result.
        updateStorageState();        
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case 4:
                dialog = DialogHelper.createDialog(id, this);
                // Kept so onCacheCleared can write the same cache size back into the item
                // group once clearing finishes.
                currentCacheSize = ItemRepository.getAppSettings().getMaxCacheSize();
                ImageLoader.getInstance().clear(false, true, null, this);
                break;
            case 5:
                dialog = DialogHelper.createDialog(id, this, new ClearCacheConfirmListener(this));
                // Registers this activity so onCacheSizeCalculated can close the loading dialog and store
                // the used bytes.
                ImageLoader.getInstance().calculateCacheSize(this);
                break;
            case 211:
                // A missing Bundle falls back to position 0.
                int index = (args != null)? args.getInt("DIALOG_ARG_CACHE_SIZE") : 0;
                dialog = DialogHelper.createDialog(id, this, new CacheSizeDialogListener(this, index));
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the singleton loader so a late cache callback does not reach this
        // destroyed activity.
        ImageLoader.getInstance().removeListener(this);
        adapter = null;
        setListAdapter(null);
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Position 7 is the clear-cache row; any other position picks a size whose limit index is
        // position-1.
        if (position == 7) {
            showClearCacheDialog();
        } else {
            // A size whose limit is below the current usage goes through confirmation dialog 211,
            // which carries the list position. For example, 50 MB used against a 30 MB limit at
            // position-1 opens the dialog, while a 100 MB limit selects the row at once.
            if (usedSize > AppSettings.getCacheLimitBytes(position-1)) {
                Bundle args = new Bundle(1);
                args.putInt("DIALOG_ARG_CACHE_SIZE", position);
                DialogHelper.showDialog(211, args, this);
            } else {
                selectedIndex = position;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.scroll_horizontally_close_enter,
                R.anim.scroll_horizontally_close_exit);
    }

    public void onCompleteButtonClick(View v) {
        // Subtracting one turns the list position back into the stored index, so position 3 is
        // reported and returned as index 2.
        Analytics.trackEvent(CACHE_SIZE_LEVELS[selectedIndex-1]);
        Intent data = new Intent();
        data.putExtra("EXTRA_CASHE_SIZE_INDEX", selectedIndex-1);
        setResult(RESULT_OK, data);
        finish();
    }

    void showLoadingDialog() {
        DialogHelper.showDialog(5, this);
    }

    void showClearCacheDialog() {
        DialogHelper.showDialog(4, this);
    }

    void updateStorageState() {
        sdCardMounted = CacheStore.ensureStorageDir();
        adapter.notifyDataSetChanged();
    }

    void updateUsedSize(final long size) {
        usedSize = size;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCacheCleared(ImageLoader imageLoader, boolean cleared, boolean shrunk, UserInfo userInfo, int result) {
        // The cleared, shrunk and result arguments are not checked, so used size is reset to zero
        // whatever the outcome.
        DialogHelper.dismissDialog(4, this);
        AppSettings settings = ItemRepository.getAppSettings();
        settings.setMaxCacheSize(currentCacheSize);
        ItemRepository.setAppSettings(settings);
        updateUsedSize(0);
    }

    @Override
    public void onCacheSizeCalculated(ImageLoader imageLoader, int result, long usedBytes) {
        DialogHelper.dismissDialog(5, this);
        updateUsedSize(usedBytes);
    }
}
