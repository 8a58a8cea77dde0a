package adapter;

import android.database.DataSetObserver;

/**
 * The least an AdapterLayout needs from its adapter: change notification and an empty test.
 */
public interface DataAdapter {

    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);

    boolean isEmpty();
}
