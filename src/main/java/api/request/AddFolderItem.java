/*
 * Entry for creating a new folder; it reuses the new-album box icon as its placeholder and gets a
 * localized create-folder label through getMimeType.
 */
package api.request;

import com.velviro.gadget.mypt.R;
import app.model2.MediaObject;

public class AddFolderItem extends BaseListItem {

    protected AddFolderItem() {
        super(65543, "AddFolder");
    }

    @Override
    public int getPlaceholderResource() {
        return R.drawable.ic_new_album_box;
    }

    @Override
    public String getMimeType() {
        return MediaObject.appContext.getString(R.string.create_new_folder);
    }

}
