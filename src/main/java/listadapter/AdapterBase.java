package listadapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import adapter.DataAdapter;

/**
 * Adapter of a SectionListView: items are counted per section, and each section may have a
 * header. An item is addressed by its section, its position in the section and its position over
 * all sections.
 */
public abstract class AdapterBase implements DataAdapter {

    private final DataSetObservable observable = new DataSetObservable();

    /**
     * Whether section headers are shown.
     */
    public abstract boolean hasSection();

    /**
     * Item count per section; null or empty while there is nothing to show.
     */
    public abstract int[] getItemsCount();

    public abstract View getItemView(int section, int position, int absPosition,
            View convertView, ViewGroup parent);

    public abstract long getItemId(int section, int position, int absPosition);

    public abstract View getSectionView(int section, View convertView, ViewGroup parent);

    public abstract long getSectionId(int section);

    /**
     * Views are recycled per type; one type unless a subclass says otherwise.
     */
    public int getItemViewType(int section, int position, int absPosition) {
        return 0;
    }

    public int getSectionViewType(int section) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        int[] counts = getItemsCount();
        if (counts != null) {
            for (int count : counts) {
                if (count > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    public void notifyDataSetInvalidated() {
        observable.notifyInvalidated();
    }
}
