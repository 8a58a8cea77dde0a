/*
 * Robolectric test that apps unticked on the share app setting screen drop out of the share
 * service list. The installed method registers apps with the shadow package manager as handlers of
 * a plain-text ACTION_SEND. The offered method builds SelectShareServiceActivity, presses its
 * share button and reads the shown dialog's entries, and checks reads each adapter row's tick. The
 * test unticks one row, completes the screen, and expects that app gone from the offered list and
 * still unticked on a new screen.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share app setting: the apps the user hides are no longer offered when sharing. */
@RunWith(RobolectricTestRunner.class)
public class ShareAppSettingActivityTest {

    /**
     * The Robolectric application; its package manager shadow keeps every app registered during
     * the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void installed(String label, String packageName) {
        // The ResolveInfo carries a non-localised label, which both lists show, and an activity
        // named packageName + ".Send"; it is matched only to an ACTION_SEND intent of type
        // text/plain.
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Send";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** The rows' check marks, below the header. */
    private static List<Boolean> checks(ShareAppSettingActivity setting) {
        ListView list = setting.getListView();
        ListAdapter apps = setting.getListAdapter();
        // Builds a fresh view for every adapter position, so the ticks come from the adapter's
        // data, including rows that are not on screen.
        List<Boolean> checks = new ArrayList<>();
        for (int i = 0; i < apps.getCount(); i++) {
            checks.add(((CheckedTextView) apps.getView(i, null, list).findViewById(R.id.check)).isChecked());
        }
        return checks;
    }

    /** The share service list's entries. */
    private static List<String> offered() {
        SelectShareServiceActivity select = Robolectric.buildActivity(SelectShareServiceActivity.class).setup().get();
        select.onShareButtonClick(null);
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            // String.valueOf gives each entry's shown label: share_app_mail first, then the
            // registered apps in order.
            labels.add(String.valueOf(entries.getItem(i)));
        }
        return labels;
    }

    @Test
    public void aHiddenAppIsNoLongerOfferedForSharing() {
        installed("Chat", "com.example.chat");
        installed("Notes", "com.example.notes");
        assertEquals(Arrays.asList(app.getString(R.string.share_app_mail), "Chat", "Notes"), offered());

        ShareAppSettingActivity setting = Robolectric.buildActivity(ShareAppSettingActivity.class).setup().get();
        // Both registered apps start ticked, which means both are offered.
        assertEquals(Arrays.asList(true, true), checks(setting));
        ListView list = setting.getListView();
        // row 1, below the header: Chat
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // the shown row's tick goes at once
        assertFalse(((CheckedTextView) list.getChildAt(1).findViewById(R.id.check)).isChecked());
        // The list has a header row, so list position 1 is adapter item 0, Chat, now unticked
        // while Notes stays ticked.
        assertEquals(Arrays.asList(false, true), checks(setting));
        // Completing stores the ticks and finishes the screen with RESULT_OK.
        setting.onCompleteButtonClick(null);
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

        assertEquals(Arrays.asList(app.getString(R.string.share_app_mail), "Notes"), offered());
        ShareAppSettingActivity again = Robolectric.buildActivity(ShareAppSettingActivity.class).setup().get();
        // A newly built screen still shows Chat unticked, so the choice was stored and not just
        // held by the first screen.
        assertFalse(checks(again).get(0));
    }
}
