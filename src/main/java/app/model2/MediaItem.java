package app.model2;

import com.google.android.gms.maps.model.LatLng;

/**
 * Base for media entries whose identity is the pair of flags and key.
 */
public abstract class MediaItem {
    protected int flags;
    protected String key;

    protected MediaItem(int flags, String key) {
        this.flags = flags;
        this.key = key;
    }


    /**
     * Tests bit 17 (131072 = 0x20000). A flags value may have both this and the service bit set.
     */
    public static boolean isDeviceFlag(int typeBits) {
        return (typeBits & 131072) == 131072;
    }

    /**
     * Tests bit 16 (65536 = 0x10000).
     */
    public static boolean isServiceFlag(int typeBits) {
        return (65536 & typeBits) == 65536;
    }

    public abstract String formatLabel(int i, Integer count);

    public abstract void clear();

    public abstract int getCount();

    public abstract String getDescription();

    public abstract String getDisplayName();

    public abstract long getModifiedTime();

    public abstract String getOwner();

    public abstract String getFileName();

    public abstract String getPath();

    public abstract boolean hasLocation();

    public abstract void setTitle(String title);

    public abstract int getHeight();

    public abstract int getWidth();

    public abstract boolean isNms();

    public boolean hasDeviceFlag() {
        return isDeviceFlag(this.flags);
    }

    public abstract boolean isMovie();

    public boolean hasServiceFlag() {
        return isServiceFlag(this.flags);
    }

    public abstract boolean isReadOnly();

    public abstract int getRotation();

    public abstract boolean isDeleted();

    public abstract boolean isHidden();

    public abstract int getOrientation();

    public abstract String getAlbumId();

    public abstract void setType(int i);

    public int getFlags() {
        return this.flags;
    }

    public abstract int getType();

    public abstract String getThumbnailUrl();

    public abstract String getSourceId();

    public abstract String getEtag();

    public abstract String getParentId();

    public String getKey() {
        return this.key;
    }

    /**
     * Key of this item's image at the given size and orientation in the bitmap cache; the same
     * item, size and orientation always give the same key.
     */
    public String getThumbKey(int size, int orientation) {
        return this.flags + "/" + this.key + "/" + size + "/" + orientation;
    }

    public abstract void setKey(String key);

    public abstract int getDuration();

    public abstract String getLocation();

    public abstract long getSize();

    public abstract String getCaption();

    public abstract String getMd5();

    public abstract String getMimeType();

    public abstract String getName();

    public abstract long getFileLength();

    public abstract String getDate();

    public abstract String getExtension();

    public abstract boolean isCaptionFlag();

    public abstract String getOwnerName();

    /**
     * Where the item was shot, or null when it carries no position.
     */
    public abstract LatLng getLatLng();

    /**
     * Direction of the shot in degrees, or NaN when unknown.
     */
    public abstract float getDirection();

    /**
     * Whether the item's comment has been read (getOwner holds it then).
     */
    public abstract boolean isCommentRead();

    /**
     * Any two MediaItem subclasses with equal flags and keys compare equal. key must be non-null,
     * or equals and hashCode throw NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof  MediaItem)) {
            return false;
        }
        MediaItem item =  ( MediaItem) object;
        if (this.flags != item.flags || !this.key.equals(item.key)) {
            return false;
        }
        return true;
    }

    /**
     * Example: flags 65536 gives (65536 + 527) * 31 = 2047953, plus key.hashCode(); this must stay
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        return ((this.flags + 527) * 31) + this.key.hashCode();
    }
}
