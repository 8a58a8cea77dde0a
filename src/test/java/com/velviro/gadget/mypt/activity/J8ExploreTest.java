package com.velviro.gadget.mypt.activity;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.nis.RequestDispatcher;
import app.model2.AuthPreferences;
import com.velviro.gadget.mypt.datastore.DataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class J8ExploreTest {

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = "";
        try { if (v.getId() != View.NO_ID) name = "#" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) {}
        System.out.println(ind + name + " " + v.getClass().getSimpleName() + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static void settle(int s) throws Exception {
        for (int i = 0; i < s * 10; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
    }

    @Test
    public void explore() throws Exception {
        System.setProperty("photoservice.log", "true");
        photoservice.PhotoServiceStub stub = new photoservice.PhotoServiceStub(0, "user@example.com", "password");
        stub.seed(7);
        System.setProperty("mypt.server.url", stub.url());
        final int[] r = {-99};
        RequestDispatcher.getInstance().reLogin("user@example.com", "password", (d, code) -> r[0] = code);
        for (int i = 0; i < 100 && r[0] == -99; i++) settle(0 + 1);
        System.out.println("login " + r[0] + " url=" + System.getProperty("mypt.server.url") + " tok=" + DataCache.getServerConfig().getSessionToken() + " log=" + Boolean.getBoolean("photoservice.log"));
        AuthPreferences account = DataCache.getAccount();
        account.setEmail("user@example.com");
        account.setAlreadyLoggedIn(true);
        DataCache.setAccount(account);
        ActivityController<MyPhotoTopActivity> c = Robolectric.buildActivity(MyPhotoTopActivity.class).setup();
        settle(5);
        dump(c.get().getWindow().getDecorView(), "");
    }
}
