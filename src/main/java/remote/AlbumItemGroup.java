package remote;

import android.provider.MediaStore;

import java.io.File;

import api.request.BaseListItem;

import com.velviro.gadget.mypt.R;

/**
 * Lists of the photos kept on the device: the list of local albums (131072), all local items
 * (131073) and one local album (131074), which is a folder keyed by its absolute path.
 */
public class AlbumItemGroup extends BaseListItem {

    protected AlbumItemGroup(int type, String key) {
        super(type, key);
        // local lists are read from the media store, newest first: the media store's sort column
        sortField = MediaStore.MediaColumns.DATE_TAKEN;
        sortOrder = "desc";
    }

    /**
     * Unknown types return null.
     */
    public static AlbumItemGroup createForType(int type, String key) {
        switch (type) {
            case 131072:
                return new AlbumItemGroup(131072, "LocalLibraryList");
            case 131073:
                return new AlbumItemGroup(131073, "LocalAllItemList");
            case 131074:
                return new AlbumItemGroup(131074, key);
            default:
                return null;
        }
    }

    /** The local album of a folder, named after the folder. */
    public static AlbumItemGroup fromFile(File folder) {
        AlbumItemGroup album = new AlbumItemGroup(131074, folder.getAbsolutePath());
        album.setTitle(folder.getName());
        return album;
    }

    /** Absolute path of the folder of a local album. */
    public String getFolderPath() {
        return getKey();
    }

    /** A local album shows the images of its first files (its tags). */
    @Override
    public boolean canDownload() {
        return getFlags() == 131074;
    }

    /** Shown while a list has no image. */
    @Override
    public int getPlaceholderResource() {
        return R.color.no_image_background;
    }

    /** Lists have no orientation of their own. */
    @Override
    public Integer getOrientation() {
        return null;
    }
}
