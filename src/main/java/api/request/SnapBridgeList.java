/*
 * Fixed entry keyed SnapBridgeList that starts sorted by ShotDate descending and not loadable. It
 * is visible only while sortField is one of the four fields that DateSectionList.toSortParam maps.
 */
package api.request;

import com.velviro.gadget.mypt.R;

public class SnapBridgeList extends BaseListItem {
    protected SnapBridgeList() {
        super(65564, "SnapBridgeList");
        sortField = "ShotDate";
        sortOrder = "desc";
        loadable = false;
    }

    @Override
    public boolean isVisible() {
        return "ShotDate".equals(sortField)
                || "UploadDate".equals(sortField)
                || "FileFormat".equals(sortField)
                || "Rating".equals(sortField);
    }

    /**
     * Marks the entry loadable on every count, including 0, after the base class stores it.
     */
    @Override
    public void setWidth(int value) {
        super.setWidth(value);
        markLoadable();
    }

    @Override
    public String getMimeType() {
        return appContext.getString(R.string.snap_bridge);
    }
}
