/*
 * Shows and hides a bottom bar owned by the parent fragment according to scroll direction, and
 * fills in the action bar for an album or device listing. Scroll listeners attached through
 * setAbsScrollView and setSectionListView compare each scroll offset with the previous one. They
 * send their requests through setBottomBarVisibility, which forwards them to the parent's
 * Callback. Two flags, one for fast scrolling and one for action mode, are read by every listener:
 * while either is set, scroll-driven changes are ignored and requests to show the bar are dropped.
 * A global-layout listener asks to show the bar whenever the content cannot scroll, so it is not
 * left hidden with no scroll to bring it back.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.MyPhotoAlbumActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;
import com.velviro.gadget.mypt.view.DropDownListView;
import com.velviro.gadget.mypt.view.FlingScrollLayout;
import com.velviro.gadget.mypt.view.SectionListView;

import java.util.ArrayList;
import java.util.List;

import adapter.ActionBarAdapter;
import album.model.AlbumList;
import app.gallery.EmptyScrollListener;
import app.model2.MediaObject;
import app.model.SortBy;
import app.model.SortOrder;
import app.util2.DateUtil;
import app.util2.GalleryViewHelper;
import app.util2.HtmlEntities;
import app.util2.ScreenUtil;

public class FooterTabFragment extends TabFragment {

    /**
     * Minimum difference between two consecutive scroll offsets before the bar is toggled; smaller
     * moves leave it as it is.
     */
    private static final int BOTTOM_BAR_VISIBLE_THRESHOLD = 30;

    /**
     * Index of the first visible list row at the previous scroll event; offsets are only compared
     * while this stays the same.
     */
    private int mFirstVisibleItem;
    /**
     * Offset from the previous handled scroll event. It is overwritten on every handled event, so
     * a slow scroll that moves less than the threshold per event never toggles the bar.
     */
    private int mLastY;
    /**
     * The view whose tree observer currently holds mOnGlobalLayoutListener, kept so the listener
     * can later be removed from the same observer.
     */
    private View mScrollableView;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    /**
     * While true, scroll events are ignored and show requests are dropped.
     */
    private boolean mInActionMode;
    /**
     * Set between the start and end callbacks of a SectionListView fast scroll; it has the same
     * effect as mInActionMode.
     */
    private boolean mFastScrolling;

    /**
     * Detaches the global-layout listener from the tracked view, if there is one, and clears both
     * references.
     */
    protected void setAbsListViewScrollListenerManager(EmptyScrollListener emptyScrollListener) {
        if (mScrollableView != null) {
            mScrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
            mOnGlobalLayoutListener = null;
            mScrollableView = null;
        }
    }

    /**
     * Returns null, so the fragment has no view unless this method is overridden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        return null;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
    }

    /**
     * getActivity() must be non-null here, so call this only while the fragment is attached.
     */
    protected void onCategoryShow() {
        // Refresh the options menu
        getActivity().supportInvalidateOptionsMenu();
    }

    protected void onCategoryHide() {
        // Refresh the options menu
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Registers direction tracking through setAbsScrollView, then adds fast-scroll handling. With
     * null, it only detaches the previous global-layout listener.
     */
    protected void setSectionListView(SectionListView sectionListView) {
        setAbsScrollView(sectionListView);
        if (sectionListView != null) {
            sectionListView.setOnFastScrollListener(new SectionListView.FastScrollListener() {
                @Override
                public void onFastScrollStart(SectionListView gridView) {
                    // Hiding is never blocked by the flags, so the bar can be hidden before
                    // mFastScrolling is set.
                    setBottomBarVisibility(false);
                    mFastScrolling = true;
                }

                @Override
                public void onFastScrollEnd(SectionListView gridView) {
                    // The flag must be cleared before the show request, because
                    // setBottomBarVisibility drops show requests while it is set.
                    mFastScrolling = false;
                    setBottomBarVisibility(true);
                }
            });
        }
    }

    protected void setInActionMode(boolean status) {
        // The flag is set before the request. Entering action mode hides the bar, since hiding is
        // always allowed. Leaving it clears the flag first so the show goes through, unless a fast
        // scroll is still running.
        mInActionMode = status;
        setBottomBarVisibility(!status);
    }

    /**
     * Hooks direction tracking and a global-layout check onto the given layout and remembers it.
     * With null, it removes the global-layout listener from the previously remembered view.
     */
    protected void setAbsScrollView(FlingScrollLayout scrollView) {
        if (scrollView != null) {
            scrollView.setOnScrollListener(new FlingScrollLayout.OnScrollListener() {
                @Override
                public void onScrollStateChanged(FlingScrollLayout view, int scrollState) {
                }

                @Override
                public void onScroll(FlingScrollLayout view, int scrollY) {
                    if (mFastScrolling) {
                        // do nothing
                    } else if (mInActionMode) {
                        // do nothing
                    } else {
                        // A drop of more than the threshold shows the bar and a rise hides it. For
                        // example, mLastY 200 to scrollY 160 is a 40 drop and shows the bar, 200
                        // to 240 hides it, and 200 to 220 changes nothing.
                        if (mLastY - scrollY > BOTTOM_BAR_VISIBLE_THRESHOLD) {
                            setBottomBarVisibility(true);
                        } else if (scrollY - mLastY > BOTTOM_BAR_VISIBLE_THRESHOLD) {
                            setBottomBarVisibility(false);
                        }
                        // Updated only while neither flag is set, so the first comparison after a
                        // fast scroll or action mode uses the offset from before it began.
                        mLastY = scrollY;
                    }
                }
            });

            mScrollableView = scrollView;
            // Asks to show the bar after any layout pass in which the layout reports it cannot
            // scroll.
            mOnGlobalLayoutListener = createOnGlobalLayoutListener(scrollView);
            mScrollableView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        } else {
            if (mScrollableView != null) {
                mScrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
                mOnGlobalLayoutListener = null;
                mScrollableView = null;
            }
        }
    }

    /**
     * Hide requests always pass; show requests are dropped while fast scrolling or in action mode.
     * The parent fragment must implement Callback or the cast throws ClassCastException, and with
     * no parent fragment the request is ignored.
     */
    protected void setBottomBarVisibility(boolean visibility) {
        if ((mFastScrolling == false) && (mInActionMode == false)) {
            // the bar may be shown or hidden
        } else if (visibility == true) {
            // showing is suppressed while fast scrolling or in action mode
            return;
        }
        if (getParentFragment() != null) {
            ((Callback) getParentFragment()).setBottomBarVisibility(visibility);
        }
    }

    /**
     * Direction tracking for an AbsListView, using the top of its first child as the offset.
     */
    private AbsListView.OnScrollListener getOnScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mFastScrolling) {
                    // do nothing
                } else if (mInActionMode) {
                    // do nothing
                } else {
                    int scrollY = -1;
                    // With no children the offset stays -1.
                    if (view.getChildAt(0) != null) {
                        scrollY = view.getChildAt(0).getTop();
                    }

                    // A child's top is only comparable while the same row is first; when the first
                    // row changes, the values are just stored for the next event. The signs are
                    // the reverse of the layout listener's because the row's top falls as the list
                    // scrolls down, so 0 to -40 on the same row hides the bar.
                    if (mFirstVisibleItem == firstVisibleItem) {
                        if (mLastY - scrollY > BOTTOM_BAR_VISIBLE_THRESHOLD) {
                            setBottomBarVisibility(false);
                        } else if (scrollY - mLastY > BOTTOM_BAR_VISIBLE_THRESHOLD) {
                            setBottomBarVisibility(true);
                        }
                    }
                    mLastY = scrollY;
                    mFirstVisibleItem = firstVisibleItem;
                }
            }
        };
    }

    /**
     * Asks to show the bar after any layout pass in which the list's items all fit without
     * scrolling.
     */
    private ViewTreeObserver.OnGlobalLayoutListener createOnGlobalLayoutListener(final AbsListView listView) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!canScroll(listView)) {
                    setBottomBarVisibility(true);
                }
            }

            private boolean canScroll(AbsListView listView) {
                int itemCount = listView.getCount();
                // An empty list cannot scroll.
                if (itemCount == 0) return false;
                int top = listView.getFirstVisiblePosition();
                int bottom = listView.getLastVisiblePosition();
                // If the first or last item is off screen there is something to scroll to; for
                // example, 20 items with positions 0 to 9 visible returns true.
                if (top > 0 || bottom < itemCount - 1) {
                    return true;
                }
                // All items are visible, so scrolling is possible only if the first child starts
                // above the top padding, or the last child (index bottom - top among the children)
                // ends below the bottom edge less the bottom padding.
                if (listView.getChildAt(top).getTop() - listView.getPaddingTop() < 0
                        || listView.getChildAt(bottom - top).getBottom() > listView.getBottom() - listView.getPaddingBottom()) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * The same check for a FlingScrollLayout, delegating to its own canScroll.
     */
    private ViewTreeObserver.OnGlobalLayoutListener createOnGlobalLayoutListener(final FlingScrollLayout scrollView) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!scrollView.canScroll()) {
                    setBottomBarVisibility(true);
                }
            }
        };
    }

    /**
     * itemGroupType is either a type with the device flag or an AlbumList.ViewType ordinal. For ShotDate and
     * NonshotDate, itemGroupId must parse as a long or NumberFormatException is thrown. Otherwise
     * the caller's title is used, with named HTML entities unescaped.
     */
    protected void setupActionBar(
            ActionBar actionBar,
            int parentGroupType, String parentGroupId,
            int itemGroupType, String itemGroupId,
            String actionBarTitleString
    ) {
        // In this branch itemGroupType is an AlbumList.ViewType ordinal, and titles come from the
        // root list and the album list's display name.
        if (MediaObject.isDeviceFlag(itemGroupType) == false) {
            AlbumList.ViewType viewType = AlbumList.ViewType.fromOrdinal(itemGroupType);
            AlbumList albumList = new AlbumList(viewType);
            if (ScreenUtil.isTablet()) {
                // setDisplayOptions(options, mask) changes only the masked bits. Here home, up and
                // title are turned on and the custom view is turned off, so any custom view set
                // earlier on this action bar is hidden.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                if (viewType == AlbumList.ViewType.AllItems) {
                    actionBar.setTitle(DataCache.getRootList().getMimeTypeValue());
                    actionBar.setSubtitle(albumList.getDisplayName());
                } else if (GalleryViewHelper.isCategoryType(viewType)) {
                    actionBar.setTitle(DataCache.getRootList().getMimeTypeValue());
                    actionBar.setSubtitle(GalleryViewHelper.resolveGroupedView(albumList).getDisplayName());
                } else {
                    // Date groups format the group id as a localized date; the two types differ
                    // only in the boolean passed to the formatter.
                    if (AlbumList.ViewType.ShotDate.equals(albumList.getType())) {
                        actionBarTitleString = DateUtil.formatDateLocalized(Long.parseLong(itemGroupId), true);
                    } else if (AlbumList.ViewType.NonshotDate.equals(albumList.getType())) {
                        actionBarTitleString = DateUtil.formatDateLocalized(Long.parseLong(itemGroupId), false);
                    }
                    actionBar.setTitle(HtmlEntities.unescapeNamedEntities(actionBarTitleString));
                }
            } else {
                if (viewType == AlbumList.ViewType.AllItems) {
                    // Phone all-items view: the mask turns the custom view on and the built-in
                    // title off, so the layout's own title and subtitle fields show instead.
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                    actionBar.setCustomView(R.layout.my_photo_action_bar);
                    ((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title)).setText(DataCache.getRootList().getMimeTypeValue());
                    ((TextView) actionBar.getCustomView().findViewById(R.id.action_bar_subtitle)).setText(albumList.getDisplayName());
                    ((DropDownListView) actionBar.getCustomView()).setAdapter(new ActionBarAdapter(actionBar.getThemedContext(), getActivity().getLayoutInflater()));
                    ((DropDownListView) actionBar.getCustomView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The adapter's items are cast to AlbumList, so ActionBarAdapter must
                            // return AlbumList items.
                            AlbumList albumList = (AlbumList) parent.getAdapter().getItem(position);
                            int numberOfAlbumItems = AlbumList.ViewType.depthOf(albumList.getType());
                            switch (albumList.getType()) {
                                // For these four list types, the cached group albums for the
                                // shot-date descending mode are replaced by one group whose name
                                // and value are both the album key, at the depth found for the
                                // type. Other types go straight to validation.
                                case CameraList:
                                case RatingList:
                                case ShotDateList:
                                case TagList:
                                    List<GroupAlbum> groupAlbums = new ArrayList<GroupAlbum>();
                                    GroupAlbum groupAlbum = new GroupAlbum();
                                    groupAlbum.setGroupName(albumList.getKey());
                                    groupAlbum.setGroupValue(albumList.getKey());
                                    groupAlbums.add(groupAlbum);
                                    DataCache.getCacheStore().replaceGroupAlbumsByMode(
                                            SortBy.ShotDate.getValue(), SortOrder.Desc.getValue(), groupAlbums, numberOfAlbumItems);
                                    break;
                            }
                            // Runs for every selected item, after any replacement above.
                            DataCache.getCacheStore().validateGroupAlbum(albumList.getKey());

                            Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                            // The new activity gets the category list as its parent and the
                            // selected album as its group, the same type and id pairs this method
                            // takes.
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", AlbumList.ViewType.CategoryList.ordinal());
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", AlbumList.ListKind.CategoryList.getValue());
                            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", albumList.getType().ordinal());
                            intent.putExtra("EXTRA_ITEM_GROUP_ID", albumList.getKey());
                            startActivity(intent);
                        }
                    });
                } else if (viewType == AlbumList.ViewType.SnapBridge || viewType == AlbumList.ViewType.UnfindAlbumItems
                        || viewType == AlbumList.ViewType.LatestUpload) {
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                    actionBar.setTitle(DataCache.getRootList().getMimeTypeValue());
                    actionBar.setSubtitle(GalleryViewHelper.resolveGroupedView(albumList).getDisplayName());
                } else {
                    // The remaining phone views follow the same steps as the tablet fallback.
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                    if (AlbumList.ViewType.ShotDate.equals(albumList.getType())) {
                        actionBarTitleString = DateUtil.formatDateLocalized(Long.parseLong(itemGroupId), true);
                    } else if (AlbumList.ViewType.NonshotDate.equals(albumList.getType())) {
                        actionBarTitleString = DateUtil.formatDateLocalized(Long.parseLong(itemGroupId), false);
                    }
                    actionBar.setTitle(HtmlEntities.unescapeNamedEntities(actionBarTitleString));
                }
            }
        } else {
            // Both lookups must return non-null, since getFlags and getTitle are called
            // without checks. The remote title is not unescaped. Tablet and phone take the same
            // steps.
            MediaObject mediaObject = DataCache.loadList(parentGroupType, parentGroupId);
            MediaObject groupObject = DataCache.loadList(itemGroupType, itemGroupId);
            if (ScreenUtil.isTablet()) {
                // Compares the whole flag word to 131073 for equality rather than testing a bit.
                // On a match the parent list's MIME type value is the title; otherwise the
                // caller's title is shown as given.
                if (groupObject.getFlags() == 131073) {
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                    actionBar.setTitle(mediaObject.getMimeTypeValue());
                } else {
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                    actionBar.setTitle(actionBarTitleString);
                }
            } else {
                if (groupObject.getFlags() == 131073) {
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                    actionBar.setTitle(mediaObject.getMimeTypeValue());
                } else {
                    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                    actionBar.setTitle(actionBarTitleString);
                }
            }
        }
    }

    protected void showToast(String string) {
        // Uses the hosting activity as context, so call this only while attached.
        Toast.makeText(getActivity(), string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Implemented by the parent fragment that owns the bottom bar; setBottomBarVisibility casts
     * the parent to it.
     */
    public static interface Callback {
        public abstract void setBottomBarVisibility(boolean visibility);
    }

}
