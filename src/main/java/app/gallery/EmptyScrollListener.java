/*
 * A scroll listener whose two callbacks ignore every event, for places that need an
 * OnScrollListener but no scroll handling.
 */
package app.gallery;

import android.widget.AbsListView;

public class EmptyScrollListener implements AbsListView.OnScrollListener {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing.
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Do nothing.
    }
}
