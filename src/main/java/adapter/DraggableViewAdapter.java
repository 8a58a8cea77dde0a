package adapter;

import android.widget.Adapter;

/**
 * A flat position adapter for the item list views (DraggableGridView, DraggableListView).
 */
public interface DraggableViewAdapter extends DataAdapter, Adapter {
}
