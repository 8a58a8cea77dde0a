/*
 * Models a user folder read from XML. parseFolder builds one from a folder element and stores the
 * album count of a folderInfo element in pageIndex, which canSelect then uses to cap further
 * selection. readFolderThumbs collects thumbnail URLs and passes them to setTags. A non-empty tag
 * list, a zero count or refresh deletes cached files, and unlike AlbumItem, refresh keeps the
 * tags.
 */
package api.request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FolderItem extends BaseListItem {

    protected FolderItem(String folderType) {
        super(65547, folderType);
    }

    /**
     * Returns null unless folderType is "0" and id is "libraryFolder" or "folderInfo".
     * "libraryFolder" reads id and name, while "folderInfo" reads folderId and folderName plus
     * albumCount.
     */
    public static FolderItem parseFolder(String id, XmlPullParser xpp) {
        FolderItem folder = null;
        if ("0".equals(xpp.getAttributeValue(null, "folderType"))) {
            String key = "libraryFolder".equals(id)
                    ? "id" : "folderId";
            String title = "libraryFolder".equals(id)
                    ? "name" : "folderName";
            if ("libraryFolder".equals(id)) {
                folder = new FolderItem(null);
                folder.key = xpp.getAttributeValue(null, key);
                folder.title = xpp.getAttributeValue(null, title);
            } else if ("folderInfo".equals(id)) {
                folder = new FolderItem(null);
                folder.key = xpp.getAttributeValue(null, key);
                folder.title = xpp.getAttributeValue(null, title);
                // Integer.parseInt throws NumberFormatException when albumCount is missing or not
                // numeric.
                folder.pageIndex = Integer.parseInt(
                        xpp.getAttributeValue(null, "albumCount"));
            }
        }
        return folder;
    }

    /**
     * Walks the XML the same way as AlbumItem.readThumbs: each folderThumb start tag adds its
     * folderThumbMiddle1url, and tags are set only at the closing folderThumbs tag. If the
     * document ends first, nothing is set.
     */
    public void readFolderThumbs(XmlPullParser xpp) throws IOException, XmlPullParserException {
        List<String> thumbUrls = new ArrayList<String>();
        int event = xpp.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    if ("folderThumb".equals(xpp.getName())) {
                        thumbUrls.add(xpp.getAttributeValue(null,
                                "folderThumbMiddle1url"));
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if ("folderThumbs".equals(xpp.getName())) {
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
    }

    @Override
    public void setWidth(int value) {
        super.setWidth(value);

        // A zero count deletes files and marks the item loadable; any other count refreshes, which
        // deletes files without touching tags.
        if (value == 0) {
            deleteFiles();
            markLoadable();
        } else {
            refresh();
        }
    }

    /**
     * With 998 in pageIndex, selecting 2 gives 1000 and passes, while selecting 3 gives 1001 and
     * fails; a negative pageIndex counts as 0.
     */
    @Override
    public boolean canSelect(int total) {
        // Maximum Number of albums (folders) in (root) folder for Album (folder) is 1000
        return (Math.max(pageIndex, 0) + total) <= 1000;
    }

    @Override
    public boolean canEdit() {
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

}
