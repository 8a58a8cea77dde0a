/*
 * Holds one album rack built from an AlbumRack DTO: its id as key, its unescaped name, its album
 * count and its valid flag. Albums are kept as AlbumList objects by position in an
 * insertion-ordered map capped at MAX_COUNT. That map is filled in bulk from the cache by
 * loadAlbums, page by page through putAlbums and updateAlbums, or one album at a time by getAlbum.
 * unload empties the map and invalidates the rack in the cache.
 */
package album.model;

import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.AlbumRack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.util2.HtmlEntities;

public class AlbumRackList extends ListItem
{
    /**
     * Serves both as the size cap of albums and as the limit that canAdd checks against.
     */
    private static final int MAX_COUNT = 1000;

    protected Map<Integer, AlbumList> albums = new LinkedHashMap<Integer, AlbumList>() {
        @Override
        public boolean removeEldestEntry(Map.Entry e) {
            return size() > (MAX_COUNT);
        }
    };

    public AlbumRackList(AlbumRack rack)
    {
        super();
        key = rack.getAlbumRackId();
        name = HtmlEntities.unescapeNamedEntities(rack.getAlbumRackName());
        count = rack.getAlbumCount();
        thumbUrls = rack.getThumbUrlList();
        loaded = rack.getValidFlg() == 1;
    }

    /**
     * When the cache holds at least count child albums, fills positions from 0 with them and sets
     * loaded. With fewer, the map is left as it is and loaded becomes false. A count of zero
     * returns without touching either.
     */
    public void loadAlbums() {
        if (count == 0)
            return;
        List<AlbumList> albumList = DataCache.getCacheStore().getChildAlbums(key, 0);
        if (albumList.size() >= count) {
            int i = 0;
            for (AlbumList album: albumList) {
                albums.put(i++, album);
            }
            loaded = true;
        } else {
            loaded = false;
        }

    }

    /**
     * Replaces only positions already held; new positions in the page are ignored, unlike
     * putAlbums.
     */
    public void updateAlbums(int offset, List<Album> items)
    {
        if (items == null)
            return;

        for (int i = 0; i < items.size(); i++) {
            int index = (offset + i);
            if (albums.containsKey(index))
                albums.put(offset + i, new AlbumList(AlbumList.ViewType.Album, items.get(i)));
        }
    }

    public void putAlbums(int offset, List<Album> items)
    {
        if (items == null)
            return;

        for (int i = 0; i < items.size(); i++) {
            albums.put(offset + i, new AlbumList(AlbumList.ViewType.Album, items.get(i)));
        }
    }

    @Override
    public void unload()
    {
        super.unload();
        albums.clear();

        DataCache.getCacheStore().invalidateAlbumRack(key);
    }

    /**
     * Copy in map insertion order, which matches position order only if positions were first put
     * in ascending order.
     */
    public List<AlbumList> getAlbums() {
        return new ArrayList<AlbumList>(albums.values());
    }

    @Override
    public boolean isLoaded()
    {
        boolean aempty = DataCache.getCacheStore().isAlbumEmpty(key);
        return aempty && loaded;
    }

    /**
     * Example: with 995 albums, adding 5 gives 1000 and passes, while adding 6 fails.
     */
    public boolean canAdd(int count)
    {
        int total = this.count + count;
        if (total > MAX_COUNT) {
            return false;
        }

        return true;
    }

    /**
     * Returns null while nothing is held, even if the cache has albums, so loadAlbums or putAlbums
     * must run first. A missing position below count is fetched from the cache by sort index and
     * kept.
     */
    public AlbumList getAlbum(int position)
    {
        if (albums.size() == 0) {
            return null;
        }

        if (!albums.containsKey(position)) {
            if (count <= position) {
                return null;
            }
            albums.put(position, DataCache.getCacheStore().getAlbumBySortIndex(key, position));
        }
        return albums.get(position);
    }
}
