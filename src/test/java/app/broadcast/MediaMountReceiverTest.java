/*
 * Checks with Robolectric that a media-mounted broadcast makes the app check the home slide show
 * album against a stubbed photo service, and fall back to AllItemList when that album is gone.
 * TestSupport.loggedIn returns the stub, and the finally block stops it even when an assertion
 * fails.
 */
package app.broadcast;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.velviro.gadget.mypt.TestSupport;
import com.velviro.gadget.mypt.datastore.DataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model2.AppSettings;
import photoservice.PhotoServiceStub;

import static com.velviro.gadget.mypt.activity.HomeActivityTest.settle;
import static org.junit.Assert.assertEquals;

/** The phone's storage mounted, with MediaMountReceiver registered by MyptApplication. */
@RunWith(RobolectricTestRunner.class)
public class MediaMountReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onMountTheHomeSlideShowAlbumIsCheckedAgainstTheService() throws Exception {
        PhotoServiceStub stub = TestSupport.loggedIn(0);
        try {
            // The slide show's album was deleted on the service meanwhile.
            AppSettings settings = DataCache.getAppSettings();
            settings.setHomeSlideShowAlbumId("A-deleted");
            DataCache.setAppSettings(settings);

            // The mount intent carries the external storage directory as its data URI.
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
            // settle is given the condition the check should reach; the assertion after it then
            // reports the actual id if that condition was never met.
            settle(() -> "AllItemList".equals(DataCache.getAppSettings().getHomeSlideShowAlbumId()));
            assertEquals("AllItemList", DataCache.getAppSettings().getHomeSlideShowAlbumId());
        } finally {
            stub.stop();
        }
    }
}
