/*
 * Shows a progress screen while the shared ImageLoader downloads or caches an item group, then
 * turns the loader's callbacks into a final status screen. onCreate reads the groups, the encache
 * flag, the optional id list and the image type from the launching Intent. On a first launch it
 * starts the transfer and passes the activity itself as the DownloadListener. onDownloadProgress
 * updates the bar, and onDownloadResult maps the result code to one show* screen, each of which
 * schedules a delayed finish except result 16, which opens dialog 323. The isDone and isCancelled
 * flags are shared by the lifecycle, back and cancel handlers, so a transfer interrupted by
 * pausing, recreation or the user ends on the cancelled screen.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.DownloadListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;
import com.velviro.gadget.mypt.view.AutoResizableTextView;

public class DownloadActivity extends Activity implements DownloadListener {

    /**
     * Bundle key under which isCancelled survives recreation of the activity.
     */
    private static final String STATE_KEY_IS_CANCELLED = "STATE_KEY_IS_CANCELLED";

    /**
     * Built once with a reference to this activity and posted on rootView by finishAfterDelay when
     * a delayed close is wanted.
     */
    private Runnable finishRunnable = new DownloadFinishRunnable(this);

    /**
     * Root of the layout; used only to post finishRunnable and to invalidate and re-layout after
     * each status change.
     */
    private View rootView;

    /**
     * Comes from the Intent and defaults to true; it selects the wording of every screen and the
     * formula for the initial progress maximum.
     */
    private boolean shouldEncache;

    private ItemGroup parentItemGroup;

    private ItemGroup itemGroup;

    /**
     * Optional explicit item ids; when non-null, the array length replaces the group's item count
     * as the initial progress maximum.
     */
    private String[] itemIdList;

    private int imageType;

    /**
     * Set when the transfer is interrupted while the cancel button is still visible; it is saved
     * across recreation and turned into the cancelled screen by onResume.
     */
    private boolean isCancelled;

    /**
     * Set once a final screen or the relogin dialog is reached; after that, back, cancel, pause
     * and save no longer cancel the loader.
     */
    private boolean isDone;

    /**
     * The subtitle text is set in advance here: showSuccess makes it visible, and the error
     * screens hide it.
     */
    private void showCannotDownloadMessage() {
        ImageView image = (ImageView) findViewById(R.id.image);
        image.setImageResource(shouldEncache ? R.drawable.icon_encaching : R.drawable.icon_downloading);
        AutoResizableTextView subtitle = (AutoResizableTextView) findViewById(R.id.subtitle);
        subtitle.setText(shouldEncache ? R.string.message_cannot_encache_movie : R.string.message_cannot_download_movie);
    }

    /**
     * Marks the run done, then either restarts at SplashActivity at once or posts finishRunnable
     * after delayMills milliseconds. Every caller in this class passes false, with 1000 or 3000
     * ms.
     */
    final void finishAfterDelay(boolean shouldOut, long delayMills) {
        isDone = true;
        if (shouldOut) {
            returnToSplash();
        } else {
            rootView.postDelayed(finishRunnable, delayMills);
        }
    }

    private void startDownload() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        // Initial estimate only. Encaching a 5-item group with no id list gives 5*3+1 = 16 steps,
        // a plain download of it gives 5, and an id list of 3 ids gives 3.
        progress.setMax(itemIdList != null ? itemIdList.length
                : shouldEncache ? itemGroup.getItemCount() * 3 + 1 : itemGroup.getItemCount());
        progress.setProgress(0);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(shouldEncache ? R.string.downloading_album : R.string.downloading);
        // Passing this as the listener routes results back through onDownloadProgress and
        // onDownloadResult.
        ImageLoader.getInstance().download(parentItemGroup, itemGroup, shouldEncache, itemIdList, imageType, this);
    }

    /**
     * Hiding the cancel button matters: onBackPressed, onPause and onSaveInstanceState treat a
     * visible button as a transfer still running. RESULT_OK is reported to the caller before the
     * one-second delayed close.
     */
    private void showSuccess() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.ok);
        findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
        findViewById(R.id.button).setVisibility(View.GONE);
        rootView.invalidate();
        rootView.requestLayout();
        setResult(RESULT_OK);
        finishAfterDelay(false, 1000);
    }

    /**
     * The error screens share one shape. For a plain download, the title names the failure and the
     * error line reports how far the download got; when encaching, the title is a generic failure
     * and the error line names the reason. Each closes after three seconds.
     */
    private void showOfflineError() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(shouldEncache ? R.string.error_message_failed : R.string.error_message_offline);
        findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView error = (TextView) findViewById(R.id.error);
        error.setText(shouldEncache ? getString(R.string.error_message_offline)
                : getString(R.string.error_message_cancelled_download_album, progress.getProgress(), progress.getMax()));
        error.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000);
    }

    /**
     * Same layout as showOfflineError; the failure named here comes from the not-enough-space
     * strings.
     */
    private void showNotEnoughSpaceError() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(shouldEncache ? R.string.error_message_failed : R.string.error_message_sd_not_has_enough_space);
        findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView error = (TextView) findViewById(R.id.error);
        error.setText(shouldEncache ? getString(R.string.error_message_sd_not_has_enough_space)
                : getString(R.string.error_message_cancelled_download_album, progress.getProgress(), progress.getMax()));
        error.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000);
    }

    /**
     * Same layout as showOfflineError, using the SD-not-mounted message.
     */
    private void showSdNotMountedError() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(shouldEncache ? R.string.error_message_failed : R.string.error_message_sd_not_mounted);
        findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView error = (TextView) findViewById(R.id.error);
        error.setText(shouldEncache ? getString(R.string.error_message_sd_not_mounted)
                : getString(R.string.error_message_cancelled_download_album, progress.getProgress(), progress.getMax()));
        error.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000);
    }

    /**
     * Same layout as showOfflineError, using the cache-space message.
     */
    private void showCacheFullError() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(shouldEncache ? R.string.error_message_failed : R.string.error_message_no_enough_space_on_cache_and_increase_or_reset_cache);
        findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView error = (TextView) findViewById(R.id.error);
        error.setText(shouldEncache ? getString(R.string.error_message_no_enough_space_on_cache_and_increase_or_reset_cache)
                : getString(R.string.error_message_cancelled_download_album, progress.getProgress(), progress.getMax()));
        error.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000);
    }

    /**
     * Same layout as showOfflineError, using the maintenance message.
     */
    private void showMaintenanceError() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(shouldEncache ? R.string.error_message_failed : R.string.error_message_service_maintenance2);
        findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView error = (TextView) findViewById(R.id.error);
        error.setText(shouldEncache ? getString(R.string.error_message_service_maintenance2)
                : getString(R.string.error_message_cancelled_download_album, progress.getProgress(), progress.getMax()));
        error.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000);
    }

    /**
     * Same layout as showOfflineError, using the over-item-count message.
     */
    private void showItemCountError() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(shouldEncache ? R.string.error_message_failed : R.string.error_message_over_item_count_to_download);
        findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView error = (TextView) findViewById(R.id.error);
        error.setText(shouldEncache ? getString(R.string.error_message_over_item_count_to_download)
                : getString(R.string.error_message_cancelled_download_album, progress.getProgress(), progress.getMax()));
        error.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000);
    }

    /**
     * Unlike the other error screens, the error line is filled and shown only when encaching; a
     * plain download shows just the title, with no progress count.
     */
    private void showAlbumNotFoundError() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(shouldEncache ? R.string.error_message_failed : R.string.error_message_album_id_not_found);
        findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.button).setVisibility(View.GONE);
        if (shouldEncache) {
            TextView error = (TextView) findViewById(R.id.error);
            error.setText(R.string.error_message_album_id_not_found);
            error.setVisibility(View.VISIBLE);
        }
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000);
    }

    /**
     * Reached for every result code that onDownloadResult does not list.
     */
    private void showServiceStopError() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(shouldEncache ? R.string.error_message_failed : R.string.error_message_service_stop);
        findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView error = (TextView) findViewById(R.id.error);
        error.setText(shouldEncache ? getString(R.string.error_message_service_stop)
                : getString(R.string.error_message_cancelled_download_album, progress.getProgress(), progress.getMax()));
        error.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000);
    }

    /**
     * The title is the same in both modes. Encaching shows a fixed cancelled message, while a
     * plain download reports the progress reached, as the error screens do.
     */
    private void showCancelled() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.error_message_canceled);
        findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView error = (TextView) findViewById(R.id.error);
        error.setText(shouldEncache ? getString(R.string.error_message_cancelled_encache_album)
                : getString(R.string.error_message_cancelled_download_album, progress.getProgress(), progress.getMax()));
        error.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000);
    }

    /**
     * Does not call finishAfterDelay, so the screen stays until the dialog's listeners act; isDone
     * is set where onCreateDialog builds dialog 323.
     */
    private void showFailedWithDialog() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.error_message_failed);
        findViewById(R.id.subtitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.button).setVisibility(View.GONE);
        findViewById(R.id.error).setVisibility(View.GONE);
        rootView.invalidate();
        rootView.requestLayout();
        DialogHelper.showDialog(323, this);
    }

    private void returnToSplash() {
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing SplashActivity in the
        // task, and the extra asks it to delete data; the transition animation is suppressed.
        startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                "EXTRA_DELETE_DATA", true));
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDownloadResult(ImageLoader imageLoader, ItemGroup parentItemGroup, ItemGroup itemGroup, boolean shouldEncache,
            String[] itemIdList, int imageType, int resultCode) {
        // Any code not listed, including positive codes other than 16 and 312, falls through to
        // showServiceStopError.
        switch (resultCode) {
            case 0:
                showSuccess();
                break;
            case -2:
                showOfflineError();
                break;
            case -4:
                showNotEnoughSpaceError();
                break;
            case -5:
                showSdNotMountedError();
                break;
            case -6:
                showCacheFullError();
                break;
            case -9:
                showMaintenanceError();
                break;
            case -10:
                showItemCountError();
                break;
            case 312:
                showAlbumNotFoundError();
                break;
            case 16:
                showFailedWithDialog();
                break;
            default:
                showServiceStopError();
        }
    }

    @Override
    public void onDownloadProgress(ImageLoader imageLoader, ItemGroup parentItemGroup, ItemGroup itemGroup,
            boolean shouldEncache, String[] itemIdList, int imageType, int progressMills, int progressMax) {
        ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
        // Both values are replaced on each callback, so the loader's own scale overrides the
        // estimate from startDownload.
        progress.setMax(progressMax);
        progress.setProgress(progressMills);
    }

    @Override
    public void finish() {
        // Every close path that goes through finish gets the loading_exit animation.
        super.finish();
        overridePendingTransition(0, R.anim.loading_exit);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never closes this screen directly. Before
        // the run is done it always cancels the loader, and it shows the cancelled screen only
        // while the cancel button is still visible.
        if (isDone) {
            return;
        }
        ImageLoader.getInstance().cancel(this);
        if (findViewById(R.id.button).getVisibility() == View.VISIBLE) {
            showCancelled();
        }
    }

    /**
     * Unlike onBackPressed, this shows the cancelled screen without checking whether the button is
     * visible.
     */
    public void onCancelButtonClick(View v) {
        if (isDone) {
            return;
        }
        ImageLoader.getInstance().cancel(this);
        showCancelled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // スクリーンを常に点灯状態にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.download);
        // When the extras are absent, the parent group falls back to type 0 and the item group to
        // type 13.
        parentItemGroup = ItemRepository.getItemGroup(
                getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0),
                getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID"));
        itemGroup = ItemRepository.getItemGroup(
                getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 13),
                getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
        shouldEncache = getIntent().getBooleanExtra("EXTRA_SHOULD_ENCACHE", true);
        itemIdList = getIntent().getStringArrayExtra("EXTRA_ITEM_ID_LIST");
        imageType = getIntent().getIntExtra("EXTRA_IMAGE_TYPE", 4);
        rootView = findViewById(R.id.root);
        showCannotDownloadMessage();
        // Only a fresh launch starts the transfer. After recreation only the cancelled flag is
        // restored, and onResume shows the cancelled screen, so an interrupted transfer is never
        // restarted.
        if (savedInstanceState == null) {
            startDownload();
            Analytics.trackEvent(56);
        } else {
            isCancelled = savedInstanceState.getBoolean(STATE_KEY_IS_CANCELLED);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case 323:
                // Setting isDone here stops back, cancel and pause from cancelling the loader once
                // the relogin dialog exists.
                isDone = true;
                dialog = DialogHelper.createDialog(id, this, new DownloadReloginListener(this),
                        new DownloadReloginCancelListener(this));
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isDone) {
            return;
        }
        // A visible button means no result screen has been shown yet, so pausing counts as a user
        // cancel and onResume will show the cancelled screen.
        if (findViewById(R.id.button).getVisibility() == View.VISIBLE) {
            isCancelled = true;
        }
        // Cancels the loader every time the run is not done, whether or not the flag was set.
        ImageLoader.getInstance().cancel(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isCancelled) {
            showCancelled();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Repeats the onPause check so that isCancelled is current before it is written; onCreate
        // reads it back after recreation.
        if (!isDone) {
            if (findViewById(R.id.button).getVisibility() == View.VISIBLE) {
                isCancelled = true;
            }
            ImageLoader.getInstance().cancel(this);
        }
        outState.putBoolean(STATE_KEY_IS_CANCELLED, isCancelled);
    }

}
