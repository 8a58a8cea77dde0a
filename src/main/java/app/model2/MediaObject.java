/*
 * Abstract base for media entries. The static create factory picks a subclass family from the flag
 * bits, and subclasses supply the data accessors, while this class holds flags, key, equality and
 * the default capability answers. A shared application Context is set through initialize and kept
 * in a static field for all instances.
 */
package app.model2;

import android.content.Context;

import api.request.BaseListItem;
import app.util2.CacheStore;
import remote.AlbumItemGroup;

import java.io.File;

/**
 * Base for service and device media objects; flags carry the service and device bits and, together
 * with key, define equality.
 */
public abstract class MediaObject {
    /**
     * Static, so it is shared by every instance and stays null until initialize is called.
     */
    protected static Context appContext;
    protected int flags;
    protected String key;

    public abstract void setRotation(Integer rotation);

    public abstract  int getHeightValue();
    public abstract int getWidthValue();
    public abstract Integer getOrientation();

    public abstract void setDuration(Integer duration);
    public abstract void setCount(Integer count);
     public abstract void setTitle(String title);

    public abstract String getDescriptionValue();
    public abstract void setSize(long size);
    public abstract String getUrlValue();
    public abstract String getUrl();
    public abstract String getThumbnail();
    public abstract String getMimeTypeValue();
    public abstract void setLocationValue(String value);
    public abstract void markLoadable();
    public abstract boolean isUploaded();
    public abstract boolean isDownloaded();
    public abstract void setTags(String... tags);
    public abstract String getCaption();
    public abstract String getLocation();
    public abstract void setStarred(boolean starred);
    public abstract Integer getRotation() ;
    public abstract void setTimestamp(long timestamp);
    public abstract String getName();

    public abstract Integer getTimestamp() ;

    public abstract Integer getAlbumId();

    public abstract String getSourceId();


    public abstract void refresh();
    public abstract boolean isStarredValue();
    public abstract void setHeight(int height);

    public abstract void setWidth(int width);


    public abstract boolean isVisible();


    public abstract String getThumbnailUrlValue();
    public abstract String getOwner();

    public abstract boolean isPlayableValue();

    public abstract void setDeleted(boolean deleted);
    public abstract boolean isPlayable();

    public abstract void setMimeTypeValue(String mimeType);

    public abstract void setExtension(String extension);

    public abstract void setDescriptionValue(String description) ;

    public abstract void  setCaptionValue(String description) ;

    public abstract void setOrientation(int orientation);

    public abstract void setCreator(String creator);

    public abstract String[] getTags();


    public abstract void setPlayable(boolean playable);


    public abstract boolean isStarred();


    public abstract void setShared(boolean shared);

    public abstract void setOwner(String owner);

    public abstract String getMimeType();


    public abstract void setPrivate(boolean priv);


    public abstract boolean isDeleted();

    public abstract void setPath(String path);


    public abstract long getModifiedTime();

    public abstract boolean isShared();

    public abstract void setUrlValue(String url);


    public abstract String getDescription();



    public abstract long getSize();


    public abstract void setThumbnailUrlValue(String url);



    public int getFlags() {
        return this.flags;
    }

    public int getPlaceholderResource() {
        return 0;
    }

    public abstract Integer getDuration();

    public abstract boolean isPrivate();


    public abstract void clear() ;





    protected MediaObject(int flags, String key) {
        this.flags = flags;
        this.key = key;
    }

    /**
     * Must run before any code relies on appContext; calling it again replaces the stored Context.
     */
    public static void initialize(Context context) {
        appContext = context;
    }

    /**
     * Tests bit 17 (mask 131072); a flags value of 196608 has both this bit and the service bit
     * (65536) set, so both checks return true for it.
     */
    public static boolean isDeviceFlag(int typeBits) {
        return (typeBits & 131072) == 131072;
    }

    public static boolean isServiceFlag(int typeBits) {
        return (65536 & typeBits) == 65536;
    }

    /**
     * The service bit is checked first, so flags with both bits set produce a BaseListItem. Flags
     * with neither bit give null.
     */
    public static MediaObject create(int flags, String mediaId) {
        if (isServiceFlag(flags)) {
            return BaseListItem.createForType(flags, mediaId);
        }
        if (isDeviceFlag(flags)) {
            return AlbumItemGroup.createForType(flags, mediaId);
        }
        return null;
    }

    public boolean hasDeviceFlag() {
        return isDeviceFlag(this.flags);
    }

    public boolean hasServiceFlag() {
        return isServiceFlag(this.flags);
    }


    /**
     * Every capability check answers false here, so an object permits no copy, delete, download,
     * edit, move, rename, select or share until a subclass overrides the matching method.
     */
    public boolean canCopy() {
        return false;
    }

    public boolean canDelete() {
        return false;
    }

    public boolean canDownload() {
        return false;
    }

    public boolean canEdit() {
        return false;
    }

    public boolean canMove() {
        return false;
    }

    public boolean canRename() {
        return false;
    }

    public boolean canSelect(int i) {
        return false;
    }

    public boolean canShare(int i) {
        return false;
    }


    public abstract boolean isCached();

    public String getKey() {
        return this.key;
    }

    /**
     * key is part of equals and hashCode, so changing it on an object held in a HashSet or used as
     * a HashMap key leaves it filed under its old hash.
     */
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof MediaObject)) {
            return false;
        }
        MediaObject item = (MediaObject) object;
        // key must be non-null, since it is dereferenced here and in hashCode; two objects with
        // the same flags and key are equal even if their subclasses differ.
        if (this.flags != item.flags || !this.key.equals(item.key)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For flags 65536 this is (65536 + 527) * 31 = 2047953 plus the key's hash; int arithmetic
        // wraps on overflow, and equal objects still get equal hashes because the same two fields
        // are used.
        return ((this.flags + 527) * 31) + this.key.hashCode();
    }

    /**
     * Deletes one cached album file per tag, passing only the index 0..length-1 to
     * CacheStore.getAlbumFile; the tag strings themselves are not used. A null tags array deletes
     * nothing, a null file is skipped, and a failed delete is not reported.
     */
    protected void deleteFiles() {
        String[] tags = getTags();
        if (tags != null) {
            for (int i = 0; i < tags.length; i++) {
                File file = CacheStore.getAlbumFile(this, i, false);
                if (file != null) {
                    file.delete();
                }
            }
        }

    }

}
