/*
 * Entry for the list of model groups, sorted by shot date newest first and created not loadable.
 * Unlike ModelGroupItem it is always visible, each count marks it loadable again, and it carries a
 * localized camera label.
 */
package api.request;

import com.velviro.gadget.mypt.R;
import app.model2.MediaObject;

public class ModelGroupListItem extends BaseListItem {

    protected ModelGroupListItem() {
        super(65560, "ModelGroupList");

        sortField = "ShotDate";
        sortOrder = "desc";
        loadable = false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void setWidth(int value) {
        super.setWidth(value);
        markLoadable();
    }

    @Override
    public String getMimeType() {
        return MediaObject.appContext.getString(R.string.camera);
    }

}
