package app.gallery;

import android.view.View;

import album.AlbumObject;
import album.AlbumView4;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.view.ItemListView;

public abstract class AlbumListPresenter<T extends ItemListView> {
    /**
     * itemKinds and layoutIds are parallel arrays: index i of each pairs one view type with its
     * row layout, so both must keep the same order and length.
     */
    protected AlbumView4.ViewType[] itemKinds =
            new AlbumView4.ViewType[] {AlbumView4.ViewType.Folder, AlbumView4.ViewType.Album, AlbumView4.ViewType.SharedAlbum};
    protected int[] layoutIds =
            new int[] {R.layout.fragment_album_list_row_box, R.layout.fragment_album_list_row_album, R.layout.fragment_album_list_row_shared_album};

    private int position = 0;
    protected T view;
    /**
     * Holds the listener passed to setSelectionListener.
     */
    protected AlbumSelectionListener presenter;

    public void setView(T value) {
        view = value;
    }

    protected AlbumListPresenter(T view) {
        this.view = view;
    }

    public abstract int getCount4();

    public abstract AlbumObject[] getItems();

    public abstract AlbumObject getItemForView(View view);

    public abstract void refresh();

    public abstract void notifyChanged();

    public abstract void clearCache();

    public abstract void clear();

    public abstract void updateItem(AlbumObject item);

    public abstract void setSelectedPosition(int position);

    public void setSelectionListener(AlbumSelectionListener selectionListener) {
        this.presenter = selectionListener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public interface AlbumSelectionListener {
        boolean isSelected(AlbumListPresenter<?> sender, int position, AlbumObject group);
    }
}
