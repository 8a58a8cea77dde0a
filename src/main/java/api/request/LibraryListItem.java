/*
 * Entry for the library root. It is created not loadable, is always selectable and has a localized
 * my-photos label, and refresh sets lastPosition back to -1 after the base refresh.
 */
package api.request;

import com.velviro.gadget.mypt.R;
import app.model2.MediaObject;

public class LibraryListItem extends BaseListItem {

    protected LibraryListItem() {
        super(65536, "LibraryList");
        loadable = false;
    }

    @Override
    public void refresh() {
        super.refresh();

        lastPosition = -1L;
    }

    @Override
    public boolean canSelect(int total) {
        return true;
    }

    @Override
    public String getMimeType() {
        return MediaObject.appContext.getString(R.string.my_photos);
    }

}
