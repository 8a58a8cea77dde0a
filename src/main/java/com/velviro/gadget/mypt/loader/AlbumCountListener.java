package com.velviro.gadget.mypt.loader;

/**
 * Progress and end of ImageLoader.loadAlbums() (the phone's albums): batches of albums read so
 * far, then a batch of zero with the number of albums, then the result.
 */
public interface AlbumCountListener extends ContentListener {
    void onAlbumCountLoaded(ImageLoader loader, int result);

    void onAlbumsChanged(ImageLoader loader, int total, int start, int count);
}
