package app.util2;

import android.content.Context;
import android.util.DisplayMetrics;

import album.model.PhotoItem;

/**
 * Picks the image size to load for the screen: a full-screen image gets the smallest size that
 * covers the longer screen edge, a grid cell the smallest that covers a third of the shorter edge.
 */
public class LayoutUtil {

    private static final int[] LONG_EDGES = {160, 320, 640, 1024, 1600};
    private static final PhotoItem.ImageSize[] SIZES = {
            PhotoItem.ImageSize.Thumbnail, PhotoItem.ImageSize.Small, PhotoItem.ImageSize.Medium,
            PhotoItem.ImageSize.Large, PhotoItem.ImageSize.Print};

    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    private static PhotoItem.ImageSize sizeFor(boolean fullScreen) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int longEdge = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortEdge = Math.min(metrics.widthPixels, metrics.heightPixels);
        int needed = fullScreen ? longEdge : shortEdge / 3;
        for (int i = 0; i < LONG_EDGES.length; i++) {
            if (LONG_EDGES[i] >= needed) {
                return SIZES[i];
            }
        }
        return PhotoItem.ImageSize.Print;
    }

    /** Size of a service item shown full screen or in a grid. */
    public static PhotoItem.ImageSize getAlbumViewSize(Object item, boolean fullScreen) {
        return sizeFor(fullScreen);
    }

    /** Image type (PhotoItem.ImageSize value) of a service item. */
    public static int getImageType(Object item, boolean fullScreen) {
        return sizeFor(fullScreen).getValue();
    }

    /** Image type (PhotoItem.ImageSize value) of a local item. */
    public static int getLocalImageType(Object item, boolean fullScreen) {
        return sizeFor(fullScreen).getValue();
    }
}
