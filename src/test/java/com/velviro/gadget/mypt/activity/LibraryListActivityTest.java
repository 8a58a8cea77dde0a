package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older browse screens (issues 8, 13): the library list, a folder and an album grid, logged in as the app leaves it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryListActivityTest {

    private photoservice.PhotoServiceStub service;

    @Before
    public void logIn() throws Exception {
        service = new photoservice.PhotoServiceStub(0, "user@example.com", "password");
        // Seven photos: a folder "Trips" with the album "Beach", the albums "Family" and "Empty".
        service.seed(7);
        System.setProperty("mypt.server.url", service.url());
        final int[] code = {-1};
        RequestDispatcher.getInstance().reLogin("user@example.com", "password", (dispatcher, result) -> code[0] = result);
        for (int i = 0; i < 100 && code[0] == -1; i++) {
            settle(1);
        }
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
    public void libraryOpensAFolderAndItsAlbumAsAGrid() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryListActivity.class);
        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", 65536);
        intent.putExtra("EXTRA_ITEM_GROUP_ID", "LibraryList");
        Activity library = open(intent);
        assertTrue(texts(library).toString(), texts(library).containsAll(List.of("My photos", "Trips", "Empty")));

        Activity folder = row(library, "Trips");
        assertTrue(folder instanceof LibraryListActivity);
        assertTrue(texts(folder).toString(), texts(folder).containsAll(List.of("Trips", "Beach", "3")));

        Activity album = row(folder, "Beach");
        assertTrue(album instanceof AlbumGridActivity);
        assertTrue(texts(album).contains("Beach"));
        List<View> images = views(album, R.id.image);
        assertEquals(3, images.size());
        for (View image : images) {
            assertNotNull(((ImageView) image).getDrawable());
        }
    }

    // ------------------------------------------------------------------ a finger and a screen

    private static Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle(6);
        return activity;
    }

    /** Taps the list row that shows text, as a finger does, and opens the screen it starts. */
    private static Activity row(Activity on, String text) throws Exception {
        View view = find(on.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        AbsListView list = (AbsListView) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        settle(1);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return open(next);
    }

    private static void settle(int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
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
