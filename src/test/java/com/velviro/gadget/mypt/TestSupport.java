package com.velviro.gadget.mypt;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.loader.AlbumListLoadListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.model.item.ItemGroup;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import api.nis.RequestDispatcher;
import app.model2.AuthPreferences;
import app.model2.MediaObject;
import photoservice.PhotoServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** What many tests share: the stand-in logged in, waiting on the main looper, and a finger on a screen. */
public class TestSupport {

    /** Starts the stand-in with count seeded photos (0: none), points the app at it and logs in. */
    public static PhotoServiceStub loggedIn(int seed) throws Exception {
        // a request an earlier test left running neither answers into this one nor holds a place in the queue
        app.nis.request.ApiTask.cancelAll();
        PhotoServiceStub stub = new PhotoServiceStub(0, "user@example.com", "password");
        stub.seed(seed);
        System.setProperty("mypt.server.url", stub.url());
        logIn();
        return stub;
    }

    /** A rule for a test class: the stand-in with seed photos, logged in before each test and stopped after it. */
    public static TestRule loggedInEach(int seed) {
        return (base, description) -> new Statement() {
            @Override
            public void evaluate() throws Throwable {
                PhotoServiceStub stub = loggedIn(seed);
                try {
                    base.evaluate();
                } finally {
                    stub.stop();
                }
            }
        };
    }

    /** Logs in as the login screen does: the dispatcher's login, then the account's mail and logged-in mark. */
    public static void logIn() throws InterruptedException {
        int[] result = {Integer.MIN_VALUE};
        RequestDispatcher.getInstance().reLogin("user@example.com", "password", (d, code) -> result[0] = code);
        waitFor(() -> result[0] != Integer.MIN_VALUE, 20);
        assertEquals(0, result[0]);
        AuthPreferences account = DataCache.getAccount();
        account.setEmail("user@example.com");
        account.setAlreadyLoggedIn(true);
        DataCache.setAccount(account);
    }

    /** Runs the main looper with the real clock until done holds (or the time is up). */
    public static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** A fresh process (the device lists live in memory), the phone's photos allowed, the media store stand-in. */
    public static void phoneMediaStore() {
        album.AlbumItemStore.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION);
        host.MediaStoreStandIn.install();
    }

    /** The phone's network, Wi-Fi connected or not, as the system announces it. */
    public static void network(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads the parent's folders and albums and gives the one of that name. */
    public static ItemGroup child(ItemGroup parent, String name) throws Exception {
        int[] result = {Integer.MIN_VALUE};
        ImageLoader.getInstance().loadAlbums(parent, new AlbumListLoadListener() {
            @Override
            public void onAlbumLoadProgress(ImageLoader loader, ItemGroup group, int arg1, int arg2) {
            }

            @Override
            public void onAlbumLoaded(ImageLoader loader, ItemGroup group, int code) {
                result[0] = code;
            }
        });
        waitFor(() -> result[0] != Integer.MIN_VALUE, 30);
        assertEquals(0, result[0]);
        for (ItemGroup group : ItemRepository.getChildren(ItemRepository.getItemGroup(parent.getType(), parent.getId()))) {
            if (name.equals(group.getName())) {
                return group;
            }
        }
        throw new AssertionError(name + " not found");
    }

    /** The share info of the album that the app loads next. */
    public static MediaObject shareInfo(MediaObject album) throws InterruptedException {
        String[] code = new String[1];
        RequestDispatcher.getInstance().getShareAlbumInfo(album, true, (d, group, shown, message) -> code[0] = message);
        waitFor(() -> code[0] != null, 20);
        return DataCache.loadList(album.getFlags(), album.getKey());
    }

    // ------------------------------------------------------------------ a finger and a screen

    /** The open action mode of the activity (AppCompat keeps it in its delegate). */
    public static ActionMode actionMode(Activity activity) throws Exception {
        Object delegate = ((AppCompatActivity) activity).getDelegate();
        java.lang.reflect.Field field = delegate.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(delegate);
        assertNotNull("no action mode", mode);
        return mode;
    }

    /** Opens the screen and runs it until it shows what the test looks for (at most 20 s). */
    public static Activity open(Intent intent, Predicate<Activity> shown) throws Exception {
        Activity activity = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        waitFor(() -> shown.test(activity), 20);
        return activity;
    }

    /** Taps the view showing the text and opens the screen it starts. */
    public static Activity tap(Activity on, String text, Predicate<Activity> shown) throws Exception {
        return tap(find(on.getWindow().getDecorView(), text), shown);
    }

    /** Taps the view, as a finger does, and opens the screen it starts. */
    public static Activity tap(View view, Predicate<Activity> shown) throws Exception {
        tap(view);
        return opened(shown);
    }

    /** Taps the nearest clickable view, as a finger does. */
    public static void tap(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Opens the screen the last tap started. */
    public static Activity opened(Predicate<Activity> shown) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return open(next, shown);
    }

    /** The visible text view under view that shows the text, null if none. */
    public static View find(View view, String text) {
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

    /** The texts the screen shows. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), 0, texts, new ArrayList<>());
        return texts;
    }

    /** The visible views of that id on the screen. */
    public static List<View> views(Activity activity, int id) {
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
