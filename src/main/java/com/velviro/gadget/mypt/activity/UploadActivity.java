/*
 * Runs one batch image upload and shows its outcome. onCreate reads the target item group, the
 * local image ids and the duplicate flag from the launching intent, then starts the upload through
 * the ImageLoader singleton; when the group's type is 10 it first creates a group and uploads only
 * after onItemGroupSaved. ImageLoader reports back through onItemGroupSaved, onUploadProgress and
 * onUploadFinished, and each result code maps to a result or error screen. Every screen except the
 * retry dialog ends through finishAfterDelay. isDone stops later pause, back or cancel from
 * cancelling the loader, and the uploaded ids, isCancelled and isFinishPending are carried across
 * recreation through the saved state.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.ItemGroupSaveListener;
import com.velviro.gadget.mypt.service.UploadCallback;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

/**
 * 画像をアップロードするアクティビティ
 */
public class UploadActivity extends Activity implements UploadCallback, ItemGroupSaveListener {

    /**
     * Target group of the upload; after a successful group creation it is replaced by the album
     * that ItemRepository returns for the new id.
     */
    private ItemGroup itemGroup;
    /**
     * Local image ids taken from the intent; startUpload reads its length, so it must be non-null
     * when the upload starts.
     */
    private String[] localItemIds;
    private boolean allowDuplicateUpload;
    /**
     * Ids reported by a successful upload; null until then. It is returned to the caller, saved
     * across recreation and checked in finish() to choose the exit animation.
     */
    private String[] uploadedItemIds;
    /**
     * Set when the screen is paused or saved while the cancel button is still visible; onResume
     * then shows the cancel screen.
     */
    private boolean isCancelled;
    /**
     * Set once an outcome screen or the retry dialog has been reached, so later pause, back or
     * cancel no longer cancels the loader or shows the cancel screen.
     */
    private boolean isDone;
    /**
     * True while a delayed finish is posted; if the activity is recreated before it runs, onCreate
     * finishes right away instead.
     */
    private boolean isFinishPending;

    private View rootView;
    /**
     * Posted on rootView by finishAfterDelay.
     */
    private Runnable delayedFinish = new DelayedFinishTask(UploadActivity.this);

    /**
     * Callback handlers
     */

    @Override
    public void onItemGroupSaved(ImageLoader imageLoader, ItemGroup itemGroup, String source, boolean openSocial,
                                    int result, String itemGroupId) {

        // Code 0 means the group was created: the album is looked up by the returned id and the
        // same local ids are uploaded into it, with this activity as the callback. Codes without a
        // case reach default and show the unexpected-response screen. -8 is handled only here, not
        // in onUploadFinished.
        switch (result) {
            case 0:
                this.itemGroup = ItemRepository.getAlbum(itemGroupId);
                ImageLoader.getInstance().upload(this.itemGroup, localItemIds, allowDuplicateUpload, this);
                break;
            default:
                showUnexpectedResponseError();
                break;
            case -8:
                showOverAlbumCountError();
                break;
            case 203:
                showOverSpaceError();
                break;
            case -2:
                showOfflineError();
                break;
            case -9:
                showMaintenanceError();
                break;
            case -7:
                showItemNotFoundError();
                break;
            case 312:
                showAlbumNotFoundError();
                break;
            case 366:
                showOverItemCountError();
                break;
            case 16:
                showRetryDialog();
                break;
        }
    }

    @Override
    public void onUploadProgress(ImageLoader imageLoader, ItemGroup itemGroup,
                                 String[] itemIds, boolean isFull, final int uploadedCount) {

        // uploadedCount is an absolute count, and the bar's maximum is the number of local ids set
        // in startUpload, so 3 of 5 images puts the bar at 3/5.
        ProgressBar progressView = (ProgressBar) findViewById(R.id.progress);
        progressView.setProgress(uploadedCount);
    }

    @Override
    public void onUploadFinished(ImageLoader imageLoader, ItemGroup itemGroup, String[] itemIds,
                                 boolean isFull, int result, String[] uploadedItemIds, int numberOfAlreadyUploaded) {

        // Code 0 stores the ids before showResult, because showResult puts uploadedItemIds into
        // the result intent; the other codes map to the same error screens as group creation.
        switch (result) {
            case 0:
                this.uploadedItemIds = uploadedItemIds;
                showResult(numberOfAlreadyUploaded);
                break;
            default:
                showUnexpectedResponseError();
                break;
            case 203:
                showOverSpaceError();
                break;
            case -2:
                showOfflineError();
                break;
            case -9:
                showMaintenanceError();
                break;
            case -7:
                showItemNotFoundError();
                break;
            case 312:
                showAlbumNotFoundError();
                break;
            case 366:
                showOverItemCountError();
                break;
            case 16:
                showRetryDialog();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish(). The loading_exit animation is used when nothing was uploaded
        // or when the share service type extra is 0; otherwise there is no exit animation.
        if (uploadedItemIds == null || getIntent().getIntExtra("EXTRA_SHARE_SERVICE_TYPE", -1) == 0) {
            overridePendingTransition(0, R.anim.loading_exit);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * バックキーが押下された時の処理
     */
    @Override
    public void onBackPressed() {

        // super is not called, so back never closes the screen directly. While the outcome is open
        // the loader is cancelled, and the cancel screen appears only if the cancel button is
        // still visible; it closes through that screen's delayed finish.
        if (!isDone) {
            ImageLoader.getInstance().cancel((ContentListener) UploadActivity.this);
            if (findViewById(R.id.button).getVisibility() == View.VISIBLE) {
                showCanceledError();
            }
        }
    }

    /**
     * キャンセルボタンが押下されたイベントを処理します
     *
     * @param v ボタン。使用しません
     */
    public void onCancelButtonClick(View v) {

        // Unlike back, the cancel screen is shown here without checking the button's visibility.
        if (!isDone) {
            ImageLoader.getInstance().cancel((ContentListener) UploadActivity.this);
            showCanceledError();
        }
    }

    /**
     * Overrides
     */

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the upload runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.upload);

        // A missing type extra is passed on as -1.
        itemGroup = ItemRepository.getItemGroup(getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", -1),
                getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID"));
        localItemIds = getIntent().getStringArrayExtra("EXTRA_LOCAL_ITEM_ID_LIST");
        allowDuplicateUpload = getIntent().getBooleanExtra("EXTRA_ALLOW_DUPLICATE_UPLOAD", false);
        rootView = findViewById(R.id.root);

        // The upload starts only on first creation. After recreation the old request was already
        // cancelled in onSaveInstanceState. Only the uploaded ids, the cancel flag and the pending
        // finish flag come back. A pending finish sets the result again and closes at once, and
        // otherwise onResume shows the cancel screen if the cancel flag is set.
        if (savedInstanceState == null) {
            startUpload();
        } else {
            uploadedItemIds = savedInstanceState.getStringArray("STATE_KEY_ITEM_ID");
            isCancelled = savedInstanceState.getBoolean("STATE_KEY_IS_CANCELLED");
            if (savedInstanceState.getBoolean("STATE_KEY_IS_FINISH_PENDING")) {
                // isDone keeps the pause of this short-lived instance from cancelling or marking a
                // cancel. The result is set again because a recreated activity does not keep the
                // result set on the old instance.
                isDone = true;
                if (uploadedItemIds != null) {
                    setResult(RESULT_OK, new Intent()
                            .putExtra("EXTRA_ITEM_ID_LIST", uploadedItemIds));
                }
                finish();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {

        Dialog dialog = null;

        // Only id 323, the retry dialog shown by showRetryDialog, is built here; other ids return
        // null. Marking isDone means pausing or pressing back while the dialog is up does not
        // cancel anything.
        switch (id) {
            case 323:
                isDone = true;
                dialog = DialogHelper.createDialog(id, UploadActivity.this,
                        new UploadReloginListener(UploadActivity.this),
                        new UploadReloginCancelListener(UploadActivity.this));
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

        // While the outcome is still open, pausing cancels the loader and the upload is not
        // restarted. If the cancel button was visible, the cancel is remembered so onResume shows
        // the cancel screen.
        if (!isDone) {
            if (findViewById(R.id.button).getVisibility() == View.VISIBLE) {
                isCancelled = true;
            }
            ImageLoader.getInstance().cancel((ContentListener) UploadActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set by onPause or restored from the saved state.
        if (isCancelled) {
            showCanceledError();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same cancel logic as onPause. It runs here as well so that the saved isCancelled already
        // reflects the cancel.
        if (!isDone) {
            if (findViewById(R.id.button).getVisibility() == View.VISIBLE) {
                isCancelled = true;
            }
            ImageLoader.getInstance().cancel((ContentListener) UploadActivity.this);
        }

        outState.putStringArray("STATE_KEY_ITEM_ID", uploadedItemIds);
        outState.putBoolean("STATE_KEY_IS_CANCELLED", isCancelled);
        outState.putBoolean("STATE_KEY_IS_FINISH_PENDING", isFinishPending);
    }

    /**
     * Utility methods
     */

    /**
     * 画像のアップロードを開始します
     */
    private void startUpload() {

        // The bar's maximum is the number of images, e.g. 5 images give a range of 0..5. With a
        // single image the bar is hidden, since it could only jump from 0 to 1.
        ProgressBar progressView = (ProgressBar) findViewById(R.id.progress);
        progressView.setMax(localItemIds.length);
        progressView.setProgress(0);
        if (localItemIds.length == 1) {
            progressView.setVisibility(View.INVISIBLE);
        }

        // このタイプではアップロード前にアイテムグループを作成します
        if (itemGroup.getType() == 10) {
            // The new group is created under the album root with this group's name; the upload
            // itself continues in onItemGroupSaved when the result is 0.
            ImageLoader.getInstance().createItemGroup(ItemRepository.getAlbumRoot(), itemGroup.getName(), true, this);
        } else {
            ImageLoader.getInstance().upload(itemGroup, localItemIds, allowDuplicateUpload, this);
        }
    }

    /**
     * アップロードが成功したことを表示します
     */
    private void showResult(int numberOfAlreadyUploaded) {

        // The bar is filled to its maximum before it is hidden.
        ProgressBar progressView = (ProgressBar) findViewById(R.id.progress);
        progressView.setProgress(progressView.getMax());
        progressView.setVisibility(View.INVISIBLE);
        // With no duplicates the title is the plain OK text; otherwise it reports the count, e.g.
        // 2 already-uploaded images are formatted into the partial message with 2.
        if (numberOfAlreadyUploaded == 0) {
            ((TextView) findViewById(R.id.title)).setText(R.string.ok);
        } else {
            ((TextView) findViewById(R.id.title)).setText(
                    getString(R.string.error_message_a_part_of_images_already_uploaded, numberOfAlreadyUploaded));
        }
        // Hiding the cancel button also makes onPause, back and onSaveInstanceState skip the
        // cancel screen.
        findViewById(R.id.button).setVisibility(View.GONE);
        // Redraw and relayout so the visibility changes take effect at once.
        rootView.invalidate();
        rootView.requestLayout();
        // The caller receives the uploaded ids, and the screen closes after 3000 ms.
        setResult(RESULT_OK, new Intent()
                .putExtra("EXTRA_ITEM_ID_LIST", uploadedItemIds));
        finishAfterDelay(false, 3000L);
    }

    /**
     * アップロードを終了します
     *
     * @param goToSplash true の場合はすぐにスプラッシュ画面へ戻り、false の場合は指定時間後に処理します
     * @param delayMillis 待ち時間(ミリ秒)
     */
    /* package */ final void finishAfterDelay(boolean goToSplash, long delayMillis) {

        // isDone is set first so lifecycle callbacks during the wait do not cancel anything. When
        // goToSplash is true, the splash screen is started and this method does not finish the
        // activity itself. Otherwise the finish is posted on rootView; every show method here
        // passes 3000 ms.
        isDone = true;
        if (goToSplash) {
            returnToSplash();
        } else {
            isFinishPending = true;
            rootView.postDelayed(delayedFinish, delayMillis);
        }
    }

    /**
     * アップロードに失敗したことを表示します
     */
    private void showOfflineError() {

        // Each error screen follows this pattern: hide the progress bar and cancel button, set the
        // failed title, show a specific message in the error view, then finish after 3000 ms.
        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.error_message_failed);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView errorView = (TextView) findViewById(R.id.error);
        errorView.setText(R.string.error_message_offline);
        errorView.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000L);
    }

    private void showMaintenanceError() {

        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.error_message_failed);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView errorView = (TextView) findViewById(R.id.error);
        errorView.setText(R.string.error_message_service_maintenance2);
        errorView.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000L);
    }

    private void showItemNotFoundError() {

        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.error_message_failed);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView errorView = (TextView) findViewById(R.id.error);
        errorView.setText(R.string.error_message_item_not_found);
        errorView.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000L);
    }

    private void showOverSpaceError() {

        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.error_message_failed);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView errorView = (TextView) findViewById(R.id.error);
        errorView.setText(R.string.error_message_over_space);
        errorView.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000L);
    }

    private void showOverAlbumCountError() {

        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.error_message_failed);
        findViewById(R.id.button).setVisibility(View.GONE);
        final TextView errorView = (TextView) findViewById(R.id.error);
        errorView.setText(R.string.error_message_over_album_count);
        errorView.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000L);
    }

    private void showAlbumNotFoundError() {

        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.error_message_failed);
        findViewById(R.id.button).setVisibility(View.GONE);
        final TextView errorView = (TextView) findViewById(R.id.error);
        errorView.setText(R.string.error_message_album_id_not_found);
        errorView.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000L);
    }

    private void showOverItemCountError() {

        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.error_message_failed);
        findViewById(R.id.button).setVisibility(View.GONE);
        final TextView errorView = (TextView) findViewById(R.id.error);
        // Gold members get their own limit message.
        errorView.setText(ItemRepository.getMembership().isGold()
                ? R.string.error_message_over_item_count_in_album_for_gold
                : R.string.error_message_over_item_count_in_album);
        errorView.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000L);
    }

    private void showUnexpectedResponseError() {

        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.error_message_failed);
        findViewById(R.id.button).setVisibility(View.GONE);
        TextView errorView = (TextView) findViewById(R.id.error);
        errorView.setText(R.string.error_message_unexpected_response);
        errorView.setVisibility(View.VISIBLE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000L);
    }

    /**
     * キャンセルされたことを表示します
     */
    private void showCanceledError() {

        // The title alone carries the message; the error view is left as it is.
        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.error_message_canceled);
        findViewById(R.id.button).setVisibility(View.GONE);
        rootView.invalidate();
        rootView.requestLayout();
        finishAfterDelay(false, 3000L);
    }

    /**
     * 確認ダイアログを表示します
     */
    private void showRetryDialog() {

        // The error text is hidden too. No finish is scheduled here, so what happens next is left
        // to the listeners of dialog 323.
        findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(R.string.error_message_failed);
        findViewById(R.id.button).setVisibility(View.GONE);
        findViewById(R.id.error).setVisibility(View.GONE);
        rootView.invalidate();
        rootView.requestLayout();
        DialogHelper.showDialog(323, UploadActivity.this);
    }

    /**
     * データ削除を指定してスプラッシュ画面へ戻ります
     */
    private void returnToSplash() {
        // CLEAR_TOP brings the splash activity to the top and asks it, through EXTRA_DELETE_DATA,
        // to delete data.
        startActivity(new Intent(UploadActivity.this, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("EXTRA_DELETE_DATA", true));
        // Switches to the splash screen with no transition animation.
        overridePendingTransition(0, 0);
    }
}
