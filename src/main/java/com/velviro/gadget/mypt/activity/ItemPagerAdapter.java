package com.velviro.gadget.mypt.activity;

import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.view.ItemPageView;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.model.item.ItemGroup;

/**
 * ItemActivity's pages, one ItemPageView per item of the group. A page shows the item's thumbnail
 * (from the cache, else asked of the loader) until the activity loads the larger image; a page
 * whose item is not loaded yet stays empty until refresh.
 */
final class ItemPagerAdapter extends PagerAdapter {

    private final ItemActivity activity;
    private ItemGroup itemGroup;
    /** The live pages by position. */
    private final SparseArray<ItemPageView> pages = new SparseArray<ItemPageView>();
    /** The page last made current. */
    private Object primaryPage;

    ItemPagerAdapter(ItemActivity activity) {
        this.activity = activity;
    }

    void setItemGroup(ItemGroup itemGroup) {
        this.itemGroup = itemGroup;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemGroup == null ? 0 : itemGroup.getItemCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ItemPageView page = (ItemPageView) LayoutInflater.from(activity).inflate(R.layout.item_page, container, false);
        page.setItemPageViewListener(activity);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onPageClick(view);
            }
        });
        pages.put(position, page);
        bind(page, activity.getItemAt(position));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ItemPageView page = (ItemPageView) object;
        Item item = page.getItem();
        if (item != null) {
            activity.cancelRequest(item);
        }
        if (pages.get(position) == page) {
            pages.remove(position);
        }
        container.removeView(page);
    }

    /**
     * The pager's current page: the activity selects it each time another page becomes current,
     * also the first page shown (which the pager reports to no page change listener) and a page
     * made after the pager had already reported its position.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object != primaryPage) {
            primaryPage = object;
            activity.selectPage(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Sets the item on the page and its thumbnail, asking the loader for it when not cached.
     */
    private void bind(ItemPageView page, Item item) {
        page.setItem(item);
        if (item != null) {
            BitmapDrawable thumbnail = activity.toBitmapDrawable(item);
            if (thumbnail != null) {
                page.setImage(thumbnail, 0);
            } else {
                activity.requestImage(item);
            }
        }
    }

    ItemPageView getPage(int position) {
        return pages.get(position);
    }

    /**
     * The item shown at position, else the group's item there (null when not loaded).
     */
    Item getItem(int position) {
        ItemPageView page = pages.get(position);
        if (page != null && page.getItem() != null) {
            return page.getItem();
        }
        return activity.getItemAt(position);
    }

    ItemPageView findPage(Item item) {
        int index = indexOf(item);
        return index < 0 ? null : pages.get(index);
    }

    /**
     * The position of the live page showing item, or -1.
     */
    int indexOf(Item item) {
        for (int i = 0; i < pages.size(); i++) {
            if (item.equals(pages.valueAt(i).getItem())) {
                return pages.keyAt(i);
            }
        }
        return -1;
    }

    /**
     * Whether the group's item at position is in the data cache.
     */
    boolean isLoaded(int position) {
        return itemGroup != null && ItemRepository.isItemLoaded(itemGroup, position);
    }

    /**
     * An inactive page (while a slide show covers the pager) stops its video and takes no taps.
     */
    void setPageActive(ItemPageView page, boolean active) {
        if (page == null) {
            return;
        }
        if (!active) {
            page.stopVideo();
        }
        page.setEnabled(active);
    }

    /**
     * Binds the live pages again to the group's items where those changed (loaded since, or
     * released), and takes up a changed item count.
     */
    void refresh() {
        for (int i = 0; i < pages.size(); i++) {
            ItemPageView page = pages.valueAt(i);
            Item item = activity.getItemAt(pages.keyAt(i));
            if (item == null ? page.getItem() != null : !item.equals(page.getItem())) {
                bind(page, item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Lets go of the pages' items and images; refresh binds them again.
     */
    void release() {
        for (int i = 0; i < pages.size(); i++) {
            ItemPageView page = pages.valueAt(i);
            if (page.getItem() != null) {
                activity.cancelRequest(page.getItem());
            }
            page.stopVideo();
            page.setItem(null);
        }
    }
}
