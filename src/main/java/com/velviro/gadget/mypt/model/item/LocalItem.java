package com.velviro.gadget.mypt.model.item;

import android.net.Uri;

/**
 * One photo or movie on the phone, known by its media store id and its content uri.
 */
public class LocalItem {
    private final String id;
    private final Uri uri;

    public LocalItem(String id, Uri uri) {
        this.id = id;
        this.uri = uri;
    }

    public String getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalItem && (id == null ? ((LocalItem) o).id == null : id.equals(((LocalItem) o).id));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
