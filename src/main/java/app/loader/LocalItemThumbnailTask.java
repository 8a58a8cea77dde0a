/*
 * Decodes a thumbnail bitmap of a local image or video at one of several preset sizes, as a
 * retried background task. process decides image or video from the item. decodeThumbnail then
 * picks a source by size type and Android version: a MediaStore thumbnail, the resolver's
 * loadThumbnail, or a scaled decode of the content stream or file path. rotateBitmap applies the
 * item's rotation to decoded bitmaps. A null result is raised as OutOfMemoryError so that process
 * retries, while a missing file ends the attempts, and the caller collects the bitmap once with
 * takeThumbnail.
 */
package app.loader;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Size;

import java.io.FileNotFoundException;
import java.io.InputStream;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model3.LocalMediaItem;
import app.model2.MediaItem;

public class LocalItemThumbnailTask<U> extends ProgressTask<U> {
    private MediaItem media;
    private int type;
    /**
     * Written by decodeThumbnail and cleared by takeThumbnail.
     */
    private Bitmap thumbnail;
    // Requested thumbnail size (width, height) per type; the last entry has no size
    private static final int[][] SIZES = new int[][]{
            new int[]{160, 120},
            new int[]{320, 240},
            new int[]{640, 480},
            new int[]{1024, 768},
            new int[]{1600, 1200},
            new int[]{-1, -1}
    };

    public LocalItemThumbnailTask(Handler handler, int what, U arg, Context context, MediaItem media, int type) {
        super(handler, what, arg, context);
        this.media = media;
        this.type = type;
    }

    private void readBounds() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(((LocalMediaItem) media).getPath(), options);
    }

    /**
     * Types 0–2 and 3–4 share the same video handling. For images, types 0–2 can use the
     * MediaStore thumbnail before Q and fall back from stream to file path on Q and later, while
     * types 3–4 always decode the full image scaled to the preset size. Any other type leaves
     * thumbnail unset.
     */
    private void decodeThumbnail(boolean isImage) throws Exception {
        LocalMediaItem item = (LocalMediaItem) media;
        Bitmap bitmap = null;
        switch (type) {
            case 0:
            case 1:
            case 2:
                if (!isImage) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Q on the resolver produces a thumbnail of the preset size. Before Q
                        // a MINI_KIND thumbnail is made from the file path and rotated, so the
                        // preset size is not applied.
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.getMediaId());
                        bitmap = context.getContentResolver().loadThumbnail(uri, new Size(SIZES[type][0], SIZES[type][1]), null);
                    } else {
                        ThumbnailUtils thumbnailUtils = new ThumbnailUtils();
                        Bitmap b = ThumbnailUtils.createVideoThumbnail(item.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                        bitmap = rotateBitmap(b, item.getRotation());
                    }
                } else {
                    // With a media id of -1 the file path is decoded directly instead of going
                    // through a MediaStore row.
                    if (item.getMediaId() != -1L) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.getMediaId());
                            // On Q and later, a stream that cannot be opened falls back to
                            // decoding the file path at the same size.
                            try {
                                bitmap = decodeStreamScaled(uri, SIZES[type][0], SIZES[type][1]);
                            } catch (FileNotFoundException fe) {
                                fe.printStackTrace();
                                bitmap = decodeFileScaled(item.getPath(), SIZES[type][0], SIZES[type][1]);
                            }
                        } else {
                            // Before Q the stored MINI_KIND thumbnail is used whatever the type;
                            // on out-of-memory it yields null.
                            bitmap = queryThumbnailById(item.getMediaId(), MediaStore.Images.Thumbnails.MINI_KIND);
                        }
                    } else {
                        bitmap = decodeFileScaled(item.getPath(), SIZES[type][0], SIZES[type][1]);
                    }
                }

                thumbnail = bitmap;
                break;
            case 3:
            case 4:
                if (!isImage) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.getMediaId());
                            bitmap = context.getContentResolver().loadThumbnail(uri, new Size(SIZES[type][0], SIZES[type][1]), null);
                    } else {
                        ThumbnailUtils thumbnailUtils = new ThumbnailUtils();
                        Bitmap b = ThumbnailUtils.createVideoThumbnail(item.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                        bitmap = rotateBitmap(b, item.getRotation());
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.getMediaId());
                            bitmap = decodeStreamScaled(uri, SIZES[type][0], SIZES[type][1]);
                    } else {
                        bitmap = decodeFileScaled(item.getPath(), SIZES[type][0], SIZES[type][1]);
                    }
                }

                thumbnail = bitmap;
                break;
        }

        // A null bitmap from any source is turned into OutOfMemoryError, which process treats as a
        // retryable failure rather than reporting an error.
        if (thumbnail == null) {
            throw new OutOfMemoryError();
        }
    }

    /**
     * Decodes in two passes. The first pass only reads the dimensions, and non-positive ones raise
     * an Exception. The second pass decodes with subsampling in RGB_565, which uses two bytes per
     * pixel instead of four.
     */
    private Bitmap decodeFileScaled(String path, int reqWidth, int reqHeight) throws Exception {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new Exception("width=" + options.outWidth + ",height=" + options.outHeight);
        }
        options.inJustDecodeBounds = false;

        // Subsamples only when the image exceeds the request, using the larger of the rounded
        // width and height ratios; for example, 4000x3000 requested at 640x480 gives round(6.25) =
        // 6 both ways. A 1000x500 image requested at 1600x1200 is decoded at full size.
        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            final int inSampleSizeHeight = Math.round((float) options.outWidth / (float) reqWidth);
            final int inSampleSizeWidth = Math.round((float) options.outHeight / (float) reqHeight);
            options.inSampleSize = Math.max(inSampleSizeHeight, inSampleSizeWidth);
        }
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap b = BitmapFactory.decodeFile(path, options);
        return rotateBitmap(b, media.getRotation());
    }

    @SuppressWarnings("deprecation")
    private Bitmap queryThumbnailById(long id, int kind) {
        try {
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, kind, null);
            return rotateBitmap(bitmap, media.getRotation());
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private Bitmap decodeStreamScaled(Uri file, int reqWidth, int reqHeight) throws Exception {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The stream is opened twice because the bounds pass consumes it, and try-with-resources
        // closes each one. The size checks and sampling math match decodeFileScaled.
        try (InputStream in = context.getContentResolver().openInputStream(file)) {
            BitmapFactory.decodeStream(in, null, options);
        }

        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new Exception("width=" + options.outWidth + ",height=" + options.outHeight);
        }
        options.inJustDecodeBounds = false;

        if (options.outWidth > reqWidth || options.outHeight > reqHeight) {
            final int inSampleSizeHeight = Math.round((float) options.outWidth / (float) reqWidth);
            final int inSampleSizeWidth = Math.round((float) options.outHeight / (float) reqHeight);
            options.inSampleSize = Math.max(inSampleSizeHeight, inSampleSizeWidth);
        }
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap b;
        try (InputStream in = context.getContentResolver().openInputStream(file)) {
            b = BitmapFactory.decodeStream(in, null, options);
        }
        return rotateBitmap(b, media.getRotation());
    }

    /**
     * Includes the type, so the same item at different sizes runs as separate tasks.
     */
    public static String taskKey(MediaItem media, int type) {
        return LocalItemThumbnailTask.class.getSimpleName() + "_" + media.getKey() + "_" + type;
    }

    /**
     * Returns the source itself when it is null or the rotation is 0; otherwise returns a new
     * filtered bitmap rotated by the given degrees.
     */
    private Bitmap rotateBitmap(Bitmap source, int degrees) {
        if (source != null && degrees != 0) {
            Matrix m = new Matrix();
            m.postRotate((float) degrees);
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
            return source;
        } else {
            return source;
        }
    }

    /**
     * Hands the bitmap over and clears the field, so a second call returns null.
     */
    public Bitmap takeThumbnail() {
        Bitmap b = thumbnail;
        thumbnail = null;
        return b;
    }

    public int getType() {
        return type;
    }

    public MediaItem getMedia() {
        return media;
    }

    @Override
    public boolean matches(String key) {
        return taskKey(media, type).equals(key);
    }

    @Override
    protected void process() {
        // Makes up to three attempts with a 2-second pause between them. A FileNotFoundException
        // sets -7 and stops at once. An OutOfMemoryError retries without reporting and sets -3
        // only on the third attempt, leaving 0 after earlier ones. Any other Exception sets -1 and
        // retries.
        for (int i = 0; i < 3 && !isCancelled(); i++) {
            resultCode = 0;
            try {
                boolean isImage = !((LocalMediaItem) media).isVideo();
                if (isImage) readBounds();

                decodeThumbnail(isImage);
                break;
            } catch (FileNotFoundException e) {
                // file not found: no retry
                resultCode = -7;
                onError(e);
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                if (i == 2) {
                    // out of memory on the last attempt
                    resultCode = -3;
                }
            } catch (Exception e) {
                resultCode = -1;
                onError(e);
                e.printStackTrace();
            }

            if (resultCode == -7) break;
            if (isCancelled()) break;
            NetworkTask.sleepMillis(2000L);
        }

        // Posted once after the loop in every case, including cancellation.
        postResult();
    }
}
