package app.model3;

import android.content.ContentUris;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import app.model2.MediaItem;

import com.google.android.gms.maps.model.LatLng;

import com.velviro.gadget.mypt.MyptApplication;

/**
 * One photo or movie on the device, known by its content uri (the key). The local loaders fill
 * it from a media store cursor with the read* methods; items picked from files carry the path.
 */
public class LocalMediaItem extends MediaItem {
    /** Flags of a device item (the device bit, 131072). */
    public static final int FLAGS = 131072;
    /** The EXIF lens model tag, which this ExifInterface names no constant for. */
    private static final String TAG_LENS_MODEL = "LensModel";

    private Uri uri;
    private String path;
    private String name;
    private String title;
    private String mimeType;
    private int width;
    private int height;
    private long fileSize = -1L;
    /** Milliseconds since 1970, or 0 when unknown. */
    private long createDate;
    private int orientation;
    private int type;

    /** Camera data from the file's EXIF block, read on first use. */
    private boolean exifRead;
    private String make;
    private String cameraModel;
    private String lens;
    private String fNumber;
    private String shutterSpeed;
    private String focalLength;
    private String exposureBias;
    private int flash = -1;
    private int whiteBalanceMode = -1;
    private int lightSource = -1;
    private LatLng latLng;
    private float direction = Float.NaN;

    public LocalMediaItem(String key) {
        super(FLAGS, key);
        this.uri = key != null ? Uri.parse(key) : null;
    }

    /**
     * Null for a null uri.
     */
    public static LocalMediaItem fromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        LocalMediaItem item = new LocalMediaItem(uri.toString());
        item.uri = uri;
        if ("file".equals(uri.getScheme())) {
            item.setFile(new File(uri.getPath()));
        }
        return item;
    }

    /**
     * Null for a null file. Name, size and date come from the file itself.
     */
    public static LocalMediaItem fromFile(File file) {
        if (file == null) {
            return null;
        }
        Uri uri = Uri.fromFile(file);
        LocalMediaItem item = new LocalMediaItem(uri.toString());
        item.uri = uri;
        item.setFile(file);
        return item;
    }

    private void setFile(File file) {
        this.path = file.getAbsolutePath();
        this.name = file.getName();
        if (file.exists()) {
            this.fileSize = file.length();
            this.createDate = file.lastModified();
        }
    }

    // ------------------------------------------------------------------ cursor readers

    private static int column(Cursor cursor, String name) {
        return cursor.getColumnIndex(name);
    }

    public void readName(Cursor cursor) {
        int i = column(cursor, MediaStore.MediaColumns.DISPLAY_NAME);
        if (i >= 0) {
            this.name = cursor.getString(i);
        }
        i = column(cursor, MediaStore.MediaColumns.TITLE);
        if (i >= 0) {
            this.title = cursor.getString(i);
        }
    }

    public void readMimeType(Cursor cursor) {
        int i = column(cursor, MediaStore.MediaColumns.MIME_TYPE);
        if (i >= 0) {
            this.mimeType = cursor.getString(i);
        }
    }

    public void readDimensions(Cursor cursor) {
        int i = column(cursor, MediaStore.MediaColumns.WIDTH);
        if (i >= 0) {
            this.width = cursor.getInt(i);
        }
        i = column(cursor, MediaStore.MediaColumns.HEIGHT);
        if (i >= 0) {
            this.height = cursor.getInt(i);
        }
        i = column(cursor, MediaStore.Images.ImageColumns.ORIENTATION);
        if (i >= 0) {
            this.orientation = cursor.getInt(i);
        }
    }

    /**
     * The file path where the media store still gives one; the uri is kept in any case.
     */
    public void readPath(Cursor cursor, Uri baseUri) {
        this.uri = baseUri;
        int i = column(cursor, MediaStore.MediaColumns.DATA);
        if (i >= 0) {
            this.path = cursor.getString(i);
        }
    }

    /**
     * Size in bytes and the date taken (else the date added, which the media store keeps in
     * seconds).
     */
    public void readSize(Cursor cursor) {
        int i = column(cursor, MediaStore.MediaColumns.SIZE);
        if (i >= 0) {
            this.fileSize = cursor.getLong(i);
        }
        i = column(cursor, MediaStore.Images.ImageColumns.DATE_TAKEN);
        if (i >= 0 && cursor.getLong(i) > 0) {
            this.createDate = cursor.getLong(i);
        } else {
            i = column(cursor, MediaStore.MediaColumns.DATE_ADDED);
            if (i >= 0) {
                this.createDate = cursor.getLong(i) * 1000L;
            }
        }
    }

    // ------------------------------------------------------------------ local accessors

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * The media store id at the end of a content uri, or -1 for any other uri.
     */
    public long getMediaId() {
        if (uri == null || !"content".equals(uri.getScheme())) {
            return -1L;
        }
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    // ------------------------------------------------------------------ camera data (EXIF)

    private void readExif() {
        if (exifRead) {
            return;
        }
        exifRead = true;
        ExifInterface exif = null;
        try {
            if (path != null && new File(path).canRead()) {
                exif = new ExifInterface(path);
            } else if (uri != null && MyptApplication.getContext() != null) {
                try (InputStream in = MyptApplication.getContext().getContentResolver().openInputStream(uri)) {
                    if (in != null) {
                        exif = new ExifInterface(in);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            exif = null;
        }
        if (exif == null) {
            return;
        }
        make = exif.getAttribute(ExifInterface.TAG_MAKE);
        cameraModel = exif.getAttribute(ExifInterface.TAG_MODEL);
        lens = exif.getAttribute(TAG_LENS_MODEL);
        fNumber = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
        shutterSpeed = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
        focalLength = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
        double bias = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, Double.NaN);
        exposureBias = Double.isNaN(bias) ? null
                : new java.math.BigDecimal(bias).setScale(1, java.math.RoundingMode.HALF_UP).toPlainString();
        flash = exif.getAttributeInt(ExifInterface.TAG_FLASH, -1);
        whiteBalanceMode = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1);
        lightSource = exif.getAttributeInt(ExifInterface.TAG_LIGHT_SOURCE, -1);
        float[] position = new float[2];
        if (exif.getLatLong(position)) {
            latLng = new LatLng(position[0], position[1]);
        }
        direction = (float) exif.getAttributeDouble(ExifInterface.TAG_GPS_IMG_DIRECTION, Double.NaN);
    }

    public String getMaker() {
        readExif();
        return make;
    }

    public String getCameraModel() {
        readExif();
        return cameraModel;
    }

    public String getLens() {
        readExif();
        return lens;
    }

    public String getFNumber() {
        readExif();
        return fNumber;
    }

    public String getShutterSpeed() {
        readExif();
        return shutterSpeed;
    }

    public String getFocalLength() {
        readExif();
        return focalLength;
    }

    public String getExposureBias() {
        readExif();
        return exposureBias;
    }

    /**
     * The EXIF flash value, or -1 when unknown.
     */
    public int getFlash() {
        readExif();
        return flash;
    }

    /**
     * The EXIF white balance: 0 auto, 1 manual, -1 unknown.
     */
    public int getWhiteBalanceMode() {
        readExif();
        return whiteBalanceMode;
    }

    /**
     * The white balance setting as text. Standard EXIF carries only the mode and the light source,
     * so a device file has none.
     */
    public String getWhiteBalanceKey() {
        return null;
    }

    /**
     * The EXIF light source (1 to 255), or -1 when unknown.
     */
    public int getLightSource() {
        readExif();
        return lightSource;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String getPath() {
        return path;
    }

    public long getCreateDate() {
        return createDate;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * The key of this item's thumbnail in the bitmap cache.
     */
    public String getCacheKey() {
        return "local:" + key;
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    // ------------------------------------------------------------------ MediaItem

    @Override
    public String formatLabel(int i, Integer count) {
        return count != null ? getDisplayName() + " (" + count + ")" : getDisplayName();
    }

    @Override
    public void clear() {
        // Compare clears each item it shows; a device item keeps its data, which other screens share.
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public String getDescription() {
        return title;
    }

    @Override
    public String getDisplayName() {
        return !TextUtils.isEmpty(name) ? name : title;
    }

    @Override
    public long getModifiedTime() {
        return createDate;
    }

    @Override
    public String getOwner() {
        return null;
    }

    @Override
    public String getFileName() {
        return null;
    }

    /**
     * Whether the file carries a GPS position (the pin of the grid, flow and map).
     */
    @Override
    public boolean hasLocation() {
        return getLatLng() != null;
    }

    @Override
    public LatLng getLatLng() {
        readExif();
        return latLng;
    }

    @Override
    public float getDirection() {
        readExif();
        return direction;
    }

    /**
     * A file on the phone has no comment on the service to read.
     */
    @Override
    public boolean isCommentRead() {
        return true;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public boolean isNms() {
        return false;
    }

    @Override
    public boolean isMovie() {
        return isVideo();
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public int getRotation() {
        return orientation;
    }

    /**
     * True once the file behind a known path is gone.
     */
    @Override
    public boolean isDeleted() {
        return path != null && !new File(path).exists();
    }

    @Override
    public boolean isHidden() {
        return name != null && name.startsWith(".");
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public String getAlbumId() {
        return path != null ? new File(path).getParent() : null;
    }

    @Override
    public void setType(int i) {
        this.type = i;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * The caption slot of the lists: a device file has none.
     */
    @Override
    public String getThumbnailUrl() {
        return null;
    }

    @Override
    public String getSourceId() {
        return uri != null ? uri.getLastPathSegment() : null;
    }

    @Override
    public String getEtag() {
        return fileSize + "-" + createDate;
    }

    @Override
    public String getParentId() {
        return getAlbumId();
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public String getLocation() {
        return null;
    }

    @Override
    public long getSize() {
        return fileSize;
    }

    @Override
    public String getCaption() {
        return title;
    }

    @Override
    public String getMd5() {
        return null;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The file size, as the local screens read it (their upload size check).
     */
    @Override
    public long getFileLength() {
        return fileSize;
    }

    @Override
    public String getDate() {
        return createDate > 0 ? DateFormat.getDateInstance().format(new Date(createDate)) : null;
    }

    /**
     * A device file has no caption flag of its own.
     */
    @Override
    public boolean isCaptionFlag() {
        return false;
    }

    @Override
    public String getOwnerName() {
        return null;
    }

    @Override
    public String getExtension() {
        String n = name != null ? name : path;
        if (n == null) {
            return null;
        }
        int dot = n.lastIndexOf('.');
        return dot >= 0 ? n.substring(dot + 1) : null;
    }
}
