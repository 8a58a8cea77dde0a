package adapter;

import android.widget.BaseAdapter;

/**
 * Base of the adapters shown in the draggable item list views.
 */
public abstract class BaseDragAdapter extends BaseAdapter implements DraggableViewAdapter {

    /**
     * Items are looked up by the subclasses' own accessors, so the plain getter has nothing.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }
}
