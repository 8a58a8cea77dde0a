/*
 * Builds an album entry from an albumInfo XML start tag, then fills its thumbnail URLs from the
 * albumThumbs block that follows. The item count drives its state. A zero count deletes files and
 * marks the entry loadable, while a non-zero count resets paging and stores an empty thumbnail
 * list. A later non-empty thumbnail list marks it loadable again. It is visible only for the four
 * sort fields that DateSectionList.toSortParam maps.
 */
package api.request;

import com.velviro.gadget.mypt.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlbumInfoList extends BaseListItem {

    protected AlbumInfoList(String key) {
        super(65562, key);
        loadable = false;
    }

    /**
     * Returns null for any tag other than albumInfo. itemsCount must be a decimal integer, else
     * Integer.parseInt throws NumberFormatException. Passing it to setWidth here runs the override
     * below. For example, itemsCount 12 sets viewMode to 12, so canDelete() is true and refresh()
     * runs. sortBy and sortOrder land in sortField and sortOrder. setOrientation(1) sets itemCount
     * to 1, which makes isShared() true.
     */
    public static AlbumInfoList fromAlbumInfo(String name, XmlPullParser parser) {
        AlbumInfoList result = null;
        if ("albumInfo".equals(name)) {
            result = new AlbumInfoList(null);
            result.setKey(parser.getAttributeValue(null, "albumId"));
            result.setTitle(parser.getAttributeValue(null, "albumName"));
            result.setWidth(Integer.parseInt(parser.getAttributeValue(null, "itemsCount")));
            result.setDescriptionValue(parser.getAttributeValue(null, "sortBy"));
            result.setUrlValue(parser.getAttributeValue(null, "sortOrder"));
            result.setOrientation(1);
        }
        return result;
    }

    @Override
    public void setSortOption(Integer option) {
        super.setSortOption(option);
    }

    /**
     * Walks from the parser's current event and takes albumThumbMiddle1url from each albumThumb
     * start tag until the albumThumbs end tag. A missing attribute adds a null entry. If the
     * document ends first, setTags is never called and the collected URLs are dropped.
     */
    public void readAlbumThumbs(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<String> thumbnails = new ArrayList<>();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("albumThumb".equals(parser.getName())) {
                        thumbnails.add(parser.getAttributeValue(null, "albumThumbMiddle1url"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("albumThumbs".equals(parser.getName())) {
                        setTags(thumbnails.toArray(new String[thumbnails.size()]));
                        return;
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
    }

    @Override
    public boolean isVisible() {
        return "ShotDate".equals(sortField)
                || "UploadDate".equals(sortField)
                || "FileFormat".equals(sortField)
                || "Rating".equals(sortField);
    }

    @Override
    public void refresh() {
        super.refresh();
        deleteFiles();
        // A call with no arguments stores a zero-length array, so the setTags override below does
        // not mark the entry loadable.
        setTags();
    }

    @Override
    public void setWidth(final int value) {
        super.setWidth(value);
        if (value == 0) {
            deleteFiles();
            markLoadable();
        } else {
            refresh();
        }
    }

    @Override
    public boolean canDelete() {
        return viewMode > 0;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean canMove() {
        return true;
    }

    @Override
    public int getPlaceholderResource() {
        return R.color.no_image_background;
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
}
