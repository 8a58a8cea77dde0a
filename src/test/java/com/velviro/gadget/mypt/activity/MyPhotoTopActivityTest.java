package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import api.nis.RequestDispatcher;
import app.model2.AuthPreferences;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the photos kept on the service (issue 8), logged in the way the app's login leaves it. */
@RunWith(RobolectricTestRunner.class)
public class MyPhotoTopActivityTest {

    private photoservice.PhotoServiceStub service;

    @Before
    public void logIn() throws Exception {
        service = new photoservice.PhotoServiceStub(0, "user@example.com", "password");
        // Seven photos: a folder "Trips" with the album "Beach", the albums "Family" and "Empty".
        service.seed(7);
        System.setProperty("mypt.server.url", service.url());
        final int[] code = {-1};
        RequestDispatcher.getInstance().reLogin("user@example.com", "password", (dispatcher, result) -> code[0] = result);
        until(() -> code[0] != -1, 100);
        assertEquals(0, code[0]);
        AuthPreferences account = DataCache.getAccount();
        account.setEmail("user@example.com");
        account.setAlreadyLoggedIn(true);
        DataCache.setAccount(account);
    }

    @After
    public void stop() {
        service.stop();
    }

    @Test
    public void listsTheLibraryOpensAnAlbumAndShowsAnItem() throws Exception {
        Activity top = open(new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class),
            a -> views(a, R.id.image_block).size() == 7);
        // All photos: one upload-date section holding the seven photos.
        assertEquals(1, views(top, R.id.section).size());
        assertEquals(7, views(top, R.id.image_block).size());

        ((ViewPager) top.findViewById(R.id.content)).setCurrentItem(1);
        until(() -> texts(top).containsAll(List.of("Empty", "Family", "Trips")), 20);
        List<String> albums = texts(top);
        assertTrue(albums.toString(), albums.containsAll(List.of("Empty", "Family", "Trips")));

        Activity album = tap(top, "Family", a -> views(a, R.id.image_block).size() == 2);
        assertTrue(album instanceof MyPhotoAlbumActivity);
        assertTrue(texts(album).contains("Family"));
        assertEquals(2, views(album, R.id.image_block).size());

        Activity item = tap(views(album, R.id.image_block).get(0), a -> texts(a).contains("1/2"));
        assertTrue(item instanceof MyPhotoItemDetailActivity);
        assertTrue(texts(item).toString(), texts(item).contains("1/2"));
    }

    @Test
    public void folderPageListsTheFolderAlbumsAndEmptyAlbumShowsEmptyState() throws Exception {
        Activity top = open(new Intent(RuntimeEnvironment.getApplication(), MyPhotoTopActivity.class),
            a -> views(a, R.id.image_block).size() == 7);
        ((ViewPager) top.findViewById(R.id.content)).setCurrentItem(1);
        until(() -> texts(top).containsAll(List.of("Empty", "Family", "Trips")), 20);

        Activity folder = tap(top, "Trips", a -> texts(a).contains("Beach"));
        List<String> shown = texts(folder);
        assertTrue(shown.toString(), shown.contains("Beach") && shown.contains("Trips") && !shown.contains("Family"));

        Activity empty = tap(top, "Empty", a -> texts(a).contains("There are no photos here."));
        assertTrue(texts(empty).toString(), texts(empty).contains("There are no photos here."));
        assertEquals(0, views(empty, R.id.image_block).size());
    }

    // ------------------------------------------------------------------ a finger and a screen

    /** Opens the screen and runs it until it shows what the test looks for (at most 20 s). */
    private static Activity open(Intent intent, Predicate<Activity> shown) throws Exception {
        Activity activity = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        until(() -> shown.test(activity), 20);
        return activity;
    }

    private static Activity tap(Activity on, String text, Predicate<Activity> shown) throws Exception {
        return tap(find(on.getWindow().getDecorView(), text), shown);
    }

    /** Taps the nearest clickable view, as a finger does, and opens the screen it starts. */
    private static Activity tap(View view, Predicate<Activity> shown) throws Exception {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return open(next, shown);
    }

    /** Runs the main looper until the condition holds, for at most the given seconds of real time. */
    private static void until(BooleanSupplier condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), 0, texts, new ArrayList<>());
        return texts;
    }

    private static List<View> views(Activity activity, int id) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, new ArrayList<>(), views);
        return views;
    }

    private static void collect(View view, int id, List<String> texts, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        }
        if (id != 0 && view.getId() == id) {
            views.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, texts, views);
        }
    }
}
