/*
 * Routes an app launch or an incoming share. A plain launch goes straight to login; a share from
 * an auto-logged-in user goes to upload confirmation. Otherwise a splash screen is shown and
 * timeoutTask is posted after one second, and a launch that is neither a share nor the task root
 * just finishes. Any result from an activity started here cancels the pending task and closes the
 * splash. Launches that are not shares also reset the image loader and repository state and mark
 * the app as started.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.loader.CacheChangeListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import app.model2.AuthPreferences;
import app.model2.AppSettings;
import com.velviro.gadget.mypt.model.UploadSettings;
import com.velviro.gadget.mypt.util.ViewUtils;

public class SplashActivity extends Activity {

    @Override
    public void onBackPressed() {
        // Cancels the pending timeout so it cannot fire after the user has backed out.
        this.handler.removeCallbacks(this.timeoutTask);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The title exists only when the splash layout was set. The other routes never call
        // setContentView, so this guard keeps updateTitleWidth from getting a null view.
        if (this.findViewById(R.id.title) != null) {
            this.updateTitleWidth();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String action = this.getIntent().getAction();
        this.prefs = ItemRepository.getAccount();
        this.session = ItemRepository.getAppSettings();
        // Covers both a single-item share and a multi-item share.
        this.isShareIntent =
            Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
        this.handler = new Handler();

        // Routing happens only on first creation. After recreation no layout is set and no timeout
        // is posted.
        if (savedInstanceState == null) {
            // A null action always ends in LoginActivity, because launchHomeOrLogin requires a
            // non-null action before it considers HomeActivity.
            if (action == null) {
                this.launchHomeOrLogin();
            } else if (this.isShareIntent && this.canGoHome()) {
                this.launchUploadConfirm();
            } else if (this.isShareIntent || this.isTaskRoot()) {
                this.setContentView(R.layout.splash);
                this.updateTitleWidth();

                if (!this.isShareIntent) {
                    // Not a share intent: reset the loader and the repository state before continuing.
                    ImageLoader.getInstance().clear(false, true, ItemRepository.getMembership(), null);
                    ImageLoader.getInstance().setCacheChangeListener((CacheChangeListener) null);
                    ItemRepository.clear();
                    // The upload settings are read, changed and written back so the started flag
                    // is stored in the repository.
                    UploadSettings uploadSettings = ItemRepository.getUploadSettings();
                    uploadSettings.setAppStarted(true);
                    ItemRepository.setUploadSettings(uploadSettings);
                }

                // timeoutTask runs after 1000 ms unless back press or an activity result removes
                // it first.
                this.handler.postDelayed(this.timeoutTask, 1000L);
            } else {
                this.finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request or result code, cancels the timer and closes the
        // splash, so returning from login, home or upload ends this activity.
        this.handler.removeCallbacks(this.timeoutTask);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.releaseViews(this.findViewById(R.id.root));
    }

    // ----------------------------------------------------------------------------------------------------

    final void launchHomeOrLogin() {
        // HomeActivity needs both a non-null action and canGoHome. Otherwise LoginActivity starts
        // and receives EXTRA_DELETE_DATA from this intent, defaulting to false.
        if (this.getIntent().getAction() != null && this.canGoHome()) {
            this.startActivityForResult(new Intent(this, HomeActivity.class), HOME_REQUEST);
        } else {
            this.startActivityForResult(new Intent(this, LoginActivity.class)
                .putExtra("EXTRA_DELETE_DATA", this.getIntent().getBooleanExtra("EXTRA_DELETE_DATA", false)), LOGIN_REQUEST);
        }
    }

    final void launchUploadConfirm() {
        final Intent intent = new Intent(this, ConfirmUploadWithLoginActivity.class);
        intent.putExtra("EXTRA_ACTION", this.getIntent().getAction());
        intent.putExtra("EXTRA_COMMENT", this.getIntent().getStringExtra(Intent.EXTRA_TEXT));
        // ACTION_SEND carries one stream URI and ACTION_SEND_MULTIPLE carries a list. Both are
        // forwarded under EXTRA_URI.
        if (Intent.ACTION_SEND.equals(this.getIntent().getAction())) {
            intent.putExtra("EXTRA_URI", (Parcelable) this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        } else {
            intent.putParcelableArrayListExtra("EXTRA_URI", this.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        }
        this.startActivityForResult(intent, UPLOAD_REQUEST);
    }

    private boolean canGoHome() {
        // Auto-login must be enabled and the account must already be logged in.
        return this.session.isAutoLoginEnabled() && this.prefs.isAlreadyLoggedIn();
    }

    private void updateTitleWidth() {
        final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // The width is set to the shorter screen side, so a 1080×1920 screen gives 1080 in either
        // orientation. It is recomputed on configuration change.
        final int size = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        final View title = this.findViewById(R.id.title);
        final ViewGroup.LayoutParams params = title.getLayoutParams();
        params.width = size;
        title.setLayoutParams(params);
    }

    // ----------------------------------------------------------------------------------------------------

    /**
     * Request code for {@link LoginActivity}.
     */
    private static final int LOGIN_REQUEST = 0;

    /**
     * Request code for {@link HomeActivity}.
     */
    private static final int HOME_REQUEST = 1;

    /**
     * Request code for {@link ConfirmUploadWithLoginActivity}.
     */
    private static final int UPLOAD_REQUEST = 2;

    /**
     * One instance is created per activity, so the same object that is posted is the one
     * removeCallbacks cancels.
     */
    private final Runnable timeoutTask = new SplashTimeoutTask(this);

    private AuthPreferences prefs;
    private AppSettings session;
    boolean isShareIntent;

    private Handler handler;

    // ----------------------------------------------------------------------------------------------------
}
