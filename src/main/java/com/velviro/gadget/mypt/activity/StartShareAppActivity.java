/*
 * Runs one share request chain through ImageLoader, and this activity receives every callback.
 * Album or item sharing returns to handleErrorCode, which calls requestShare. requestShare loads a
 * short URL, and onShortUrlLoaded either adds tags, with onTagsAdded then showing dialog 241, or
 * shows 241 directly. A single item with a target package first loads its share URL in
 * onItemShareUrlLoaded, then goes to requestShare. Each callback dismisses progress dialogs 21–24
 * and maps failure codes to error dialogs. isCanceled records a pause during the flow so that
 * onResume can report it.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velviro.gadget.mypt.R;
import app.model.ShareSettings;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.AddTagsListener;
import com.velviro.gadget.mypt.loader.AlbumShareCallback;
import com.velviro.gadget.mypt.loader.ShareItemCallback;
import com.velviro.gadget.mypt.loader.ShareListener;
import com.velviro.gadget.mypt.loader.ShortUrlCallback;
import com.velviro.gadget.mypt.model.ShareOptions;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.StringUtils;
import com.velviro.gadget.mypt.util.ViewUtils;

/**
 * Drives sharing to another app: it shares the album or the items, may fetch a single item's
 * share URL, requests the share and reports each outcome with a dialog.
 */
public class StartShareAppActivity extends Activity implements ShareListener, AddTagsListener, AlbumShareCallback, ShareItemCallback, ShortUrlCallback {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled. It reports RESULT_OK whatever the incoming result code,
        // then ends the activity.
        switch (requestCode) {
            case 1:
                this.setResult(RESULT_OK);
                this.finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flow starts only on first creation. After recreation only isCanceled is restored,
        // and no request is started again.
        if (savedInstanceState == null) {
            this.startShareFlow();
        } else {
            this.isCanceled = savedInstanceState.getBoolean(SAVED_IS_CANCELED);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Ids 21–24 are built plainly and 241 reads its title from args. Ids 302–321 get an error
        // listener, and 323 gets both a positive and an error listener.
        switch (id) {
            case 21:
            case 22:
            case 23:
            case 24:
                return DialogHelper.createDialog(id, this);
            case 241:
                return DialogHelper.createDialog(id, this, null, args.getString("DIALOG_ARG_SHARE_APP_NAME"), new StartShareAppDialogListener(this));
            case 302:
            case 304:
            case 307:
            case 308:
            case 311:
            case 313:
            case 317:
            case 321:
                return DialogHelper.createDialog(id, this, new StartShareAppErrorListener(this));
            case 323:
                return DialogHelper.createDialog(id, this, new StartShareAppPositiveListener(this), new StartShareAppErrorListener(this));
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.releaseViews(this.findViewById(R.id.root));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Detaches this activity from the loader whenever it pauses.
        ImageLoader.getInstance().removeListener(this);
        // A pause while isPaused is false marks the flow as canceled, and the next onResume
        // reports it.
        if (!this.isPaused) {
            this.isCanceled = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before dialog 302 is shown, so one pause produces exactly one
        // dialog.
        if (this.isCanceled) {
            this.isCanceled = false;
            DialogHelper.showDialog(302, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // All progress dialogs are dismissed before the state is saved.
        this.dismissProgressDialogs();
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_IS_CANCELED, this.isCanceled);
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onItemShareUrlLoaded(ImageLoader loader, Item item, int resultCode, String shareUrl) {
        // Dismissing all four progress ids covers whichever one the current step showed.
        this.dismissProgressDialogs();

        // -9 shows 321 and -2 shows 304. On 0 the fetched URL goes to requestShare with needReload
        // true, and any other code shows 307.
        switch (resultCode) {
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 0:
                this.requestShare(shareUrl, true);
                break;
            default:
                DialogHelper.showDialog(307, this);
                break;
        }
    }

    @Override
    public void onTagsAdded(ImageLoader loader, String[] itemIdList, String tag, int resultCode) {
        this.dismissProgressDialogs();

        // -9 and -2 share the same dialogs as the other callbacks. 16 shows 323, 314 shows 317 and
        // other failures show 308.
        switch (resultCode) {
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 0:
                final Bundle args = new Bundle(1);
                // The title is R.string.start_share_app formatted with EXTRA_SHARE_APP_NAME, and
                // it is handed to dialog 241 through args.
                args.putString("DIALOG_ARG_SHARE_APP_NAME", this.getString(R.string.start_share_app, this.getIntent().getStringExtra("EXTRA_SHARE_APP_NAME")));
                DialogHelper.showDialog(241, args, this);
                break;
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            case 314:
                DialogHelper.showDialog(317, this);
                break;
            default:
                DialogHelper.showDialog(308, this);
                break;
        }
    }

    @Override
    public void onShortUrlLoaded(ImageLoader loader, String url, boolean isInternal, int resultCode, String shortUrl) {
        this.dismissProgressDialogs();

        switch (resultCode) {
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 0:
                // The short URL is kept in shareComment before tagging or showing dialog 241.
                this.shareComment = shortUrl;
                // When the package name converts to non-null and EXTRA_SHARE_DATA is 1, the items
                // are tagged first and 241 waits for onTagsAdded. Otherwise 241 is shown at once.
                if (StringUtils.convertPackageName(this.getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME")) != null && this.getIntent().getIntExtra("EXTRA_SHARE_DATA", 0) == 1) {
                    DialogHelper.showDialog(24, this);
                    // Progress dialog 24 stays up until onTagsAdded dismisses it. The tag is the
                    // converted package name.
                    ImageLoader.getInstance().addTags(this.getIntent().getStringArrayExtra("EXTRA_ITEM_ID_LIST"),
                                      StringUtils.convertPackageName(this.getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME")),
                                      this);
                } else {
                    final Bundle args = new Bundle(1);
                    args.putString("DIALOG_ARG_SHARE_APP_NAME", this.getString(R.string.start_share_app, this.getIntent().getStringExtra("EXTRA_SHARE_APP_NAME")));
                    DialogHelper.showDialog(241, args, this);
                }
                break;
            default:
                DialogHelper.showDialog(307, this);
                break;
        }
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onAlbumShared(ImageLoader loader, ShareSettings shareInfo, int resultCode, String shareUrl) {
        this.dismissProgressDialogs();
        // Both share callbacks pass their share URL to handleErrorCode, which later feeds it to
        // requestShare.
        this.handleErrorCode(resultCode, shareUrl);
    }

    @Override
    public void onItemsShared(ImageLoader loader, ShareSettings shareInfo, int resultCode, String shareUrl) {
        this.dismissProgressDialogs();
        this.handleErrorCode(resultCode, shareUrl);
    }

    // ----------------------------------------------------------------------------------------------------

    final void restartSplash() {
        // Restarts the splash above a cleared stack with EXTRA_DELETE_DATA true, and suppresses
        // the transition animation.
        this.startActivity(new Intent(this, SplashActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("EXTRA_DELETE_DATA", true));
        this.overridePendingTransition(0, 0);
    }

    private void dismissProgressDialogs() {
        DialogHelper.dismissDialog(23, this);
        DialogHelper.dismissDialog(21, this);
        DialogHelper.dismissDialog(22, this);
        DialogHelper.dismissDialog(24, this);
    }

    /**
     * Shared outcome handler for sharing the album and sharing the items. On 0 it stores share
     * options, both defaulting to true. It then continues with requestShare when a target package is given,
     * or finishes with RESULT_OK when none is.
     */
    private void handleErrorCode(int errorCode, String itemPath) {
        switch (errorCode) {
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 0:
                // A missing EXTRA_ALLOW_DOWNLOAD or EXTRA_LOCATION defaults to true.
                ItemRepository.setShareOptions(new ShareOptions(this.getIntent().getBooleanExtra("EXTRA_ALLOW_DOWNLOAD", true),
                                                  this.getIntent().getBooleanExtra("EXTRA_LOCATION", true)));

                if (!TextUtils.isEmpty(this.getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"))) {
                    // needReload is false on this path, unlike the single-item path, which passes
                    // true.
                    this.requestShare(itemPath, false);
                } else {
                    this.setResult(RESULT_OK);
                    this.finish();
                }
                break;
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            case 312:
                // 312 maps to 311 and 314 maps to 313 here, while onTagsAdded maps 314 to 317.
                DialogHelper.showDialog(311, this);
                break;
            case 314:
                DialogHelper.showDialog(313, this);
                break;
            default:
                DialogHelper.showDialog(308, this);
                break;
        }
    }

    /**
     * Progress dialog 23 stays up until onShortUrlLoaded dismisses it.
     */
    private void requestShare(String itemPath, boolean needReload) {
        DialogHelper.showDialog(23, this);
        // The result comes back in onShortUrlLoaded.
        ImageLoader.getInstance().loadShortUrl(itemPath, needReload, this);
    }

    /**
     * Picks one of three paths. EXTRA_SHARE_DATA of 0 shares the album. Otherwise, a single item
     * with a target package has its share URL fetched first, and anything else shares the items.
     * EXTRA_ITEM_ID_LIST must be non-null when EXTRA_SHARE_DATA is nonzero and a package is set.
     * Progress dialog 21 is used without a package and 22 with one.
     */
    private void startShareFlow() {
        // A missing EXTRA_SHARE_DATA reads as 0, which means album sharing.
        if (this.getIntent().getIntExtra("EXTRA_SHARE_DATA", 0) == 0) {
            DialogHelper.showDialog(TextUtils.isEmpty(this.getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME")) ? 21 : 22, this);
            ImageLoader.getInstance().shareAlbum((ShareSettings) this.getIntent().getSerializableExtra("EXTRA_SHARE_INFO"), (AlbumShareCallback) this);
        } else if (!TextUtils.isEmpty(this.getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME")) && this.getIntent().getStringArrayExtra("EXTRA_ITEM_ID_LIST").length == 1) {
            DialogHelper.showDialog(22, this);
            ImageLoader.getInstance().loadItemShareUrl(ItemRepository.getItem(this.getIntent().getStringArrayExtra("EXTRA_ITEM_ID_LIST")[0]), this);
        } else {
            DialogHelper.showDialog(TextUtils.isEmpty(this.getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME")) ? 21 : 22, this);
            ImageLoader.getInstance().shareItems((ShareSettings) this.getIntent().getSerializableExtra("EXTRA_SHARE_INFO"), (ShareItemCallback) this);
        }
    }

    // ----------------------------------------------------------------------------------------------------

    /**
     * Key for saved {@link #isCanceled}.
     */
    private static final String SAVED_IS_CANCELED = "STATE_KEY_IS_CANCELED";

    String shareComment;
    /**
     * Set by onPause and restored from saved state, then cleared by onResume when it shows dialog
     * 302.
     */
    boolean isCanceled = false;
    boolean isPaused = false;

    // ----------------------------------------------------------------------------------------------------
}
