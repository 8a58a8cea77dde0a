/*
 * Hosts a three-page photo browser: a ViewPager of fragments titled all photos, albums and shared
 * albums, bound to a SlidingTabLayout whose taps go through TabClickListener. The starting page
 * comes from saved instance state or, on a fresh start, from the tab index cached in DataCache,
 * and OnPageChangeListener writes each new selection back there. The pager adapter tracks the
 * primary fragment, cancels pending API and image-load tasks when the page changes, and shows a
 * sort icon on the albums tab. The active support ActionMode is kept in a field so that the sort
 * icon, the sort toggle and back-key handling can depend on it. A new-item count from the
 * launching intent can be drawn as a badge onto the up arrow.
 */
package com.velviro.gadget.mypt.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import album.model.AlbumList;
import app.model2.BrowseState;
import app.nis.request.ApiTask;
import app.nis.request.ImageLoadTask;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.ActionModeInfo;
import com.velviro.gadget.mypt.fragment.MyPhotoAlbumTabFragment;
import com.velviro.gadget.mypt.fragment.MyPhotoAllFragment;
import com.velviro.gadget.mypt.fragment.TabFragment;
import com.velviro.gadget.mypt.fragment.UploadedPhotosAlbumTabFragment;
import com.velviro.gadget.mypt.view.SlidingTabLayout;

public class MyPhotoTopActivity extends ChildActivity {

    /**
     * Bundle key under which the selected page index survives activity recreation.
     */
    private static final String STATE_KEY_POSITION = "STATE_KEY_POSITION";
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private TabFragmentPagerAdapter pagerAdapter;
    private OnPageChangeListener pageChangeListener;
    /**
     * Set in onCreate before the pager is built, updated on every onPageSelected, and written out
     * in onSaveInstanceState.
     */
    private int position = 0;
    /**
     * Non-null only between onSupportActionModeStarted and onSupportActionModeFinished; while set,
     * the sort icon is hidden and tab taps cannot toggle the sort order.
     */
    private ActionMode actionMode;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on back-key release while an action mode is open, flagging the ActionModeInfo
        // stored as the mode's tag as canceled; the event still goes on to the default handling
        // either way.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (actionMode != null) {
                if (actionMode.getTag() instanceof ActionModeInfo) {
                    ((ActionModeInfo) actionMode.getTag()).setCanceled(true);
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Rebinds the tabs to the pager and refreshes the sort icon; setupTabs returns early if
        // the views were never created.
        setupTabs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pagerAdapter = new TabFragmentPagerAdapter();
        pageChangeListener = new OnPageChangeListener();

        // A saved index from recreation takes precedence over the index cached in DataCache.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(STATE_KEY_POSITION);
        } else {
            position = DataCache.getLastViewInfo().getPhotoTabIndex();
        }

        // The layout must be inflated before initViews looks up the pager and tabs, and position
        // must already be set because initViews passes it to setCurrentItem.
        setContentView(R.layout.activity_my_photo);
        configureActionBar(getSupportActionBar());
        initViews();

        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra defaults to 0, which showBadge treats as no badge.
            int newItemCount = intent.getIntExtra("newCount", 0);
            showBadge(newItemCount);
        }
    }

    private void showBadge(int numberOfBadge) {
        // Only counts from 1 to 99 get a badge; zero, negative and three-digit counts keep the
        // default up arrow.
        if (numberOfBadge <= 0 || numberOfBadge >= 100) {
            // no badge in this case
            return;
        }

        Drawable backDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_ab_back_material);
        Canvas canvas;
        Bitmap backBitmap;
        // A bitmap resource is decoded as mutable so a Canvas can draw on it; a vector drawable is
        // instead rasterized at its intrinsic size into a new ARGB_8888 bitmap.
        if (backDrawable instanceof BitmapDrawable) {
            BitmapFactory.Options myOptions = new BitmapFactory.Options();
            myOptions.inMutable = true;
            backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ab_back_material, myOptions);
        } else if (backDrawable instanceof VectorDrawableCompat || backDrawable instanceof VectorDrawable) {
            backBitmap = Bitmap.createBitmap(backDrawable.getIntrinsicWidth(), backDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            canvas = new Canvas(backBitmap);
            backDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            backDrawable.draw(canvas);
        } else {
            // unsupported drawable type: keep the default back indicator
            return;
        }
        // Both branches leave a mutable bitmap holding the arrow, so the badge is painted over it.
        canvas = new Canvas(backBitmap);

        Paint circledBgPaint = new Paint();
        circledBgPaint.setColor(Color.RED);
        circledBgPaint.setStyle(Paint.Style.FILL);
        Paint circledTextPaint = new Paint();
        circledTextPaint.setColor(Color.WHITE);
        circledTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.myphoto_badge_text_size));

        int x;
        int y;
        // Example with a 48x48 bitmap and a count of 5: circle centred at (38, 10) with radius 9,
        // text starting at x 32 on baseline y 17.
        if (numberOfBadge < 10) {
            canvas.drawCircle(canvas.getWidth() - (int) (canvas.getWidth() * 0.225),
                    canvas.getHeight() - (int) (canvas.getHeight() * 0.8),
                    (int) (canvas.getHeight() * 0.2), circledBgPaint);
            x = canvas.getWidth() - (int) (canvas.getWidth() * 0.35);
            y = canvas.getHeight() - (int) (canvas.getHeight() * 0.65);
        } else {
            // Two-digit counts get a wider rounded rectangle; with a 48x48 bitmap it spans left
            // 24, top 1, right 48, bottom 24, and the text starts at (25, 20).
            canvas.drawRoundRect(new RectF(canvas.getWidth() - (int) (canvas.getWidth() * 0.5),
                            1,
                            canvas.getWidth(),
                            canvas.getHeight() - (int) (canvas.getHeight() * 0.5)), 60, 60,
                    circledBgPaint);
            x = canvas.getWidth() - (int) (canvas.getWidth() * 0.485);
            y = canvas.getHeight() - (int) (canvas.getHeight() * 0.6);
        }
        // drawText treats y as the text baseline, not its top.
        canvas.drawText(String.valueOf(numberOfBadge), x, y, circledTextPaint);

        BitmapDrawable back = new BitmapDrawable(getResources(), backBitmap);
        // The badged bitmap replaces the up indicator.
        getSupportActionBar().setHomeAsUpIndicator(back);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyptApplication.setFlag(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_POSITION, position);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        // Clearing the field before updateSortIcon lets the sort icon reappear when the albums
        // page is current.
        actionMode = null;
        pagerAdapter.updateSortIcon();
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Stored before updateSortIcon so the icon is removed for the duration of the mode.
        actionMode = mode;
        pagerAdapter.updateSortIcon();
    }

    private void setupTabs() {
        if (tabLayout == null) return;
        tabLayout.setCustomClickListener(new TabClickListener());
        tabLayout.setViewPager(viewPager);
        // Reapplies the sort icon state to the albums tab view once the tabs are bound to the
        // pager.
        pagerAdapter.updateSortIcon();
    }

    private void configureActionBar(ActionBar actionBar) {
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void initViews() {
        viewPager = findViewById(R.id.content);
        // The adapter is attached before setCurrentItem so the restored index refers to an
        // existing page.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(position);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setSelectedIndicatorColors(ContextCompat.getColor(getApplicationContext(), R.color.nis_yellow));
        tabLayout.setDividerColors(ContextCompat.getColor(getApplicationContext(), R.color.tab_divider));
        setupTabs();
        tabLayout.setOnPageChangeListener(pageChangeListener);
    }

    private class TabFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Set true by setPrimaryItem whenever the primary page changes; TabClickListener clears it
         * before and after a tap and reads it to tell whether the tap switched pages.
         */
        private boolean clickPending = false;
        /**
         * Starts at -1 so the first setPrimaryItem call always counts as a page change.
         */
        private int currentIndex = -1;
        private TabFragment currentFragment;

        TabFragmentPagerAdapter() {
            super(getSupportFragmentManager());
        }

        /**
         * Update sort icon
         */
        void updateSortIcon() {
            // Tab view 1 is cast to TextView; nothing happens while the tab views are not yet
            // built.
            final View v = tabLayout.getTabView(1);
            if (v == null) return;
            TextView tv = (TextView) v;
            if (currentIndex == 1 && actionMode == null) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_sort_light);
                // Icon is a square scaled from the tab text size; a 20 px text size gives a 27 px
                // icon.
                int w = (int) (tv.getTextSize() * 1.35);
                drawable.setBounds(0, 0, w, w);
                tv.setCompoundDrawables(null, null, drawable, null);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        /**
         * Return current index of tab
         *
         * @return current index
         */
        int getCurrentIndex() {
            return this.currentIndex;
        }

        /**
         * Return currently attached fragment
         *
         * @return current fragment
         */
        TabFragment getCurrentFragment() {
            return this.currentFragment;
        }

        /**
         * Set "pending" status on tab position click by user
         *
         * @param clickPending pending status
         */
        void setClickPending(boolean clickPending) {
            this.clickPending = clickPending;
        }

        /**
         * Must match the cases 0 to 2 handled by getItem and getPageTitle.
         */
        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    BrowseState browseState = DataCache.getLastViewInfo();
                    AlbumList.ViewType parentItemType = browseState.getParentItemType();
                    AlbumList.ViewType itemType = browseState.getItemType();
                    // Null view types in the cached browse state fall back to AllItems, so the
                    // first page reopens where browsing last stopped.
                    return MyPhotoAllFragment.newInstance(parentItemType != null ? parentItemType : AlbumList.ViewType.AllItems,
                            browseState.getParentItemId(),
                            itemType != null ? itemType : AlbumList.ViewType.AllItems,
                            browseState.getItemId(),
                            0, null);
                case 1:
                    // The view type is passed as the ordinal of LibraryList, not as the enum
                    // value.
                    return UploadedPhotosAlbumTabFragment.newInstance(0, null, AlbumList.ViewType.LibraryList.ordinal(), null);
                case 2:
                    return MyPhotoAlbumTabFragment.newInstance(0x10000, "LibraryList", 65561, "SharedAlbumList");
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.all_photos);
                case 1:
                    return getString(R.string.albums);
                case 2:
                    return getString(R.string.shared_albums);
                default:
                    return null;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Show "pending" status when position has been changed
            super.setPrimaryItem(container, position, object);
            // ViewPager calls setPrimaryItem repeatedly for the same page; the index comparison
            // makes the body run only on an actual change.
            if (currentIndex != position) {
                clickPending = true;
                // On the first selection there is no previous fragment, so nothing is deactivated
                // and no tasks are cancelled.
                if (currentFragment != null) {
                    currentFragment.setCurrentPage(false);
                    ApiTask.cancelAll();
                    ImageLoadTask.cancelAll();
                }
                // The cast requires every page fragment to be a TabFragment.
                currentFragment = (TabFragment) object;
                currentFragment.setCurrentPage(true);
                currentIndex = position;
                updateSortIcon();
            }
        }
    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int tempTabQueue = tabLayout.getTabPosition(v);
            // Cleared so the check below can see whether setCurrentItem led setPrimaryItem to
            // report a page change.
            pagerAdapter.setClickPending(false);
            viewPager.setCurrentItem(tempTabQueue);
            // Example: on the albums page, tapping the albums tab leaves the page unchanged, so
            // clickPending stays false and index 1 matches, toggling the sort; if setPrimaryItem
            // reports a move from another page before this check, clickPending is true and no
            // toggle happens.
            if (!pagerAdapter.clickPending && pagerAdapter.getCurrentIndex() == tempTabQueue
                    && tempTabQueue == 1) {
                // Tapping the already selected album tab toggles the sort order.
                UploadedPhotosAlbumTabFragment f = (UploadedPhotosAlbumTabFragment) pagerAdapter.getCurrentFragment();
                if (f != null && actionMode == null) {
                    f.changeSortOrder();
                }
            }
            // Reset again so a flag raised by this tap does not carry into the next one.
            pagerAdapter.setClickPending(false);
        }
    }

    private class OnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        /**
         * Starts at -1 so the first selection is always written to DataCache.
         */
        private int lastSelected = -1;

        @Override
        public void onPageSelected(int position) {
            // Updated even when the page is unchanged, so onSaveInstanceState always saves the
            // latest page.
            MyPhotoTopActivity.this.position = position;
            if (lastSelected == position) return;
            lastSelected = position;
            // Read-modify-write of the cached browse state keeps its other fields and lets the
            // next onCreate reopen this page.
            BrowseState browseState = DataCache.getLastViewInfo();
            browseState.setPhotoTabIndex(position);
            DataCache.setLastViewInfo(browseState);
        }
    }
}
