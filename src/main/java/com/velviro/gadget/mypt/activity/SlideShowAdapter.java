package com.velviro.gadget.mypt.activity;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;

import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.view.SlideShowView;

/**
 * The images of ItemSlideShowActivity's slide show. Positions of the view start at the item after
 * the start offset and wrap around the group; the image shown and the next one are kept, the
 * others are asked of the loader when the view reaches them.
 */
final class SlideShowAdapter implements SlideShowView.ImageAdapter {

    /** Loading goes on. */
    static final int STATE_LOADING = 0;
    /** Loading failed; nothing more is asked until retry(). */
    static final int STATE_ERROR = 1;

    private final ItemSlideShowActivity activity;
    private final DataSetObservable observable = new DataSetObservable();
    /** Images by item index: the current and the next one. */
    private final SparseArray<BitmapDrawable> images = new SparseArray<BitmapDrawable>(2);
    private int count;
    private int startOffset;
    private int currentIndex = -1;
    private int state = STATE_LOADING;

    SlideShowAdapter(ItemSlideShowActivity activity) {
        this.activity = activity;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    int getState() {
        return state;
    }

    /**
     * The item index shown at the view's position.
     */
    int toItemIndex(int position) {
        return (startOffset + 1 + position) % count;
    }

    /**
     * An image the loader sent; kept when it is the current or the next one.
     */
    void setImage(Item item, BitmapDrawable image) {
        if (image == null) {
            return;
        }
        int next = (currentIndex + 1) % count;
        if (item.equals(activity.getItem(currentIndex))) {
            images.put(currentIndex, image);
            observable.notifyChanged();
        } else if (item.equals(activity.getItem(next))) {
            images.put(next, image);
        }
    }

    /**
     * Stops asking the loader until retry().
     */
    void showLoadError() {
        state = STATE_ERROR;
        observable.notifyChanged();
    }

    /**
     * Asks again for what failed.
     */
    void retry() {
        state = STATE_LOADING;
        observable.notifyChanged();
    }

    @Override
    public BitmapDrawable getImage(int position) {
        int index = toItemIndex(position);
        if (index != currentIndex) {
            // keeps only the new current image and the one after it
            BitmapDrawable current = images.get(index);
            int next = (index + 1) % count;
            BitmapDrawable nextImage = images.get(next);
            images.clear();
            if (current != null) {
                images.put(index, current);
            }
            if (nextImage != null) {
                images.put(next, nextImage);
            }
            currentIndex = index;
        }
        BitmapDrawable image = images.get(index);
        if (image == null && state == STATE_LOADING) {
            Item item = activity.getItem(index);
            if (item != null) {
                activity.loadImage(item);
            }
        }
        int next = (index + 1) % count;
        if (state == STATE_LOADING && next != index && images.get(next) == null) {
            Item nextItem = activity.getItem(next);
            if (nextItem != null) {
                activity.loadImage(nextItem);
            }
        }
        return image;
    }

    @Override
    public int getImageCount() {
        return count;
    }

    @Override
    public void registObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregistObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * Items not loaded yet are passed over; after a load error so are those with no image on the
     * device.
     */
    @Override
    public boolean skipImage(int position) {
        Item item = activity.getItem(toItemIndex(position));
        return item == null || (state != STATE_LOADING && !activity.hasValidImage(item));
    }
}
