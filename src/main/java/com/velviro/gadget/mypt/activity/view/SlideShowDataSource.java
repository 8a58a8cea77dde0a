package com.velviro.gadget.mypt.activity.view;

import android.database.DataSetObservable;
import android.graphics.drawable.BitmapDrawable;

/**
 * What HomeSlideShowView shows: the images with their file names and taken dates, and the load
 * status (negative values are load errors). Observers hear when images arrive.
 */
public abstract class SlideShowDataSource extends DataSetObservable {

    public abstract int getStatus();

    public abstract int getImageCount();

    public abstract boolean hasImage(int position);

    /** The image at position, or null while it is not loaded. */
    public abstract BitmapDrawable getImage(int position);

    public abstract String getFileName(int position);

    /** The taken date in milliseconds, 0 when there is none. */
    public abstract long getDate(int position);
}
