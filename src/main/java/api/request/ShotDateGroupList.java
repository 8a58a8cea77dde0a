/*
 * Fixed group entry sorted by ShotDate descending, always visible, and labeled with the localized
 * shooting-date string.
 */
package api.request;

import com.velviro.gadget.mypt.R;

public class ShotDateGroupList extends BaseListItem {
    protected ShotDateGroupList() {
        super(65558, "ShotDateGroupList");
        sortField = "ShotDate";
        sortOrder = "desc";
        loadable = false;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Any count, including 0, marks the entry loadable after the base class stores it.
     */
    @Override
    public void setWidth(final int value) {
        super.setWidth(value);
        markLoadable();
    }

    @Override
    public String getMimeType() {
        return appContext.getString(R.string.shooting_date);
    }
}
