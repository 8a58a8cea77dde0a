/*
 * Receives share intents and hands their text and stream URIs to UploaderFragment, while making
 * sure a device UUID is stored. onCreate styles the toolbar and starts DeviceUuidTask when
 * DataCache holds an empty UUID. On first creation it packs the intent's action, text and URIs
 * into fragment arguments. The Up button rebuilds the parent stack when this screen runs in
 * another app's task, and otherwise navigates straight to the parent.
 */
package com.velviro.gadget.mypt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import net.ellazo.DeviceUuidCallback;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.ga.GetDeciceUuid;
import com.velviro.gadget.mypt.fragment.UploaderFragment;

import app.model.ApiResult;

import rx.subscriptions.CompositeSubscription;

import api.task.DeviceUuidTask;

import app.util2.ActionModeStyler;

/**
 * アップロードダイアログ起動用
 */
public class UploaderActivity extends AppCompatActivity {
    private String defaultText = "";
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * The callback stores the UUID on success and an empty string for every other result code. A
     * failed fetch therefore leaves the stored value empty, and the next onCreate requests it
     * again.
     */
    private void fetchDeviceUuid() {
        DeviceUuidTask deviceUuidTask = new DeviceUuidTask();
        deviceUuidTask.setListener(new DeviceUuidCallback() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, GetDeciceUuid result) {
                String getUuid = "";
                switch (resultCode) {
                    case SUCCESS:
                        getUuid = result.getDeviceUuid();
                        break;
                    default:
                        getUuid = "";
                        break;
                }
                DataCache.saveDeviceUuid(getUuid);
            }
        });
        deviceUuidTask.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The toolbar is found by searching from the window's root view. The zero inset puts the
        // title right after the Up icon, and the style sets its text appearance.
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        final Toolbar toolbar = (Toolbar) ActionModeStyler.findToolbar(rootView);
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextAppearance(this, R.style.ActionbarTitleTextSize);
        // The UUID is requested only when no device UUID is stored.
        if (DataCache.getDeviceUuid().isEmpty()) {
            fetchDeviceUuid();
        }
        // Arguments are built only on first creation, and after recreation the restored fragment
        // keeps the arguments it was given.
        if (savedInstanceState == null) {
            final Bundle arguments = new Bundle();
            arguments.putString("ARGUMENT_ACTION", getIntent().getAction());
            arguments.putCharSequence(
                    "ARGUMENT_TEXT", //
                    getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT));
            // ACTION_SEND carries one URI in EXTRA_STREAM, while other actions such as
            // ACTION_SEND_MULTIPLE carry a list. Both go under ARGUMENT_URI, so the fragment must
            // read that key according to ARGUMENT_ACTION.
            if ((Intent.ACTION_SEND).equals(getIntent().getAction())) {
                arguments.putParcelable(
                        "ARGUMENT_URI", //
                        getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            } else {
                arguments.putParcelableArrayList(
                        "ARGUMENT_URI", //
                        getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            }
            final UploaderFragment fragment = new UploaderFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home returns true after navigating, and every other item takes the superclass result.
        boolean ret = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                    // This activity is finished because the synthesized parent stack was just
                    // started as its own task.
                    finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                ret = true;
                break;
            }
            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }
        return ret;
    }
}
