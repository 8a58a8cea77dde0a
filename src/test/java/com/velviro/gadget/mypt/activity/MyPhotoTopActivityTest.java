package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.velviro.gadget.mypt.TestSupport.open;
import static com.velviro.gadget.mypt.TestSupport.tap;
import static com.velviro.gadget.mypt.TestSupport.texts;
import static com.velviro.gadget.mypt.TestSupport.views;
import static com.velviro.gadget.mypt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browsing the photos kept on the service (issue 8), logged in the way the app's login leaves it. */
@RunWith(RobolectricTestRunner.class)
public class MyPhotoTopActivityTest {

    private photoservice.PhotoServiceStub service;

    @Before
    public void logIn() throws Exception {
        // Seven photos: a folder "Trips" with the album "Beach", the albums "Family" and "Empty".
        service = TestSupport.loggedIn(7);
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
        waitFor(() -> texts(top).containsAll(List.of("Empty", "Family", "Trips")), 20);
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
        waitFor(() -> texts(top).containsAll(List.of("Empty", "Family", "Trips")), 20);

        Activity folder = tap(top, "Trips", a -> texts(a).contains("Beach"));
        List<String> shown = texts(folder);
        assertTrue(shown.toString(), shown.contains("Beach") && shown.contains("Trips") && !shown.contains("Family"));

        Activity empty = tap(top, "Empty", a -> texts(a).contains("There are no photos here."));
        assertTrue(texts(empty).toString(), texts(empty).contains("There are no photos here."));
        assertEquals(0, views(empty, R.id.image_block).size());
    }
}
