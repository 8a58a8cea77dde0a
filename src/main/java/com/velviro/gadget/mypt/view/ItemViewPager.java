/*
 * Extends ViewPager so outside code controls when it takes touch gestures and whether child views
 * may scroll horizontally. A mirror list of page change listeners lets it detach and re-attach all
 * of them around a silent page switch. When its width changes after the first sizing, it jumps to
 * a neighbour page and back so the current page is repositioned, without notifying listeners.
 * Touch interception has two modes, chosen by setArrowTouchEvent and setCanPageScrolled.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ItemViewPager extends ViewPager
{

    private OnPageChangeListener pageChangeListener;
    /**
     * Mirrors the listeners held by the superclass; every add, remove and clear below updates both
     * so the nudge can restore them.
     */
    private ArrayList<OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    private CanScrollCallback callback;
    private boolean arrowTouchEvent = false;
    private boolean canPageScrolled = true;

    private ArrayList<Integer> touchActions = new ArrayList<>();

    public ItemViewPager(Context context)
    {
        this(context, null);
    }

    public ItemViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Jumps to a neighbouring page and back without animation, so the pager re-positions for a new
     * width. Listeners are detached so they do not see the two switches. All registered listeners
     * are re-attached afterwards.
     */
    private void nudgeCurrentPage()
    {
        int currentItem = getCurrentItem();
        int candidate = currentItem - 1;
        if (candidate < 0)
        {
            candidate = currentItem + 1;
            // Reached only on page 0, so an adapter must be set. A single-page adapter leaves
            // candidate equal to current and nothing happens.
            if (candidate >= getAdapter().getCount())
                candidate = currentItem;
        }
        if (currentItem == candidate)
        {
            return;
        } else
        {
            // The superclass method is used so the mirror list keeps its listeners for
            // re-attaching.
            super.clearOnPageChangeListeners();
            setCurrentItem(candidate, false);
            setCurrentItem(currentItem, false);
            for (OnPageChangeListener listener : pageChangeListeners)
                super.addOnPageChangeListener(listener);
            return;
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener)
    {
        super.addOnPageChangeListener(listener);
        pageChangeListener = listener;
        pageChangeListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener)
    {
        super.removeOnPageChangeListener(listener);
        pageChangeListeners.remove(listener);
    }

    public void clearOnPageChangeListeners()
    {
        super.clearOnPageChangeListeners();
        pageChangeListeners.clear();
    }

    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
    {
        // For child views the callback alone decides whether the child can scroll by dx; the pager
        // itself, or no callback, uses the default check.
        if (v != this && callback != null)
            return callback.canScroll(this, v, dx);
        else
            return super.canScroll(v, checkV, dx, x, y);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Masking with 255 drops the pointer index so multi-touch actions compare as their base
        // action.
        int action = ev.getAction() & 255;
        if(arrowTouchEvent){
            // Keeps at most six recent actions by dropping the oldest before adding; the history
            // is trimmed, not cleared, between gestures.
            if(touchActions.size() > 5){
                touchActions.remove(0);
            }
            touchActions.add(action);
            // In arrow mode the pager intercepts only on an UP that follows a DOWN still in the
            // history, so moves alone never start a swipe.
            if(action == MotionEvent.ACTION_UP && touchActions.contains(MotionEvent.ACTION_DOWN)){
                Log.d("onInterceptTouchEvent", action + "_ACTION_DOWN\u301cACTION_UP\uff1a\u30b7\u30f3\u30b0\u30eb\u30bf\u30c3\u30d7\u6210\u529f");
                return super.onInterceptTouchEvent(ev);
            } else {
                return false;
            }
        }else if (canPageScrolled || action == 3 || action == 1)
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // An old width of 0 means the first sizing, when there is nothing to reposition.
        if (oldw > 0)
            nudgeCurrentPage();
    }

    public void setArrowTouchEvent(boolean bFlg){
        arrowTouchEvent = bFlg;
    }

    public void setCanPageScrolled(boolean canPageScrolled)
    {
        this.canPageScrolled = canPageScrolled;
    }

    public void setItemViewPagerCallback(CanScrollCallback callback)
    {
        this.callback = callback;
    }


    public static abstract interface CanScrollCallback
    {
        /**
         * Called for child views the pager probes while deciding whether to start dragging;
         * returning true leaves the gesture to the child.
         */
        public abstract boolean canScroll(ItemViewPager itemviewpager, View view, int dx);
    }
}
