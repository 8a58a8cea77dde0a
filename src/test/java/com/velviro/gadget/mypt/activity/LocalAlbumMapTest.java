package com.velviro.gadget.mypt.activity;

import android.app.Application;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import host.MediaStoreStandIn;

import static com.velviro.gadget.mypt.TestSupport.phoneMediaStore;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.seen;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.settle;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.show;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.started;
import static com.velviro.gadget.mypt.activity.LocalTopActivityTest.tapAlbumsTab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** One phone album in the map view. */
@RunWith(RobolectricTestRunner.class)
public class LocalAlbumMapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        phoneMediaStore();
    }

    @Test
    public void anAlbumOpensInTheMapViewWithItsPhotosAndTheOnePinned() throws Exception {
        MediaStoreStandIn.place(app, "Camera:2,Trip:1");
        // the first photo was shot at a known place, facing east
        ExifInterface exif = new ExifInterface(new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_0001.jpg").getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,39/1,3096/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "139/1,44/1,4344/100");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, "90/1");
        exif.saveAttributes();

        LocalTopActivity top = show(LocalTopActivity.class, null);
        tapAlbumsTab(top);
        ((ViewGroup) top.findViewById(R.id.list)).getChildAt(0).performClick();
        Intent camera = started(LocalAlbumActivity.class);
        LocalAlbumActivity album = show(LocalAlbumActivity.class, camera);
        album.findViewById(R.id.map).performClick();
        settle();

        // the map and its strip of the album's photos, newest first: the older one has the pin and compass
        assertNotNull(album.findViewById(R.id.map_content));
        ViewGroup strip = album.findViewById(R.id.content);
        assertEquals(List.of("[image]", "[image]"), seen(strip));
        assertEquals(View.GONE, strip.getChildAt(0).findViewById(R.id.pin).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.pin).getVisibility());
        assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.compass).getVisibility());
        // markers go to the photos with a position only
        assertArrayEquals(new int[] {1}, DataCache.getHasGpsInfoItemIndexList(DataCache.loadList(
            camera.getIntExtra("EXTRA_ITEM_GROUP_TYPE", 0), camera.getStringExtra("EXTRA_ITEM_GROUP_ID")), -100, 100));
        // this host has no Play services: the map type list stays hidden, as the code does then
        assertEquals(View.GONE, ((ViewGroup) album.findViewById(R.id.map_type_list)).getChildAt(0).getVisibility());

        // the view is kept: the album opens on the map next time
        assertEquals(2, DataCache.getLastViewInfo().getViewIndex());
        assertNotNull(show(LocalAlbumActivity.class, camera).findViewById(R.id.map_content));
    }
}
