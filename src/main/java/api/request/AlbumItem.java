/*
 * Models a user album read from XML. parseAlbum builds one from an album element's attributes, and
 * readThumbs then collects its thumbnail URLs and passes them to setTags. A new count through
 * setWidth or a non-empty tag list deletes cached files and marks the item loadable again, and
 * refresh also clears the tags. Share, edit, copy, move and download are always allowed, while
 * delete and rename depend on viewMode. The item is visible only for four sort fields.
 */
package api.request;

import com.velviro.gadget.mypt.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlbumItem extends BaseListItem {

    protected AlbumItem(String title) {
        this(title, null);
    }

    public AlbumItem(String key, String title) {
        super(65548, key);
        this.title = title;
        loadable = false;
    }

    /**
     * Returns null unless albumType is "0" and id is "libraryAlbum" or "albumInfo". The two ids
     * carry the same data under different attribute names: id, name and itemCount for
     * "libraryAlbum", against albumId, albumName and itemsCount for "albumInfo".
     */
    public static AlbumItem parseAlbum(String id, XmlPullParser xpp) {
        AlbumItem album = null;
        if ("0".equals(xpp.getAttributeValue(null, "albumType"))) {
            String key = "libraryAlbum".equals(id)
                    ? "id" : "albumId";
            String name = "libraryAlbum".equals(id)
                    ? "name" : "albumName";
            String value = "libraryAlbum".equals(id)
                    ? "itemCount" : "itemsCount";
            if ("libraryAlbum".equals(id) || "albumInfo".equals(id)) {
                album = new AlbumItem(null);
                album.setKey(xpp.getAttributeValue(null, key));
                album.setTitle(xpp.getAttributeValue(null, name));
                // Integer.parseInt throws NumberFormatException when the count attribute is
                // missing or not a number. This call also runs the setWidth override below, so a
                // zero count marks the album loadable and any other count refreshes it.
                album.setWidth(Integer.parseInt(xpp.getAttributeValue(null, value)));
                // The album's sortBy and sortOrder attributes are kept in the description and URL
                // values.
                album.setDescriptionValue(xpp.getAttributeValue(null, "sortBy"));
                album.setUrlValue(xpp.getAttributeValue(null, "sortOrder"));
            }
        }
        return album;
    }

    @Override
    public boolean isVisible() {
        return "ShotDate".equals(sortField) ||
                "UploadDate".equals(sortField) ||
                "FileFormat".equals(sortField) ||
                "Rating".equals(sortField);
    }

    /**
     * Walks forward from the parser's current event and adds the albumThumbMiddle1url attribute of
     * each albumThumb start tag, which is null when absent. Tags are set only when the closing
     * albumThumbs tag is reached, leaving the parser on that tag. If the document ends first,
     * nothing is set.
     */
    public void readThumbs(XmlPullParser xpp) throws IOException, XmlPullParserException {
        List<String> thumbUrls = new ArrayList<String>();
        int event = xpp.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    if ("albumThumb".equals(xpp.getName())) {
                        thumbUrls.add(xpp.getAttributeValue(null,
                                "albumThumbMiddle1url"));
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if ("albumThumbs".equals(xpp.getName())) {
                        setTags(thumbUrls.toArray(new String[thumbUrls.size()]));
                        return;
                    }
                    break;
            }
            event = xpp.next();
        }
    }

    @Override
    public void refresh() {
        super.refresh();

        deleteFiles();
        setTags();
    }

    @Override
    public void setWidth(int value) {
        super.setWidth(value);

        // A zero count drops cached files and marks the item loadable; any other count goes
        // through refresh, which also clears the tags.
        if (value == 0) {
            deleteFiles();
            markLoadable();
        } else {
            refresh();
        }
    }

    @Override
    public boolean canShare(int containerType) {
        return true;
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    /**
     * Delete, like rename below, is allowed only when viewMode is above zero.
     */
    @Override
    public boolean canDelete() {
        return viewMode > 0;
    }

    @Override
    public boolean canCopy() {
        return true;
    }

    @Override
    public boolean canMove() {
        return true;
    }

    @Override
    public boolean canRename() {
        return viewMode > 0;
    }

    @Override
    public void setTags(String... value) {
        super.setTags(value);

        // The empty call made from refresh skips this branch, so only a non-empty URL list deletes
        // cached files and marks the item loadable.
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

}
