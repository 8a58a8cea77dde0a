/*
 * Fixed entry keyed SharedAlbumList that starts not loadable; getMimeType and getMimeTypeValue
 * both return the localized shared-albums label.
 */
package api.request;

import com.velviro.gadget.mypt.R;

public class SharedAlbumList extends BaseListItem {
    public SharedAlbumList() {
        super(65561, "SharedAlbumList");
        loadable = false;
    }

    @Override
    public String getMimeType() {
        return appContext.getString(R.string.shared_albums);
    }
}
