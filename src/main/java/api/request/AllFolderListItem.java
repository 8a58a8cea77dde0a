/*
 * Entry for the list of all folders; it differs from the base only in always allowing sharing.
 */
package api.request;

public class AllFolderListItem extends BaseListItem {

    protected AllFolderListItem() {
        super(65537, "AllFolderList");
    }

    @Override
    public boolean canShare(int containerType) {
        return true;
    }

}
