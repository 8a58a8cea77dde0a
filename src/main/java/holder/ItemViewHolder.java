package holder;

import album.model.PhotoItem;

import app.model2.MediaItem;

import com.velviro.gadget.mypt.view.FlowImageLayout;

/**
 * Holds one row of a flow list: its layout and the item it shows, either a local item or an
 * uploaded one. Loaded images find their row by comparing that item.
 */
public class ItemViewHolder {

    public FlowImageLayout layout;
    public MediaItem mediaItem;
    public PhotoItem photoItem;
    /**
     * Set once an image request for the current item was made (or failed), so the adapter does not
     * ask again until the row shows another item.
     */
    public boolean loading;
}
