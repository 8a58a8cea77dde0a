/*
 * Builds a small thumbnail bitmap for one media entry, picked by index from the item's tags, each
 * tag being a content URI string. process() resolves the file path through MediaStore and picks a
 * branch by file extension. It then builds and rotates the bitmap and keeps it in a field until
 * takeThumbnail() hands it over. resultCode ends as -7 for a missing file, which stops retrying,
 * -1 for other exceptions and -3 for errors; an OutOfMemoryError sets -3 only on the third
 * attempt.
 */
package app.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import api.nis.NetworkTask;
import api.nis.ProgressTask;
import app.model2.MediaObject;

public class ThumbnailTask<U> extends ProgressTask<U> {

    /* variables */
    private Bitmap thumbnail;
    private String path;
    private int index;
    private MediaObject item;

    /* constructor */
    public ThumbnailTask(Handler handler, int msgId,
                         U uData, Context con,
                         MediaObject item, int idx) {
        super(handler, msgId, uData, con);
        this.item = item;
        this.index = idx;
        return;
    }

    /*************************** common tools ***************************/
    private void decodeBounds() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return;
    }

    private String resolvePath() throws FileNotFoundException {
        // The tag at index is parsed as a URI. An index outside the tags array throws
        // ArrayIndexOutOfBoundsException, which process() turns into resultCode -1.
        String tileId = item.getTags()[index];
        Uri baseUri = Uri.parse(tileId);

        Cursor cursor = null;
        try {
            cursor = MediaStore.Images.Media.query(
                    context.getContentResolver(),
                    baseUri,
                    new String[]{
                            MediaStore.Images.Media.DATA
                    });
            // A null cursor and a cursor with no row both become FileNotFoundException, so
            // process() sets -7 and does not retry.
            if (cursor == null) {
                throw new FileNotFoundException();
            }
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException();
            }
            String absolutePath = cursor
                    .getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

            // before API 29 the file itself must exist
            File file = new File(absolutePath);

            // From API 29 the DATA path is returned without an existence check.
            if (file.exists() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                return absolutePath;
            } else {
                throw new FileNotFoundException();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void createThumbnail(boolean videoMedia) {
        String tileId = item.getTags()[index];
        Uri baseUri = Uri.parse(tileId);
        // videoMedia is true for every path not ending in .mp4. This branch builds an image micro
        // thumbnail from the row id and rotates it by the row's orientation.
        if (videoMedia) {
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                    context.getContentResolver(),
                    ContentUris.parseId(baseUri),
                    MediaStore.Images.Thumbnails.MICRO_KIND,
                    null);
            int orientation = readOrientation(baseUri);
            thumbnail = rotate(bitmap, orientation);
        } else {

            // The remaining branch handles .mp4 paths. From API 29 the id is reapplied to the
            // video collection and a 96 by 96 thumbnail is loaded; an IOException is printed and
            // leaves thumbnail null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {

                    Uri bm = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(baseUri));
                    // Retrieve a thumbnail from the MediaStore API
                    thumbnail = context.getContentResolver().loadThumbnail(bm, new Size(96,96), null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                ThumbnailUtils thumTool = new ThumbnailUtils();
                // Below API 29 the thumbnail is made from the file path that resolvePath() set.
                Bitmap vThumb = thumTool.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);

                int orientation = readOrientation(baseUri);
                thumbnail = rotate(vThumb, orientation);

            }
        }
        // A null bitmap from any branch is reported as OutOfMemoryError, which process() retries
        // without calling onError.
        if (thumbnail == null) {
            throw new OutOfMemoryError();
        }
        return;
    }

    /**
     * Returns the row's orientation in degrees, or 0 when the cursor is null or empty. The cursor
     * is closed in every case.
     */
    private int readOrientation(Uri baseUri) {
        Cursor cursor = null;
        try {
            if (Build.VERSION.SDK_INT < 29){
                cursor = MediaStore.Images.Media.query(
                        context.getContentResolver(),
                        baseUri,
                        new String[]{
                                MediaStore.Video.Media.ORIENTATION
                        },
                        null,
                        null);
            } else {
                cursor = context.getApplicationContext().getContentResolver().query(
                    baseUri,
                    new String[]{
                        MediaStore.Video.Media.ORIENTATION
                    },
                    null,
                    null,
                    null,
                    null);
            }

            if (cursor != null && cursor.moveToFirst()) {
                int orientation = cursor
                        .getInt(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.ORIENTATION));
                return orientation;
            } else {
                return 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /*************************** common tools ***************************/
    /*************************** tools ***************************/
    static public String taskKey(MediaObject item, int idx) {
        return ThumbnailTask.class.getSimpleName() + "_"
                + item.getKey() + "_" + idx;
    }

    private boolean isVideo() {
        // The extension is the text after the last dot, lowercased, and is empty when there is no
        // dot. The method returns true for every extension except mp4: photo.JPG gives true and
        // clip.MP4 gives false.
        int dot = path.lastIndexOf(".");
        String extension = (dot != -1) ? path.substring(dot + 1)
                .toLowerCase() : "";
        if (!extension.equals("mp4")) {
            return true;
        } else {
            return false;
        }
    }

    private Bitmap rotate(Bitmap bitmap, int degree) {
        // Null passes through, so createThumbnail() turns it into its OutOfMemoryError. 0 degrees
        // returns the same bitmap without a copy.
        if (bitmap == null) {
            return bitmap;
        }

        if (degree == 0) {
            return bitmap;
        }

        Matrix m = new Matrix();
        m.postRotate(degree);
        // A 90 or 270 degree turn swaps the sides, so 96x72 becomes 72x96; filtering is on.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), m, true);
        return bitmap;
    }

    /*-----------------------------------------------------------------------------*/
    public Bitmap takeThumbnail() {
        // Hands the bitmap over once and clears the field, so a second call returns null.
        Bitmap thml = this.thumbnail;
        this.thumbnail = null;
        return thml;
    }

    public int getIndex() {
        return index;
    }

    public MediaObject getItem() {
        return item;
    }

    @Override
    public boolean matches(String key) {
        return taskKey(item, index).equals(key);
    }
    /*************************** tools ***************************/

    /*************************** task ***************************/
    @Override
    protected void process() {
        for (int i = 0; i < 3; i++) {
            if (isCancelled()) {
                break;
            }
            resultCode = 0;
            try {
                path = resolvePath();
                boolean videoMedia = isVideo();
                if (videoMedia) {
                    decodeBounds();
                }
                createThumbnail(videoMedia);
                break;
            } catch(FileNotFoundException e) {
                resultCode = -7;
                onError(e);
            } catch(OutOfMemoryError e) {
                // An OutOfMemoryError on the first two attempts leaves resultCode at 0, from the
                // reset above, and retries after the sleep. Only the third attempt sets -3, and
                // onError is not called.
                if (i == 2) {
                    resultCode = -3;
                }
            } catch (Exception e) {
                resultCode = -1;
                onError(e);
            } catch(Error e) {
                resultCode = -3;
                onError(e);
            }
            // a missing file is not retried
            if (resultCode == -7) {
                break;
            }
            if (!isCancelled()) {
                NetworkTask.sleepMillis(2000);
            }
        }
        postResult();
        return;
    }

}
