/*
 * Horizontally scrolling row of tab views kept in step with a ViewPager. setViewPager builds one
 * tab per adapter page, labelled with that page's title, and registers a listener that passes page
 * position and offset to the strip and scrolls the row. Tabs are inflated from tabLayoutResId when
 * it is set, otherwise made by createDefaultTabView. A click selects that tab's page unless a
 * custom click listener takes its place. Page events reach the listener from
 * setOnPageChangeListener after this layout has handled them.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.R;

/**
 * 画面をスライドさせるとタブが切り替わるレイアウトクラス。
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final SlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private int tabTitleResId;
    private int tabLayoutResId;
    /**
     * Pixels left before the selected tab when scrolling, 24dp scaled by density; at density 3.0
     * it is 72.
     */
    private int tabScrollOffset;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * When set before setViewPager, every tab gets this listener instead of one that selects its
     * page.
     */
    private View.OnClickListener customClickListener;

    /**
     * タブ毎の色を表すインターフェイス。
     */
    public interface TabColorizer {

        /**
         * 指定されたタブのインデックスの色を返す。
         *
         * @param position インデックス。
         * @return 色。
         */
        int getIndicatorColor(int position);

        /**
         * 指定されたタブのインデックスの分割線色を返す。
         *
         * @param tabIndex インデックス。
         * @return 分割線色。
         */
        int getDividerColor(int tabIndex);
    }

    /**
     * コンストラクタ。
     *
     * @param context 対象Context。
     * @param attrs XML属性。
     */
    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * コンストラクタ。
     *
     * @param context 対象Context。
     * @param attrs XML属性。
     * @param defaultStyle デフォルトのスタイルID。
     */
    public SlidingTabLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        // Fill viewport stretches the strip to this view's width when the tabs together are
        // narrower.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabScrollOffset = (int) (getResources().getDisplayMetrics().density * 24);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * タブレイアウトを作成する。
     */
    private void populateTabStrip() {
        // Needs a ViewPager that already has an adapter. Tabs are appended to any already in the
        // strip, which is why setViewPager empties the strip first.
        PagerAdapter adapter = viewPager.getAdapter();

        // The listener is chosen once here, so a custom listener set later does not reach tabs
        // already built.
        View.OnClickListener clickListener = customClickListener != null ? customClickListener : new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = null;
            TextView titleView = null;

            // A custom layout is used only when tabLayoutResId is nonzero, and its title view is
            // looked up by tabTitleResId; otherwise the default TextView is made.
            if (tabLayoutResId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
                titleView = (TextView) tabView.findViewById(tabTitleResId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            // A tab whose root is itself a TextView serves as its own title view.
            if (titleView == null && TextView.class.isInstance(tabView)) {
                titleView = (TextView) tabView;
            }

            titleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(clickListener);

            tabStrip.addView(tabView);
        }
    }

    /**
     * 位置を設定する。
     *
     * @param position 位置。
     * @param offset 移動量（px）。
     */
    private void scrollToTab(int position, int offset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        // Out-of-range positions and an empty strip are ignored. The target is the tab's left edge
        // plus offset, minus tabScrollOffset past the first tab or with any offset. A tab at left
        // 400 with offset 0 and a 72px margin scrolls to 328.
        if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount)
            return;

        View view = tabStrip.getChildAt(position);
        if (view != null) {
            int finalScrollPosition = view.getLeft() + offset;

            if ((position > 0) || (offset > 0))
                finalScrollPosition -= tabScrollOffset;

            scrollTo(finalScrollPosition, 0);
        }
    }

    /**
     * タブのデフォルトViewを作成。
     *
     * @param context コンテキスト。
     * @return Viewを返す。
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);

        textView.setAllCaps(true);

        int padding = (int) getResources().getDimension(R.dimen.tab_title_padding);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * 指定されたViewに該当するタブインデックスを返す。
     *
     * @param view Viewオブジェクト。
     * @return タブインデックス。
     */
    public int getTabPosition(View view) {
        // Compares by identity; a view that is not a tab gives 0, the same as the first tab.
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            if (view == tabStrip.getChildAt(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * タブのViewを返す。
     *
     * @param tabIndex タブインデックス。
     * @return タブのView。
     */
    public View getTabView(int tabIndex) {
        // Gives null for an index outside the strip.
        return tabStrip.getChildAt(tabIndex);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // On attach, scrolls the row so the pager's current page tab is in view.
        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * カスタムのクリックリスナーを設定する。
     *
     * @param clickListener クリックリスナー。
     */
    public void setCustomClickListener(View.OnClickListener clickListener) {
        this.customClickListener = clickListener;
    }

    /**
     * TabColorizerを設定する。
     *
     * @param color タブインディケーターの色。
     */
    public void setCustomTabColorizer(TabColorizer color) {
        tabStrip.setCustomTabColorizer(color);
    }

    /**
     * 指定したインデックスの色を設定する。
     *
     * @param tabColors インデックスの色を指定する。
     */
    public void setDividerColors(int... tabColors) {
        tabStrip.setDividerColors(tabColors);
    }

    /**
     * ViewPagerの変更リスナーを設定する。
     *
     * @param listener リスナー。
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * 指定したインデックスの色を設定する。
     *
     * @param tabColors インデックスの色を指定する。
     */
    public void setSelectedIndicatorColors(int... tabColors) {
        tabStrip.setSelectedIndicatorColors(tabColors);
    }

    /**
     * 指定したViewPagerに設定する。
     *
     * @param viewPager ViewPager。
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, but a pager set again gets an extra page listener; the
        // earlier one is not removed.
        tabStrip.removeAllViews();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * Viewクリック時の動作を実装するクラス。
     */
    private class TabClickListener implements View.OnClickListener {

        /**
         * クリックされたViewのタブを選択状態にする。
         *
         * @param v クリックされたView。
         */
        @Override
        public void onClick(View v) {
            // The clicked view's index among the strip's children becomes the pager's page.
            viewPager.setCurrentItem(getTabPosition(v));
        }
    }

    /**
     * ページャーが変更されたときの処理を実装するクラス。
     */
    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state reported by the pager; it starts at 0, which is SCROLL_STATE_IDLE.
         */
        private int scrollState;

        /**
         * スクロール時の位置等を設定する。
         *
         * @param position 位置。
         * @param positionOffset 移動量。
         * @param positionOffsetPixels 移動量（px）。
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount)
                return;

            // positionOffset is the fraction of the way to the next page. Scrolling by that
            // fraction of the current tab's width moves the row smoothly: halfway past a 200px tab
            // gives 100.
            tabStrip.setSelectedPositionAndOffset(position, positionOffset);

            View view = tabStrip.getChildAt(position);
            int scrollOffset = view != null ? (int) (positionOffset * view.getWidth()) : 0;

            scrollToTab(position, scrollOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        /**
         * スクロールのステータスを設定する。
         *
         * @param state ステータス値。
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        /**
         * ページ表示時の処理を行う。
         *
         * @param position 位置。
         */
        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already tracks the tabs. The jump here
            // runs only when the page changes while idle, such as a change made without scrolling.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.setSelectedPositionAndOffset(position, 0f);
                scrollToTab(position, 0);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }
}
