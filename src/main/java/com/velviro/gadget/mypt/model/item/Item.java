package com.velviro.gadget.mypt.model.item;

import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.velviro.gadget.mypt.data.ItemRepository;

import api.request.PhotoItem;
import app.model2.MediaItem;

/**
 * One item (photo or movie) kept on the service, as the screens see it: the data cache's media
 * item, known by its key.
 */
public class Item {
    private final MediaItem mediaItem;

    public Item(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    /**
     * The data cache's item, the form RequestDispatcher works on.
     */
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public String getId() {
        return mediaItem.getKey();
    }

    /**
     * The caption, else the file name (the service item's display name).
     */
    public String getTitle() {
        return mediaItem.getDisplayName();
    }

    /**
     * Whether the title shown is the edited name rather than the file name (the caption flag).
     */
    public boolean isUseEditName() {
        return mediaItem.isCaptionFlag();
    }

    /**
     * The item's tags as the service keeps them, comma separated (the service item's
     * getExtension()), or null.
     */
    public String getTag() {
        return mediaItem.getExtension();
    }

    /**
     * The file name's extension without the dot ("nef" for "DSC_0001.NEF" gives "NEF"), or null.
     * The service item keeps its file name under getFileName().
     */
    public String getExtension() {
        String fileName = mediaItem.getFileName();
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1) : null;
    }

    /**
     * The URL of the smallest thumbnail, or null when the item has none. formatLabel(0, null)
     * gives it, and writes a missing URL as the text "null".
     */
    public String getThumbnailUrl() {
        String url = mediaItem.formatLabel(0, null);
        return url == null || "null".equals(url) ? null : url;
    }

    /**
     * Whether the item carries a location that is not hidden (the service item's hasLocation()).
     */
    public boolean hasLocation() {
        return mediaItem.hasLocation();
    }

    /**
     * Width and height in pixels as the service gives them (resolution_w / resolution_h, which
     * the service item keeps under getDuration() / getRotation()); -1 when unknown.
     */
    public int getWidth() {
        return mediaItem.getDuration();
    }

    public int getHeight() {
        return mediaItem.getRotation();
    }

    /**
     * A movie: the service's fileType "video" (the service item's isMovie()).
     */
    public boolean isMovie() {
        return mediaItem.isMovie();
    }

    /**
     * A motion snapshot: fileFormat "nms" (the service item's isNms()), a still with a short
     * movie.
     */
    public boolean isNms() {
        return mediaItem.isNms();
    }

    /**
     * Played as a video on the item screen: a movie or a motion snapshot.
     */
    public boolean isVideo() {
        return isMovie() || isNms();
    }

    public boolean isPlayable() {
        return isVideo();
    }

    public boolean isUnplayable() {
        return !isVideo();
    }

    /**
     * A motion snapshot plays its short preview movie; a movie plays in full.
     */
    public boolean isPreviewable() {
        return isNms();
    }

    /**
     * A 360-degree (sphere) file, which the item screen cannot show as it is meant to be seen
     * (the service item's isHidden(): fileFormat contains "+sphere").
     */
    public boolean isUnsupported() {
        return mediaItem.isHidden();
    }

    public boolean isExcludedFromSlideShow() {
        return isUnsupported();
    }

    /**
     * The download sizes are image sizes, offered for still images.
     */
    public boolean isDownloadable() {
        return !isVideo();
    }

    /**
     * The item's playback URL, once ImageLoader.requestItem has fetched it, else null.
     */
    public String getMetadata() {
        return ItemRepository.getVideoUrl(getId());
    }

    public Uri getVideoUri() {
        String url = getMetadata();
        return url == null ? null : Uri.parse(url);
    }

    // ------------------------------------------------------------------ file and camera info
    // (the old item info screen and map). The service item keeps most of them under other getter
    // names (see api.request.PhotoItem); text values are null and numbers -1 when absent.

    public String getFileName() {
        return mediaItem.getFileName();
    }

    /**
     * The shot date in milliseconds (itemDate shotDate), 0 when the service gave none.
     */
    public long getShootingDate() {
        return Math.max(0L, mediaItem.getModifiedTime());
    }

    /**
     * The upload date in milliseconds (itemDate createDate), 0 when the service gave none.
     */
    public long getUploadedDate() {
        return Math.max(0L, mediaItem.getSize());
    }

    public long getFileSize() {
        return mediaItem.getFileLength();
    }

    /**
     * A motion snapshot's file is its still and its movie together, so its size and pixel size
     * are not shown as a file's.
     */
    public boolean isFileInfoHidden() {
        return isNms();
    }

    public String getMaker() {
        return mediaItem.getDate();
    }

    public String getCameraModel() {
        return mediaItem.getParentId();
    }

    public String getLens() {
        return mediaItem.getLocation();
    }

    /** Exif values as the service writes them, e.g. "500/10" mm, "28/10", "1/250" s, "-0.3". */
    public String getFocalLength() {
        return mediaItem.getCaption();
    }

    public String getFNumber() {
        return mediaItem.getOwnerName();
    }

    public String getShutterSpeed() {
        return mediaItem.getName();
    }

    public String getExposureBias() {
        return mediaItem.getMimeType();
    }

    /** The Exif flash bits, -1 when absent. */
    public int getFlash() {
        return mediaItem.getWidth();
    }

    public int getIso() {
        return photo() != null ? photo().getIso() : -1;
    }

    /** The camera's white balance mode key (whiteBalanceMode). */
    public String getWhiteBalanceKey() {
        return mediaItem.getDescription();
    }

    /** The Exif white balance: 0 auto, 1 manual. */
    public int getWhiteBalanceType() {
        return mediaItem.getType();
    }

    /** The Exif light source of a manual white balance. */
    public int getWhiteBalanceIndex() {
        return mediaItem.getHeight();
    }

    public String getPictureControl() {
        return photo() != null ? photo().getPcFullName() : null;
    }

    public String getPictureControlBase() {
        return photo() != null ? photo().getPcBaseName() : null;
    }

    /** "1" for a custom picture control. */
    public String getQuickSettingDisabledFlag() {
        return photo() != null ? photo().getPcIsCustom() : null;
    }

    /** "1" for a monochrome picture control. */
    public String getQuickSettingUnsupportedFlag() {
        return photo() != null ? photo().getPcIsMonochrome() : null;
    }

    public String getQuickSettingMode() {
        return photo() != null ? photo().getPcAdjustedType() : null;
    }

    public String getQuickSettingLevel() {
        return photo() != null ? photo().getPcQuickSetting() : null;
    }

    /** The place name of the item's location. */
    public String getPoi() {
        return photo() != null ? photo().getPlaceName() : null;
    }

    /**
     * The location in degrees, NaN when the item has none or hides it (see hasLocation()).
     */
    public float getLatitude() {
        return hasLocation() && photo() != null ? photo().getLatitude() : Float.NaN;
    }

    public float getLongitude() {
        return hasLocation() && photo() != null ? photo().getLongitude() : Float.NaN;
    }

    /**
     * The location as a map point, or null when there is none.
     */
    public GeoPoint getGeoPoint() {
        float latitude = getLatitude();
        float longitude = getLongitude();
        if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
            return null;
        }
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }

    private PhotoItem photo() {
        return mediaItem instanceof PhotoItem ? (PhotoItem) mediaItem : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Item && mediaItem.equals(((Item) o).mediaItem);
    }

    @Override
    public int hashCode() {
        return mediaItem.hashCode();
    }
}
