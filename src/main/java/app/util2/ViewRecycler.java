/*
 * Pools detached views under an int type so they can be handed out again instead of being rebuilt.
 */
package app.util2;

import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;

public class ViewRecycler {

    private final SparseArray<ArrayList<View>> scrapViews = new SparseArray<>();

    public void addScrapView(int type, View view) {
        ArrayList<View> scrapViews = this.scrapViews.get(type);
        if (scrapViews != null) {
            scrapViews.add(view);
        } else {
            scrapViews = new ArrayList<>();
            this.scrapViews.put(type, scrapViews);
            scrapViews.add(view);
        }
    }

    /**
     * Empties each list but keeps the per-type lists for later reuse.
     */
    public void clearScrapViews() {
        int size = scrapViews.size();
        for (int i = 0; i < size; ++i) {
            ArrayList<View> scrapView = scrapViews.valueAt(i);
            scrapView.clear();
        }
    }

    public View getScrapView(int type) {
        ArrayList<View> scrapViews = this.scrapViews.get(type);
        // Takes the view added most recently for that type, removing it from the pool, or returns
        // null when none is left.
        return (scrapViews != null && !scrapViews.isEmpty()) ? scrapViews.remove(scrapViews.size() - 1) : null;
    }

}
