/*
 * Abstract base for presenters that drive an ItemListView of album entries. Subclasses supply the
 * item count, neighbors, lookup by view, refresh, caching, clearing and drag start. The base keeps
 * the view, an optional selection listener and a stored item count, plus parallel arrays that pair
 * each view kind with a row layout.
 */
package app.gallery;

import android.view.View;

import album.model.ListItem;
import album.model.AlbumList;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.view.ItemListView;

public abstract class AlbumListPresenter<T extends ItemListView> {
    /**
     * Parallel to layoutIds: the kind at index i uses the layout at the same index, so both arrays
     * must keep the same length and order.
     */
    protected AlbumList.ViewType[] itemKinds =
            new AlbumList.ViewType[] {AlbumList.ViewType.Folder, AlbumList.ViewType.Album, AlbumList.ViewType.SharedAlbum};
    protected int[] layoutIds =
            new int[] {R.layout.fragment_album_list_row_box, R.layout.fragment_album_list_row_album, R.layout.fragment_album_list_row_shared_album};

    private int itemCount = 0;
    protected T view;
    protected AlbumSelectionListener presenter;

    public void setView(T value) {
        view = value;
    }

    protected AlbumListPresenter(T view) {
        this.view = view;
    }

    public abstract int getItemCount();

    public abstract ListItem[] getNeighbors();

    public abstract ListItem getItemForView(View view);

    public abstract void refresh();

    public abstract void notifyChanged();

    public abstract void clearCache();

    public abstract void clear();

    public abstract void setParentLibrary(ListItem item);

    public abstract void startDragAt(int position);

    public void setSelectionListener(AlbumSelectionListener selectionListener) {
        this.presenter = selectionListener;
    }

    public void setItemCount(int count) {
        this.itemCount = count;
    }

    public interface AlbumSelectionListener {
        /**
         * Asked per row whether the item at position, with its group, is selected; sender
         * identifies which presenter is asking.
         */
        boolean isSelected(AlbumListPresenter<?> sender, int position, ListItem group);
    }
}
