/*
 * Shows a user's photo group on a map by hosting three child fragments: the map, a sidebar list of
 * the items and a map-type picker. It loads the group in onCreate, either from DataCache or, when
 * that returns null, as an AlbumList, so exactly one of mGroup and album is used afterwards. It
 * relays events between the children: sidebar scrolling asks for new markers, a tapped marker
 * selects its sidebar row, a sidebar selection selects and pans to its marker, and a picked map
 * type goes to the map. Subclasses supply the menu and the code that loads items and markers,
 * which runs from onResume only when Google Play services are available.
 */
package com.velviro.gadget.mypt.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;

import app.util2.SortHelper;

import app.model2.MediaObject;

import album.model.AlbumList;

public abstract class AbstractMapFragment extends FooterTabFragment implements GoogleMapFragment.Callback, MapSlidebarFragment.Callback, MapTypeListFragment.Callback, ListDialogFragment.OnItemClickListener, MessageDialogFragment.OnDialogResultListener {

    static final int PIN_RANGE = 200;

    GoogleMapFragment mMapFragment;
    MapSlidebarFragment mSlidebarFragment;
    MapTypeListFragment mMapTypeListFragment;

    /**
     * Set from DataCache in onCreate; when null, album holds the group instead and every branch
     * below tests mGroup first.
     */
    MediaObject mGroup;
    AlbumList album;
    /**
     * Reset to -1 in both onCreate and onPause.
     */
    int mRequestingGetItemIndex;
    /**
     * While true, sidebar scrolling does not trigger updateMarkers; onPause clears it so an
     * unfinished request cannot block updates after resume.
     */
    boolean mRequestingUpdate;
    boolean mRequestingUpdateWithSort;

    /**
     * Both flags start true on a fresh start and are otherwise restored from saved state, where a
     * missing key reads as false.
     */
    boolean mShouldUpdateMap;
    boolean mShouldZoomToFirstGpsInfoItem;

    boolean isFirst = true;

    @Override
    public void onAbsListViewScrollListenerManagerChanged(MapSlidebarFragment fragment, AbsListViewScrollListenerManager absListViewScrollListenerManager) {
        setAbsListViewScrollListenerManager(absListViewScrollListenerManager);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the action bar from the same source as onCreateView: flags and key of mGroup
        // with the display name from the arguments, or the album's type ordinal, key and own
        // display name.
        if (mGroup != null) setupActionBar(
                ((AppCompatActivity)getActivity()).getSupportActionBar(),
                getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                mGroup.getFlags(),mGroup.getKey(),getArguments().getString("ARGUMENT_DISPLAY_NAME"));
        else {
            setupActionBar(
                    ((AppCompatActivity)getActivity()).getSupportActionBar(),
                    getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                    getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                    album.getType().ordinal(),album.getKey(),album.getDisplayName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both this lookup and the AlbumList one read ARGUMENT_ITEM_GROUP_TYPE but fall back to
        // different defaults when it is absent; for the album it is read as a ViewType ordinal.
        mGroup = DataCache.loadList(getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE", 65548), getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
        if (mGroup == null) {
            album = AlbumList.of(AlbumList.ViewType.fromOrdinal(getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE", AlbumList.ViewType.Album.ordinal())), getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
        }
        mRequestingGetItemIndex = -1;
        mShouldUpdateMap = (savedInstanceState == null || savedInstanceState.getBoolean("STATE_KEY_SHOULD_UPDATE_MAP"));
        mShouldZoomToFirstGpsInfoItem = (savedInstanceState == null || savedInstanceState.getBoolean("STATE_KEY_SHOULD_ZOOM_TO_FIRST_GPS_INFO_ITEM"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the visible fragment replaces the menu; a resource id of 0 leaves it empty.
        if (getUserVisibleHint()) {
            menu.clear();
            int res = getActionBarMenuResourceId();
            if (res != 0) inflater.inflate(res, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_my_photo_map, container, false);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        // Child fragments restored by the child fragment manager after recreation are reused, so
        // only missing ones are created; all adds go into one transaction committed once.
        mMapFragment = (GoogleMapFragment)getChildFragmentManager().findFragmentById(R.id.map_content);
        if (mMapFragment == null) {
            mMapFragment = GoogleMapFragment.newInstance();
            fragmentTransaction.add(R.id.map_content, mMapFragment);
        }

        mSlidebarFragment = (MapSlidebarFragment)getChildFragmentManager().findFragmentById(R.id.sidebar);
        if (mSlidebarFragment == null) {
            // The sidebar is told the concrete subclass's simple name.
            if (mGroup != null) mSlidebarFragment = MapSlidebarFragment.newInstance(
                    getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                    getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                    mGroup.getFlags(),mGroup.getKey(), getClass().getSimpleName());
            else {
                mSlidebarFragment = MapSlidebarFragment.newInstance(
                        getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE"),
                        getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID"),
                        album.getType().ordinal(), album.getKey(), getClass().getSimpleName());
            }
            fragmentTransaction.add(R.id.sidebar, mSlidebarFragment);
        }

        mMapTypeListFragment = (MapTypeListFragment)getChildFragmentManager().findFragmentById(R.id.map_type_list);
        if (mMapTypeListFragment == null) {
            mMapTypeListFragment = MapTypeListFragment.newInstance();
            fragmentTransaction.add(R.id.map_type_list, mMapTypeListFragment);
        }

        fragmentTransaction.commit();

        return view;
    }

    @Override
    public void onDialogResult(MessageDialogFragment fragment, int requestCode, int resultCode, Bundle data) {
        // Request code 2 is the logout confirmation
        if ((resultCode == Activity.RESULT_CANCELED) && (requestCode == 2)) {
            FragmentUtil.logout(getActivity());
        }
    }

    @Override
    public void onFirstVisiblePositionChanged(MapSlidebarFragment fragment, int from, int to) {
        // from and to are the sidebar's old and new first visible positions, passed on to the
        // subclass.
        if (!mRequestingUpdate && mMapFragment.isAvailable()) updateMarkers(from, to);
    }

    @Override
    public void onItemSelected(GoogleMapFragment fragment, int index) {
        mSlidebarFragment.selectItem(index);
    }

    @Override
    public void onMapTypeChanged(MapTypeListFragment fragment, int type) {
        if (isFirst) {
            isFirst = false;
        }
        // The map fragment keeps the type even before its map is ready and applies it once the map
        // arrives.
        mMapFragment.setMapType(type);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Fragments that are not visible leave menu handling to the superclass.
        if (!getUserVisibleHint()) return super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_sort) {
            final ListDialogFragment fragment;
            if (album == null) {
                // The sort dialog lists the options and checked position of whichever source was
                // loaded; it reports back to this fragment with request code 6.
                fragment = ListDialogFragment.newInstance(
                        new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.SORT, SortHelper.getFileSortArray(mGroup), SortHelper.getFileSortCheckedPosition(mGroup)),
                        this, 6);
            } else {
                fragment = ListDialogFragment.newInstance(
                        new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.SORT, SortHelper.getSortLabels(album), SortHelper.getCheckedPosition(album)),
                        this, 6);
            }
            fragment.show(getParentFragmentManager(), null);
            return true;
        } else if (item.getItemId() == R.id.action_category) {
            // The cast requires this fragment to be nested in a MyPhotoAllFragment for the
            // category action to work.
            MyPhotoAllFragment parentFragment = (MyPhotoAllFragment)getParentFragment();
            parentFragment.onClickCategory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        mRequestingGetItemIndex = -1;
        mRequestingUpdate = false;
        mRequestingUpdateWithSort = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing false keeps scroll gestures on; the map itself arrives asynchronously.
        mMapFragment.setupIfNeeded(false);
        // Without Play services the sidebar is disabled, the type picker hidden and no items are
        // loaded.
        if (!mMapFragment.isAvailable()) {
            mSlidebarFragment.setEnabled(false);
            getChildFragmentManager().beginTransaction().hide(mMapTypeListFragment).commit();
            return;
        }
        mSlidebarFragment.setEnabled(true);
        getChildFragmentManager().beginTransaction().show(mMapTypeListFragment).commit();
        // Items are loaded before updateIfNeeded runs.
        updateItems();
        updateIfNeeded();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_KEY_SHOULD_UPDATE_MAP", mShouldUpdateMap);
        outState.putBoolean("STATE_KEY_SHOULD_ZOOM_TO_FIRST_GPS_INFO_ITEM", mShouldZoomToFirstGpsInfoItem);
    }

    @Override
    public void onSelectItem(MapSlidebarFragment fragment, String id, LatLng latLng) {
        // Selecting the marker makes the map report the item back through onItemSelected, which
        // selects the same sidebar row again.
        mMapFragment.selectItem(id);
        mMapFragment.animateTo(latLng);
    }

    protected void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Menu resource inflated for the visible fragment; returning 0 inflates nothing.
     */
    public abstract int getActionBarMenuResourceId();

    public abstract boolean hasReadItemsForFirstGpsInfoItem();

    public abstract boolean isNetwork();

    public abstract void updateIfNeeded();

    public abstract void updateItems();

    /**
     * Called with the sidebar's previous and new first visible positions.
     */
    public abstract void updateMarkers(int from, int to);
}
