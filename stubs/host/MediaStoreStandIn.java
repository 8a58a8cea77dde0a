/*
 * Stand-in for the phone's media store (the "media" content provider), which Robolectric lacks: the
 * files table in an in-memory SQLite database. It answers queries on content://media/external/...
 * (file, images/media, video/media, with or without an id), takes inserts and opens the files.
 * install() registers it; place() writes small JPEG files with an EXIF block and inserts them, for
 * the start command's setting mediastore.images (e.g. "3", or "Camera:2,Trip:1": folder:count under
 * DCIM) and for the tests.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class MediaStoreStandIn extends ContentProvider {

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT,"
        + " _display_name TEXT, title TEXT, _size INTEGER, orientation INTEGER DEFAULT 0, width INTEGER,"
        + " height INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER, latitude REAL,"
        + " longitude REAL, media_type INTEGER, bucket_id TEXT, bucket_display_name TEXT, duration INTEGER";

    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
        return true;
    }

    /** Selection for the uri's table view (images, video) and id, ANDed with the caller's. */
    private static String where(Uri uri, String selection) {
        List<String> parts = new ArrayList<>();
        List<String> path = uri.getPathSegments();
        if (path.contains("images")) {
            parts.add("media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        } else if (path.contains("video")) {
            parts.add("media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            parts.add("_id=" + last);
        }
        if (selection != null && !selection.isEmpty()) {
            parts.add("(" + selection + ")");
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (row.getAsString(MediaStore.MediaColumns.DATA) == null) {
            // A new entry with only a name, as apps save from Android 10 on: the phone makes an empty
            // file for it under Pictures, which the app then writes through openOutputStream.
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            pictures.mkdirs();
            File made = new File(pictures, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            try {
                made.createNewFile();
            } catch (IOException e) {
                return null;
            }
            row.put(MediaStore.MediaColumns.DATA, made.getPath());
        }
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        String mime = row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        row.put("media_type", mime != null && mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        putIfAbsent(row, MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        putIfAbsent(row, MediaStore.MediaColumns.SIZE, file.length());
        putIfAbsent(row, MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        putIfAbsent(row, MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        // As the phone's media store does: the bucket is the parent folder.
        putIfAbsent(row, "bucket_id", String.valueOf(file.getParent().toLowerCase().hashCode()));
        putIfAbsent(row, "bucket_display_name", file.getParentFile().getName());
        long id = db.insert("files", null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id);
    }

    private static void putIfAbsent(ContentValues row, String key, Object value) {
        if (!row.containsKey(key)) {
            row.put(key, String.valueOf(value));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[] {"_data"}, null, null, null)) {
            // Only one item's uri opens a file.
            if (!uri.getLastPathSegment().matches("\\d+") || !cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * Places images for the setting: a count (folder Camera) or folder:count pairs, under DCIM.
     * Each is a small JPEG shot one hour after the one before, with camera EXIF fields.
     */
    public static List<Uri> place(Context context, String setting) throws IOException {
        List<Uri> placed = new ArrayList<>();
        int n = 0;
        for (String part : setting.split(",")) {
            String[] pair = part.trim().split(":");
            String folder = pair.length > 1 ? pair[0] : "Camera";
            int count = Integer.parseInt(pair[pair.length - 1].trim());
            for (int i = 0; i < count; i++, n++) {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder);
                placed.add(place(context, new File(dir, String.format("IMG_%04d.jpg", n + 1)),
                    1700000000000L + n * 3600_000L, n));
            }
        }
        return placed;
    }

    /** Writes one 64x48 JPEG to file, taken at the given time, and inserts it. */
    public static Uri place(Context context, File file, long takenMillis, int shade) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(shade * 0.17f, 0.6f, 0.9f));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Host");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Stand-in Camera");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.01");
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "35/1");
        exif.setAttribute(ExifInterface.TAG_FLASH, "0");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,
            new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new java.util.Date(takenMillis)));
        exif.saveAttributes();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.WIDTH, 64);
        values.put(MediaStore.MediaColumns.HEIGHT, 48);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, takenMillis);
        return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }
}
