/*
 * Fixed entry with key NewAlbum, titled with the localized create-new-album string; it allows
 * sharing for any account.
 */
package api.request;

import com.velviro.gadget.mypt.R;

public class NewAlbumList extends BaseListItem {
    protected NewAlbumList() {
        super(65546, "NewAlbum");
        title = appContext.getString(R.string.create_new_album);
    }

    @Override
    public boolean canShare(final int account) {
        return true;
    }
}
