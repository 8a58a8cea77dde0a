/*
 * AlbumList for group albums whose setCount always ends with markLoaded, after the base class has
 * handled the count and loading state.
 */
package album.model;

import com.velviro.gadget.mypt.dto.nis.GroupAlbum;

public class GroupAlbumList extends AlbumList
{
    public GroupAlbumList(ViewType itemType, GroupAlbum groupAlbum) {
        super(itemType, groupAlbum);
    }

    @Override
    public void setCount(int count) {
        super.setCount(count);
        this.markLoaded();
    }
}
