package com.velviro.gadget.mypt.model.item;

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
     * The service item keeps its file name under getCreator().
     */
    public String getExtension() {
        String fileName = mediaItem.getCreator();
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
     * Whether the item carries a location that is not hidden (the service item's isPublic()).
     */
    public boolean hasLocation() {
        return mediaItem.isPublic();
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
