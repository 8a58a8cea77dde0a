/*
 * Abstract base for presenters that show the child items of a MediaObject in an ItemListView. It
 * keeps the view and an optional selection listener. Subclasses implement counting, lookup by
 * position or view, drag start, neighbor reporting, caching, reset and refresh. setView only swaps
 * the stored reference.
 */
package app.gallery;

import android.view.View;

import app.model2.MediaObject;

import com.velviro.gadget.mypt.view.ItemListView;

public abstract class PhotoListPresenter<T extends ItemListView> {
    protected T view;

    public void setView(T view) {
        this.view = view;
    }

    protected PhotoListPresenter(T view) {
        this.view = view;
    }

    public abstract void setItemCount(int count);

    protected SelectionListener selectionListener;

    public abstract MediaObject[] getNeighbors();

    public abstract void setPhoto(MediaObject photo);

    public abstract void refresh();

    public abstract void startDragAt(int position);

    public abstract void notifyChanged();

    public abstract void reset();

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public abstract void clearCache();

    public abstract int getItemCount();

    public abstract MediaObject getPhotoForView(View view);

    public abstract MediaObject getPhoto(int position);

    public interface SelectionListener {
        /**
         * Asked per cell; DraggableGridPresenter shows the cell's check mark when this returns
         * true.
         */
        boolean isSelected(PhotoListPresenter<?> sender, int position, MediaObject photo);
    }
}
