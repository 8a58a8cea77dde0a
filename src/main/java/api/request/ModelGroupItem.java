/*
 * Models a group of photos named by groupName, read from XML and sorted by shot date newest first.
 * Every count marks the group loadable, it is visible only for four sort fields, and its label
 * replaces the title "unknown" with a localized string.
 */
package api.request;

import com.velviro.gadget.mypt.R;
import app.model2.MediaObject;

import org.xmlpull.v1.XmlPullParser;

public class ModelGroupItem extends BaseListItem {

    protected ModelGroupItem(String key) {
        super(65555, key);

        sortField = "ShotDate";
        sortOrder = "desc";
        loadable = false;
    }

    public static ModelGroupItem parseModelGroup(XmlPullParser xpp) {
        String groupName = xpp.getAttributeValue(null, "groupName");
        // The key is "ModelGroup_" plus the hash of groupName, so groupName must be present or
        // hashCode throws NullPointerException. The parsed itemCount goes to setWidth, which marks
        // the item loadable.
        ModelGroupItem item = new ModelGroupItem("ModelGroup_" + String.valueOf(
                groupName.hashCode()));
        item.title = groupName;
        item.setWidth(Integer.parseInt(xpp.getAttributeValue(null, "itemCount")));
        return item;
    }

    @Override
    public boolean isVisible() {
        return "ShotDate".equals(sortField) ||
                "UploadDate".equals(sortField) ||
                "FileFormat".equals(sortField) ||
                "Rating".equals(sortField);
    }

    @Override
    public void setWidth(int value) {
        super.setWidth(value);
        markLoadable();
    }

    @Override
    public String getMimeTypeValue() {
        // Only the exact lowercase title "unknown" is replaced; every other title is shown as it
        // is.
        return ("unknown".equals(title) ?
                MediaObject.appContext.getString(R.string.unknown_model) : title);
    }

}
