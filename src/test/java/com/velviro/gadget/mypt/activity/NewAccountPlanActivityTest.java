/*
 * Tests the new-account plan screen against a PhotoServiceStub: the capacities read from the
 * service, the pages its entry buttons open, its tablet layout, and its error when no service
 * answers. Each service test starts a stub and points the server URL property at it before
 * building the activity, and the stub is stopped after the test. The screen counts as loaded once
 * the basic capacity text is non-empty.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util2.UrlFactory;
import photoservice.PhotoServiceStub;

import static com.velviro.gadget.mypt.activity.HomeActivityTest.settle;
import static com.velviro.gadget.mypt.activity.UploaderActivityTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The new-account plans (from login's "Create an account"): capacities from the service, links to its pages. */
@RunWith(RobolectricTestRunner.class)
public class NewAccountPlanActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by plans(); it stays null in the offline test, which is why stop() checks it.
     */
    private PhotoServiceStub stub;

    @After
    public void stop() {
        if (stub != null) {
            stub.stop();
        }
    }

    private NewAccountPlanActivity plans() throws Exception {
        stub = new PhotoServiceStub(0, "user@example.com", "password");
        // Set before the activity is built, so the screen's requests go to this stub.
        System.setProperty("mypt.server.url", stub.url());
        NewAccountPlanActivity activity = Robolectric.buildActivity(NewAccountPlanActivity.class).setup().get();
        TextView basic = activity.findViewById(R.id.basic_capacity);
        // An empty basic capacity means the service's answer has not arrived yet.
        settle(() -> basic.getText().length() > 0);
        return activity;
    }

    private Uri tap(NewAccountPlanActivity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the queue, so successive taps each read
        // their own intent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The intent must be a plain view intent; only the URI it carries is compared by the
        // caller.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getData();
    }

    @Test
    public void plansShowTheirStorageAndOpenTheServicesPages() throws Exception {
        NewAccountPlanActivity activity = plans();
        assertEquals("20 GB", ((TextView) activity.findViewById(R.id.basic_capacity)).getText().toString());
        assertEquals("200 GB", ((TextView) activity.findViewById(R.id.nikon_id_capacity)).getText().toString());
        assertEquals(app.getString(R.string.new_registration), activity.getSupportActionBar().getTitle().toString());

        // The two register pages differ by the boolean passed to UrlFactory: false for the basic
        // entry and true for the second plan's entry.
        assertEquals(UrlFactory.getRegisterUri(false), tap(activity, R.id.entry_basic_plan));
        assertEquals(UrlFactory.getRegisterUri(true), tap(activity, R.id.entry_nikon_id_plan));
        assertEquals(UrlFactory.getLoginUri(), tap(activity, R.id.to_login));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletThePlansOpenInAModalWindow() throws Exception {
        NewAccountPlanActivity activity = plans();
        assertNotNull(activity.findViewById(R.id.window));
        // The window's own title bar takes the title; the plans sit in its content.
        assertEquals(app.getString(R.string.new_registration),
            ((TextView) activity.findViewById(R.id.title_block).findViewById(R.id.title)).getText().toString());
        // The plans' parent carries the id content, placing them in the window's content area
        // rather than directly in the activity.
        assertEquals(R.id.content, ((View) activity.findViewById(R.id.new_account_content).getParent()).getId());
        assertEquals("200 GB", ((TextView) activity.findViewById(R.id.nikon_id_capacity)).getText().toString());
    }

    @Test
    public void withoutTheServiceTheCapacitiesHideAndAnErrorShows() throws Exception {
        // No stub is started and the URL points where nothing answers, so the capacity request
        // fails.
        System.setProperty("mypt.server.url", "http://127.0.0.1:9");
        NewAccountPlanActivity activity = Robolectric.buildActivity(NewAccountPlanActivity.class).setup().get();
        settle(() -> message() != null);
        assertEquals(app.getString(R.string.error_message_offline), message());
        // The capacity is made INVISIBLE, keeping its space, rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.basic_capacity).getVisibility());
    }
}
