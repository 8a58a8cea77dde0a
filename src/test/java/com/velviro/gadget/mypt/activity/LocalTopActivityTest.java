package com.velviro.gadget.mypt.activity;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalTopActivityTest {

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = "";
        try { if (v.getId() != View.NO_ID) name = "#" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) {}
        System.out.println(ind + name + " " + v.getClass().getSimpleName() + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.MediaStoreStandIn.install();
        System.out.println(host.MediaStoreStandIn.place(app, "Camera:2,Trip:1"));
        ActivityController<LocalTopActivity> c = Robolectric.buildActivity(LocalTopActivity.class).setup();
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        dump(c.get().getWindow().getDecorView(), "");
        for (androidx.fragment.app.Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            System.out.println("F " + f + " cur=" + ((com.velviro.gadget.mypt.fragment.TabFragment) f).isCurrentPage() + " res=" + f.isResumed());
            for (androidx.fragment.app.Fragment g : f.getChildFragmentManager().getFragments()) { { java.lang.reflect.Field fl = com.velviro.gadget.mypt.fragment.AbstractGridFragment.class.getDeclaredField("mRequestingUpdate"); fl.setAccessible(true); System.out.println("  req=" + fl.get(g)); java.lang.reflect.Field gr = com.velviro.gadget.mypt.fragment.AbstractGridFragment.class.getDeclaredField("mGroup"); gr.setAccessible(true); Object grp = gr.get(g); System.out.println("  group=" + grp + (grp == null ? "" : " w=" + ((app.model2.MediaObject) grp).getWidthValue())); } System.out.println("  G " + g + " cur=" + ((com.velviro.gadget.mypt.fragment.TabFragment) g).isCurrentPage() + " res=" + g.isResumed()); }
        }
        ((androidx.viewpager.widget.ViewPager) c.get().findViewById(com.velviro.gadget.mypt.R.id.content)).setCurrentItem(1);
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        dump(c.get().getWindow().getDecorView(), "");
    }
}
