/*
 * Entry for the list of all albums that allows sharing.
 */
package api.request;

public class AllAlbumListItem extends BaseListItem {

    protected AllAlbumListItem() {
        super(65538, "AllAlbumList");
    }

    @Override
    public boolean canShare(int containerType) {
        return true;
    }

    /**
     * A negative pageIndex counts as 0, so with pageIndex 990 selecting 10 passes and selecting 11
     * fails.
     */
    @Override
    public boolean canSelect(int total) {
        // At most 1000 albums, as for a folder
        return (Math.max(pageIndex, 0) + total) <= 1000;
    }

}
