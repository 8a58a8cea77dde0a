package holder;

import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import album.model.PhotoItem;

import app.model2.MediaItem;

/**
 * Holds one cell of a sectioned photo grid and the item it shows, either a local item or an
 * uploaded one. Loaded thumbnails find their cell by comparing that item.
 */
public class GridCellViewHolder {

    public final ImageView image;
    public final ImageView check;
    public final ImageView pin;
    public final ImageView nms;
    public final ImageView movie;
    public final ImageView snapBridge;
    public final ImageView cloud;
    public final ImageView comment;

    public MediaItem mediaItem;
    public PhotoItem photoItem;
    /**
     * Set once a thumbnail request for the current item was made (or failed), so the adapter does
     * not ask again until the cell shows another item.
     */
    public boolean loading;

    public GridCellViewHolder(ImageView image, ImageView check, ImageView pin, ImageView nms,
            ImageView movie, ImageView snapBridge, ImageView cloud, ImageView comment) {
        this.image = image;
        this.check = check;
        this.pin = pin;
        this.nms = nms;
        this.movie = movie;
        this.snapBridge = snapBridge;
        this.cloud = cloud;
        this.comment = comment;
    }

    /**
     * Shows the local item's kind icons; null leaves every icon hidden.
     */
    public void setMediaItem(MediaItem item) {
        mediaItem = item;
        photoItem = null;
        hideIcons();
        if (item == null) {
            return;
        }
        if (item.isNms()) {
            show(nms);
        } else if (item.isMovie()) {
            show(movie);
        }
        if (item.hasLocation()) {
            show(pin);
        }
    }

    /**
     * Shows the uploaded item's kind icon (nms before movie before snapbridge), its location pin
     * and its comment mark; null leaves every icon hidden.
     */
    public void setPhotoItem(PhotoItem item) {
        photoItem = item;
        mediaItem = null;
        hideIcons();
        if (item == null) {
            return;
        }
        if (item.isNms()) {
            show(nms);
        } else if (item.isStreamed()) {
            show(movie);
        } else if (item.isThumbType()) {
            show(snapBridge);
        }
        if (item.hasLocation()) {
            show(pin);
        }
        if (!TextUtils.isEmpty(item.getComment())) {
            show(comment);
        }
    }

    /**
     * fill crops the thumbnail to the square cell; otherwise it is shown whole inside the cell.
     */
    public void setImage(BitmapDrawable drawable, boolean fill) {
        if (image == null) {
            return;
        }
        image.setScaleType(fill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(drawable);
        image.invalidate();
    }

    /**
     * Empties the cell while its item is still being fetched.
     */
    public void clear() {
        mediaItem = null;
        photoItem = null;
        hideIcons();
    }

    public void setChecked(boolean checked) {
        if (check != null) {
            check.setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

    private void hideIcons() {
        hide(pin);
        hide(nms);
        hide(movie);
        hide(snapBridge);
        hide(cloud);
        hide(comment);
    }

    private static void show(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
