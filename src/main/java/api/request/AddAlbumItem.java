/*
 * Entry for creating a new album, sorted by shot date newest first, showing the new-album box icon
 * and a localized create-album label through getMimeType.
 */
package api.request;

import com.velviro.gadget.mypt.R;
import app.model2.MediaObject;

public class AddAlbumItem extends BaseListItem {

    protected AddAlbumItem() {
        super(65544, "AddAlbum");

        sortField = "ShotDate";
        sortOrder = "desc";
    }

    @Override
    public int getPlaceholderResource() {
        return R.drawable.ic_new_album_box;
    }

    @Override
    public String getMimeType() {
        return MediaObject.appContext.getString(R.string.create_new_album);
    }

}
