/*
 * Keeps the root library list as a bounded cache that maps positions to items, filled from the
 * cache store. The constructor preloads the first batch, getItemAt fetches misses by sort index,
 * and putLibraries and updateLibraries write items built from Library records.
 */
package album.model;

import app.model.SortOrder;
import app.model2.BrowseState;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.Library;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LibraryList extends ListItem {

	/**
	 * Insertion-ordered map that drops its oldest entry once it holds more than 300, so at most
	 * 300 positions stay cached.
	 */
	protected Map<Integer, ListItem> itemCache = new LinkedHashMap<Integer, ListItem>() {
		public boolean removeEldestEntry(Map.Entry eldest) {
			return size() > 300;
		}
	};

	public LibraryList() {
		this.type = AlbumList.ViewType.LibraryList;
		this.sortOrder = DataCache.getLastViewInfo().getSortOrder();

		// count starts at 0 from ListItem, so the root count is read here.
		if (this.count == 0) {
			// DBからZoneListの数を取得する。
			this.count = DataCache.getCacheStore().countRootLibrary();
		}

		if (this.count != 0) {
			// DBからZoneListを初期ロードする。
			List<ListItem> allZones = DataCache.getCacheStore().getLibraries(0);

			// The preload is kept only when it covers count or fills exactly 300 rows. Example:
			// count 500 with 300 rows caches positions 0 to 299 and sets loaded; with 120 rows the
			// cache stays empty and loaded is false.
			if (allZones.size() < this.count && allZones.size() != 300) {
				this.loaded = false;
			} else {
				int index = 0;
				for (ListItem zone: allZones) {
					this.itemCache.put(index, zone);
					index++;
				}
				this.loaded = true;
			}
		}
	}

	public ListItem getItemAt(int index) {
		// An empty cache returns null even for an index within count, so nothing is fetched until
		// a preload or putLibraries has filled it.
		if (this.itemCache.size() == 0) {
			return null;
		}
		// A miss below count is fetched by sort index and cached, which may evict the oldest
		// entry.
		if (!this.itemCache.containsKey(index)) {
			if (this.count <= index) {
				return null;
			}
			// 必要に応じ、DBから読み出す。
			this.itemCache.put(index, DataCache.getCacheStore().getLibraryBySortIndex(index));
		}
		return itemCache.get(index);
	}

	public void putLibraries(int firstIndex, List<Library> libraries) {
		if (libraries == null) {
			return;
		}
		for (int i = 0; i < libraries.size(); i++) {
			// Type 0 becomes an Album entry; any other type becomes an album rack.
			if (libraries.get(i).getLibraryType() == 0) {
				this.itemCache.put(firstIndex + i, new AlbumList(AlbumList.ViewType.Album, libraries.get(i).getAlbum()));
			} else {
				this.itemCache.put(firstIndex + i, new AlbumRackList(libraries.get(i).getAlbumRack()));
			}
		}
	}

	public void updateLibraries(int firstIndex, List<Library> libraries) {
		if (libraries == null) {
			return;
		}
		for (int i = 0; i < libraries.size(); i++) {
			// Only positions already in the cache are replaced; the rest are skipped.
			if (this.itemCache.containsKey(firstIndex + i)) {
				if (libraries.get(i).getLibraryType() == 0) {
					this.itemCache.put(firstIndex + i, new AlbumList(AlbumList.ViewType.Album, libraries.get(i).getAlbum()));
				} else {
					this.itemCache.put(firstIndex + i, new AlbumRackList(libraries.get(i).getAlbumRack()));
				}
			}
		}
	}

	@Override
	public void unload() {
		super.unload();
	    this.itemCache.clear();
		DataCache.getCacheStore().invalidateAllAlbums();
	}

	@Override
	public boolean isLoaded() {
		// Reports loaded only when the store says its album set is empty and the flag is also set.
		return DataCache.getCacheStore().isAllAlbumsEmpty() && this.loaded;
	}

	@Override
	public void setSortOrder(SortOrder sortOrder) {
		super.setSortOrder(sortOrder);
		// Writes the order back to the last view info, so the next constructor starts with it.
		BrowseState clone = DataCache.getLastViewInfo();
		clone.setSortOrder(sortOrder);
		DataCache.setLastViewInfo(clone);
	}

	public void toggleSortOrder() {
		// Changes only the field; unlike setSortOrder, the new order is not written to the last
		// view info.
		switch (this.sortOrder) {
			case Asc : this.sortOrder = SortOrder.Desc; break;
			case Desc : this.sortOrder = SortOrder.Asc; break;
			default: break;
		}
	}

	public Map<Integer, ListItem> getItemCache() {
		return itemCache;
	}
}
