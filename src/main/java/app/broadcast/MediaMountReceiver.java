/*
 * Listens for external media being mounted, unmounted or finished scanning and, one second after
 * each such broadcast, re-initialises CacheStore and, if it reports storage other than -1, asks
 * RequestDispatcher for the home slideshow album id. register creates the shared instance that
 * unregister later removes.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.util2.CacheStore;
import api.nis.RequestDispatcher;
import com.velviro.gadget.mypt.datastore.DataCache;

public class MediaMountReceiver
        extends BroadcastReceiver 
{
    private static MediaMountReceiver instance;
    private Context context;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the receiver, so
     * updateRunnable runs on that thread.
     */
    private final Handler handler = new Handler();
    Runnable updateRunnable = new Runnable()
    {
        @Override
        public void run()
        {

            CacheStore.init(MediaMountReceiver.this.context);
            // -1 from getStorageAvailable skips the request; any other value lets it go ahead.
            if (CacheStore.getStorageAvailable() != -1L)

            {
                RequestDispatcher.getInstance().getHomeSlideShowAlbumId(DataCache.getAppSettings().getHomeSlideShowAlbumId(), null);
            }
        }
    };


    public static void register(Context context)
    {
        instance = new MediaMountReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media broadcasts carry file: data, so without this scheme the filter would not match
        // them.
        filter.addDataScheme(ContentResolver.SCHEME_FILE);
        context.registerReceiver(instance, filter);

    }

    public static void unregister(Context context)
    {
        context.unregisterReceiver(instance);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        // Each broadcast posts its own run and pending runs are not removed, so three events
        // within one second lead to three runs.
        handler.postDelayed(updateRunnable, 1000L);
    }
}
