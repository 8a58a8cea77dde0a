/*
 * Models the all-items entry, sorted by upload date newest first and created not loadable. Its
 * thumbnail comes from the first cached photo of the AllItemList group when that photo has a thumb
 * URL, and otherwise from the stored thumbUrls. Refresh clears files and tags, a non-empty tag
 * list marks it loadable, and it is visible only for four sort fields.
 */
package api.request;

import com.velviro.gadget.mypt.R;
import album.model.AlbumList;
import album.model.PhotoItem;
import app.model2.MediaObject;
import com.velviro.gadget.mypt.datastore.DataCache;

public class AllItemListItem extends BaseListItem {

    protected AllItemListItem() {
        super(65539, "AllItemList");

        sortField = "UploadDate";
        sortOrder = "desc";
        loadable = false;
    }

    @Override
    public String[] getTags() {
        PhotoItem item = DataCache.getCacheStore().getItemInGroup(
                AlbumList.ItemKind.AllItemList.getValue(), 0);
        if ((item != null) && (item.getThumbUrl() != null))
            return new String[]{item.getThumbUrl().getUrl320240()};
        if (thumbUrls != null)
            return thumbUrls;
        return null;
    }

    @Override
    public boolean isVisible() {
        return "ShotDate".equals(sortField) ||
                "UploadDate".equals(sortField) ||
                "FileFormat".equals(sortField) ||
                "Rating".equals(sortField);
    }

    @Override
    public void refresh() {
        super.refresh();

        deleteFiles();
        setTags();
    }

    @Override
    public void setWidth(int value) {
        // Unlike AlbumItem, every count, zero included, marks the item loadable without
        // refreshing.
        super.setWidth(value);
        markLoadable();
    }

    @Override
    public boolean canShare(int containerType) {
        return true;
    }

    @Override
    public void setTags(String... value) {
        super.setTags(value);

        if (value.length != 0) {
            deleteFiles();
            markLoadable();
        }
    }

    @Override
    public boolean canDownload() {
        return true;
    }

    @Override
    public int getPlaceholderResource() {
        return R.color.no_image_background;
    }

    @Override
    public String getMimeType() {
        return MediaObject.appContext.getString(R.string.all_photos);
    }

}
