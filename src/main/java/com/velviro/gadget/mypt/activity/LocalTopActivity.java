/*
 * Hosts a two-tab pager of local photos, with an all-photos tab at position 0 and an albums tab at
 * position 1, and remembers which tab was shown last. On a recreated activity the starting tab
 * comes from the saved instance state; on a fresh launch it comes from the cached BrowseState. The
 * page listener writes each newly selected tab into currentPosition and into that cache, and
 * onSaveInstanceState stores currentPosition for the next recreation. The adapter keeps exactly
 * one tab fragment flagged as the current page. The action-mode callbacks track the open action
 * mode so that releasing Back can flag its ActionModeInfo tag as canceled.
 */
package com.velviro.gadget.mypt.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.ActionModeInfo;
import com.velviro.gadget.mypt.fragment.LocalAlbumTabFragment;
import com.velviro.gadget.mypt.fragment.LocalAllTabFragment;
import com.velviro.gadget.mypt.fragment.TabFragment;
import com.velviro.gadget.mypt.view.SlidingTabLayout;

import app.model2.BrowseState;

public class LocalTopActivity extends ChildActivity {

    /**
     * Set in onSupportActionModeStarted and cleared in onSupportActionModeFinished, so it is
     * non-null only while an action mode is open; dispatchKeyEvent reads it.
     */
    private ActionMode actionMode;
    /**
     * Read from the launching intent in onCreate and handed to the all-photos tab when the adapter
     * builds it; it stays 0 when the intent or the extra is missing.
     */
    private int destinationItemGroupType;
    /**
     * Index of the visible tab, 0 or 1. It seeds the pager in setupViewPager, the page listener
     * updates it, and onSaveInstanceState saves it.
     */
    private int currentPosition;
    private TabFragmentPagerAdapter pagerAdapter;
    private OnPageChangeListener pageChangeListener;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    private void configureActionBar(ActionBar actionBar) {
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Must run after setContentView, because it looks up both views, and after pagerAdapter and
     * pageChangeListener exist, because it attaches them.
     */
    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.content);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setSelectedIndicatorColors(ContextCompat.getColor(getApplicationContext(), R.color.nis_yellow));
        tabLayout.setDividerColors(ContextCompat.getColor(getApplicationContext(), R.color.tab_divider));
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(pageChangeListener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on the key release, so one press sets the flag once. The event is then passed
        // to super unchanged in every case.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (actionMode != null && actionMode.getTag() instanceof ActionModeInfo) {
                ((ActionModeInfo) actionMode.getTag()).setCanceled(true);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Depends on setupViewPager having run in onCreate; the existing tabLayout and viewPager
        // are reused and not looked up again.
        tabLayout.setViewPager(viewPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both objects are created before setupViewPager so they exist when they are attached to
        // the views.
        pagerAdapter = new TabFragmentPagerAdapter();
        pageChangeListener = new OnPageChangeListener();
        // A saved position takes priority over the cached one, so recreation keeps the tab the
        // user was on. A fresh launch reopens the tab last recorded in DataCache.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("STATE_KEY_POSITION");
        } else {
            BrowseState settings = DataCache.getLastViewInfo();
            currentPosition = settings.getLocalTabIndex();
        }

        setContentView(R.layout.activity_my_photo);
        configureActionBar(getSupportActionBar());
        setupViewPager();

        // The field is assigned after setupViewPager has attached the adapter. The adapter reads
        // it only inside getItem, when it builds the all-photos fragment.
        if (getIntent() != null) {
            destinationItemGroupType = getIntent().getIntExtra("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back when savedInstanceState is non-null.
        outState.putInt("STATE_KEY_POSITION", currentPosition);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        actionMode = null;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        actionMode = mode;
    }

    private class OnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * Starts at -1 so that the first selection, even of tab 0, is written to the cache.
         */
        private int lastSelectedPage = -1;

        public OnPageChangeListener() {
            super();
        }

        @Override
        public void onPageSelected(final int position) {
            // The activity's position is updated on every call, but the cache is written only when
            // the tab changes. For example, selecting tab 1 twice in a row writes once.
            LocalTopActivity.this.currentPosition = position;
            if (lastSelectedPage != position) {
                lastSelectedPage = position;
                // Read-modify-write of the cached BrowseState: only the local tab index changes,
                // and every other field is stored back as it was read.
                BrowseState settings = DataCache.getLastViewInfo();
                settings.setLocalTabIndex(position);
                DataCache.setLastViewInfo(settings);
            }
        }

    }

    private class TabFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * This field shadows the activity's currentPosition and is used only to track the primary
         * item. Starting at -1 means the first setPrimaryItem call always flags a fragment.
         */
        private int currentPosition = -1;
        private TabFragment currentFragment;

        public TabFragmentPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            // Fixed at two tabs; positions 0 and 1 match the cases in getItem and getPageTitle.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Only this tab receives destinationItemGroupType; the numeric codes and list
                    // names are passed through as they stand.
                    return LocalAllTabFragment.newInstance(131072, "LocalLibraryList",
                        131073, "LocalAllItemList", destinationItemGroupType, null);
                case 1:
                    return LocalAlbumTabFragment.newInstance(0, null, 131072, "LocalLibraryList");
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
                default:
                    return null;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (currentPosition != position) {
                if (currentFragment != null) {
                    currentFragment.setCurrentPage(false);
                }
                currentFragment = (TabFragment) object;
                currentFragment.setCurrentPage(true);
                currentPosition = position;
            }
        }

    }
}
