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
        if (v.getVisibility() != View.VISIBLE && !Boolean.getBoolean("j8.all")) return;
        if (v.getVisibility() != View.VISIBLE) ind = ind + "(hidden)";
        String name = "";
        try { if (v.getId() != View.NO_ID) name = "#" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) {}
        System.out.println(ind + name + " " + v.getClass().getSimpleName() + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    static void settle(int s) throws Exception {
        for (int i = 0; i < s * 10; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
    }

    static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View f = findText(((ViewGroup) view).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    static android.app.Activity tap(android.app.Activity a, String key) throws Exception {
        int id = a.getResources().getIdentifier(key, "id", a.getPackageName());
        View v = id != 0 ? a.getWindow().getDecorView().findViewById(id) : findText(a.getWindow().getDecorView(), key);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle(2);
        android.content.Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) { System.out.println("(nothing started)"); dump(a.getWindow().getDecorView(), ""); return a; }
        System.out.println("(started " + next.getComponent().getShortClassName() + " " + next.getExtras() + ")");
        android.app.Activity b = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup().get();
        settle(5);
        dump(b.getWindow().getDecorView(), "");
        return b;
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ActivityController<MyPhotoTopActivity> c = Robolectric.buildActivity(MyPhotoTopActivity.class).setup();
        settle(5);
        dump(c.get().getWindow().getDecorView(), "");
        String taps = System.getProperty("j8.taps");
        if (taps != null) {
            android.app.Activity a = c.get();
            for (String t : taps.split(",")) {
                if (t.startsWith("tab")) {
                    ((androidx.viewpager.widget.ViewPager) a.findViewById(com.velviro.gadget.mypt.R.id.content)).setCurrentItem(Integer.parseInt(t.substring(3)));
                    settle(6);
                    dump(a.getWindow().getDecorView(), "");
                } else {
                    a = tap(a, t);
                }
            }
        }
        String tab = System.getProperty("j8.tab");
        if (tab != null) {
            ((androidx.viewpager.widget.ViewPager) c.get().findViewById(com.velviro.gadget.mypt.R.id.content)).setCurrentItem(Integer.parseInt(tab));
            settle(5);
            dump(c.get().getWindow().getDecorView(), "");
        }
        for (androidx.fragment.app.Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            System.out.println("frag " + f);
            for (androidx.fragment.app.Fragment g : f.getChildFragmentManager().getFragments()) {
                System.out.println("  child " + g);
                if (g instanceof com.velviro.gadget.mypt.fragment.AbstractGridFragment) {
                    java.lang.reflect.Field af = com.velviro.gadget.mypt.fragment.AbstractGridFragment.class.getDeclaredField("album"); af.setAccessible(true);
                    album.model.AlbumList al = (album.model.AlbumList) af.get(g);
                    com.velviro.gadget.mypt.dto.nis.GroupAlbum ga = DataCache.getCacheStore().getGroupAlbumByMode(al.getKey(), 0);
                    System.out.println("  db group " + al.getKey() + " " + (ga == null ? null : ga.getValidFlg() + " " + ga.getItemCount() + " " + ga.getSortBy()) + " sections=" + DataCache.getCacheStore().getSections(al.getKey(), al.getGrouping()).size());
                    System.out.println("  album " + al.getType() + " loaded=" + al.isLoaded() + " count=" + al.getCount() + " groups=" + al.getGroupCount() + " grpLoaded=" + al.isGroupsLoaded() + " dateGroups=" + al.hasDateGroups());
                    java.lang.reflect.Field lf = com.velviro.gadget.mypt.fragment.AbstractGridFragment.class.getDeclaredField("mListView"); lf.setAccessible(true);
                    com.velviro.gadget.mypt.view.SectionListView lv = (com.velviro.gadget.mypt.view.SectionListView) lf.get(g);
                    System.out.println("  list children=" + lv.getChildCount() + " adapter=" + lv.getAdapter() + " count=" + (lv.getAdapter() == null ? "-" : java.util.Arrays.toString(lv.getAdapter().getItemsCount())) + " size=" + lv.getWidth() + "x" + lv.getHeight());
                }
            }
        }
    }
}
