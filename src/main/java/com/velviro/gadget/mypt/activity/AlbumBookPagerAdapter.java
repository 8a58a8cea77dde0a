package com.velviro.gadget.mypt.activity;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.view.AlbumBookPageView;
import com.velviro.gadget.mypt.model.item.Item;

/**
 * The pages of AlbumBookActivity. A page holds as many items as the activity's indexer gives it;
 * the pages the pager keeps are remembered so that loaded images find their page.
 */
final class AlbumBookPagerAdapter extends PagerAdapter {

    private final AlbumBookActivity activity;
    private final SparseArray<AlbumBookPageView> pages = new SparseArray<AlbumBookPageView>();
    private int count;

    AlbumBookPagerAdapter(AlbumBookActivity activity) {
        this.activity = activity;
    }

    void setCount(int count) {
        this.count = count;
        pages.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        AlbumBookPageView page = (AlbumBookPageView) activity.getLayoutInflater()
                .inflate(R.layout.album_book_page, container, false);
        page.setItemCount(activity.indexer.patternAt(position));
        fill(page, position, null);
        container.addView(page);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        if (pages.get(position) == object) {
            pages.remove(position);
        }
    }

    /**
     * The pager tells the page it shows (also the first one, for which no page change is
     * reported); the activity then loads its images.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (position != activity.currentPosition) {
            activity.showPage(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The page the pager keeps at position, or null.
     */
    AlbumBookPageView getPage(int position) {
        return pages.get(position);
    }

    /**
     * A kept page that shows item, or null.
     */
    AlbumBookPageView findPage(Item item) {
        for (int i = 0; i < pages.size(); i++) {
            AlbumBookPageView page = pages.valueAt(i);
            for (int j = 0; j < page.getItemCount(); j++) {
                if (item.equals(page.getItem(j))) {
                    return page;
                }
            }
        }
        return null;
    }

    boolean isPageLoaded(int position) {
        AlbumBookPageView page = pages.get(position);
        return page != null && page.areAllLoaded();
    }

    /**
     * Puts the items of the page at position in again (only item's slot when item is given).
     */
    void updateItem(Item item, int position) {
        AlbumBookPageView page = pages.get(position);
        if (page != null) {
            fill(page, position, item);
        }
    }

    /**
     * Puts the items of every kept page in again, as the group holds them now.
     */
    void clear() {
        for (int i = 0; i < pages.size(); i++) {
            fill(pages.valueAt(i), pages.keyAt(i), null);
        }
    }

    /**
     * Drops the images of the kept pages (they are loaded again when shown).
     */
    void release() {
        for (int i = 0; i < pages.size(); i++) {
            AlbumBookPageView page = pages.valueAt(i);
            for (int j = 0; j < page.getItemCount(); j++) {
                page.setThumbnail(j, null, 0);
            }
        }
    }

    private void fill(AlbumBookPageView page, int position, Item only) {
        for (int i = 0; i < page.getItemCount(); i++) {
            Item current = page.getItem(i);
            if (only != null && !only.equals(current)) {
                continue;
            }
            Item item = activity.getItemAt(activity.toItemIndex(position, i), position);
            if (item == null || !item.equals(current)) {
                page.setThumbnail(i, null, 0);
            }
            page.setItem(i, item);
        }
    }
}
