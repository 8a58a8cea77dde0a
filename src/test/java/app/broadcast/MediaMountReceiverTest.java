package app.broadcast;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.velviro.gadget.mypt.datastore.DataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model2.AppSettings;
import photoservice.PhotoServiceStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The phone's storage mounted, with MediaMountReceiver registered by MyptApplication. */
@RunWith(RobolectricTestRunner.class)
public class MediaMountReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper with the real clock until done holds, for at most 20 s. */
    private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void onMountTheHomeSlideShowAlbumIsCheckedAgainstTheService() throws Exception {
        PhotoServiceStub stub = new PhotoServiceStub(0, "user@example.com", "password");
        System.setProperty("mypt.server.url", stub.url());
        try {
            int[] code = {Integer.MIN_VALUE};
            api.nis.RequestDispatcher.getInstance().reLogin("user@example.com", "password", (d, c) -> code[0] = c);
            until(() -> code[0] != Integer.MIN_VALUE);
            // The slide show's album was deleted on the service meanwhile.
            AppSettings settings = DataCache.getUploadInfo();
            settings.setHomeSlideShowAlbumId("A-deleted");
            DataCache.setUploadInfo(settings);

            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
            until(() -> "AllItemList".equals(DataCache.getUploadInfo().getHomeSlideShowAlbumId()));
            assertEquals("AllItemList", DataCache.getUploadInfo().getHomeSlideShowAlbumId());
        } finally {
            stub.stop();
        }
    }
}
