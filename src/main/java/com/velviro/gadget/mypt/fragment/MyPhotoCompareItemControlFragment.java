/*
 * Shows two photos from one album side by side in a source pane and a destination pane, each with
 * a hidden detail-info panel and a drop-down menu that opens it. onCreate builds the album and the
 * start index from arguments or saved state, onCreateView inflates the layout and adds or
 * reattaches the four child fragments, and onResume restores the dual-zoom flag, the matrix
 * listener and the contextual action bar. While dual zoom is on, touch moves, double taps and
 * matrix changes reported by one pane are passed to the other, so both follow the same gestures.
 * Ending the action bar returns the source pane's current index to the calling activity and
 * finishes it.
 */
package com.velviro.gadget.mypt.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.view.DropDownListView;
import com.velviro.gadget.mypt.view.MyPhotoItemPageView;

import app.util2.ScreenUtil;

import album.model.AlbumList;
import album.model.PhotoItem;

/**
 * Listens to both item fragments and both info fragments; item callbacks tell source from
 * destination by comparing the sender with mSrcItem, and info callbacks by the integer ITEM_ID_SRC
 * or ITEM_ID_DST passed at registration.
 */
public class MyPhotoCompareItemControlFragment extends Fragment implements MyPhotoItemInfoFragment.OnItemInfoListener , MyPhotoCompareItemFragment.OnItemCompareListener , MyPhotoCompareItemFragment.OnMatrixChangeListener {

    /** Intent Argument Key */
    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_ITEM_INDEX = "ARGUMENT_ITEM_INDEX";
    /**
     * The parent group type and id are passed unchanged to each item fragment, while the item
     * group type and id build the album used here.
     */
    public static final String ARGUMENT_PARENT_ITEM_GROUP_TYPE = "ARGUMENT_PARENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_PARENT_ITEM_GROUP_ID = "ARGUMENT_PARENT_ITEM_GROUP_ID";
    /**
     * Ids of the photos first shown in the source and destination panes; they are read only on
     * first creation and are not written to saved state.
     */
    public static final String ARGUMENT_ITEM_ID = "ARGUMENT_ITEM_ID";
    public static final String ARGUMENT_NEXT_ITEM_ID = "ARGUMENT_NEXT_ITEM_ID";

    /**
     * Keys for the values onSaveInstanceState stores and onCreate reads back.
     */
    private static final String STATE_KEY_ITEM_INDEX = "STATE_KEY_ITEM_INDEX";
    private static final String STATE_KEY_IS_DUAL_ZOOM_VISIBLE = "STATE_KEY_IS_DUAL_ZOOM_VISIBLE";

    /**
     * Tags the two sides; each info fragment gets its tag both as a listener id and, as a string,
     * in newInstance, and the open and close callbacks compare against it.
     */
    private static final int ITEM_ID_SRC = 1;
    private static final int ITEM_ID_DST = 2;

    /** Bundle Key */
    public static final String BUNDLE_ITEM_INDEX = "ItemIndex";

    /** Menu item IDs */
    public static final long MENU_ID_DETAIL_INFO = 1;

    /**
     * Built in onCreate; addChild uses its type ordinal, key and count.
     */
    private AlbumList album;
    /**
     * Start position of the source pane; the destination pane starts one position away from it.
     */
    private int mIndex;

    private MyPhotoCompareItemFragment mSrcItem;
    private MyPhotoCompareItemFragment mDstItem;
    private MyPhotoCompareItemInfoFragment mSrcItemInfo;
    private MyPhotoCompareItemInfoFragment mDstItemInfo;
    /**
     * Container views of the two panes, padded and resized when an info panel opens or closes.
     */
    private View mSrcItemView;
    private View mDstItemView;

    /**
     * Non-null while the contextual action bar is shown, so startActionMode refreshes it instead
     * of starting a second one.
     */
    private ActionMode mActionMode;

    /**
     * True while the panes are linked; read by the menu, touch and lock-item logic and kept across
     * recreation.
     */
    private boolean mIsDualZoomVisible;

    private String selectedItemId;
    private String nextItemID;

    /**
     * For each of the four slots, looks up a fragment already in the parent fragment manager by
     * container id; if none is found it creates and adds one, otherwise it detaches and reattaches
     * it so its view is rebuilt into the newly inflated layout. Listeners and target are set in
     * both branches because this instance may be new after recreation.
     */
    private void addChild() {
        mSrcItem = (MyPhotoCompareItemFragment) getParentFragmentManager().findFragmentById(R.id.layout_src_item);
        if (mSrcItem == null) {
            mSrcItem = MyPhotoCompareItemFragment.newInstance(getArguments().getInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE), getArguments().getString(ARGUMENT_PARENT_ITEM_GROUP_ID), album.getType().ordinal(), album.getKey(), mIndex, selectedItemId);
            mSrcItem.setTargetFragment(this, 0);
            getParentFragmentManager().beginTransaction().add(R.id.layout_src_item, mSrcItem).commit();
        } else {
            mSrcItem.setTargetFragment(this, 0);
            getParentFragmentManager().beginTransaction().detach(mSrcItem).attach(mSrcItem).commitAllowingStateLoss();
        }
        mSrcItem.setOnItemCompareListener(this);
        mSrcItemInfo = (MyPhotoCompareItemInfoFragment) getParentFragmentManager().findFragmentById(R.id.item_info_src);
        if (mSrcItemInfo == null) {
            // Info fragments are added hidden; they become visible only through the drop-down
            // menu.
            mSrcItemInfo = MyPhotoCompareItemInfoFragment.newInstance(album.getType().ordinal(), album.getKey(), String.valueOf(ITEM_ID_SRC));
            getParentFragmentManager().beginTransaction().add(R.id.item_info_src, mSrcItemInfo).hide(mSrcItemInfo).commit();
        } else {
            getParentFragmentManager().beginTransaction().detach(mSrcItemInfo).attach(mSrcItemInfo).commitAllowingStateLoss();
        }
        mSrcItemInfo.setItemInfoListener(this, ITEM_ID_SRC);
        mSrcItemInfo.setTargetFragment(this, 0);

        mDstItem = (MyPhotoCompareItemFragment) getParentFragmentManager().findFragmentById(R.id.layout_dst_item);
        if (mDstItem == null) {
            // The destination pane takes the next photo, or the previous one at the end: with 5
            // photos and mIndex 4, index 5 is not below 5, so it becomes 3.
            int index = mIndex + 1;
            if (index >= album.getCount()) {
                index = mIndex - 1;
            }
            mDstItem = MyPhotoCompareItemFragment.newInstance(getArguments().getInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE), getArguments().getString(ARGUMENT_PARENT_ITEM_GROUP_ID), album.getType().ordinal(), album.getKey(), index, nextItemID);
            mDstItem.setTargetFragment(this, 0);
            getParentFragmentManager().beginTransaction().add(R.id.layout_dst_item, mDstItem).commit();
        } else {
            mDstItem.setTargetFragment(this, 0);
            getParentFragmentManager().beginTransaction().detach(mDstItem).attach(mDstItem).commitAllowingStateLoss();
        }
        mDstItem.setOnItemCompareListener(this);
        mDstItemInfo = (MyPhotoCompareItemInfoFragment) getParentFragmentManager().findFragmentById(R.id.item_info_dst);
        if (mDstItemInfo == null) {
            mDstItemInfo = MyPhotoCompareItemInfoFragment.newInstance(album.getType().ordinal(), album.getKey(), String.valueOf(ITEM_ID_DST));
            getParentFragmentManager().beginTransaction().add(R.id.item_info_dst, mDstItemInfo).hide(mDstItemInfo).commit();
        } else {
            getParentFragmentManager().beginTransaction().detach(mDstItemInfo).attach(mDstItemInfo).commitAllowingStateLoss();
        }
        mDstItemInfo.setItemInfoListener(this, ITEM_ID_DST);
        mDstItemInfo.setTargetFragment(this, 0);
    }

    /**
     * Holds one entry, and getItemId reports MENU_ID_DETAIL_INFO for every position, which is the
     * id onOptionsItemSelected checks.
     */
    private static class OverFlowDropDownAdapter extends ArrayAdapter<String> {
        public OverFlowDropDownAdapter(Context context, int resource) {
            super(context, resource, new String[] {
                    context.getString(R.string.detail_info)
                    });
        }

        @Override
        public long getItemId(int position) {
            return MENU_ID_DETAIL_INFO;
        }
    }

    /**
     * Picking an entry hides that pane's menu and routes the choice to that pane's item and info
     * fragments.
     */
    private void createOptionsMenu(View v) {
        final DropDownListView srcMenu = (DropDownListView) v.findViewById(R.id.menu_src);
        createOptionsMenuAdapter(srcMenu);
        srcMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                srcMenu.setVisibility(View.INVISIBLE);
                onOptionsItemSelected(id, ITEM_ID_SRC, mSrcItem, mSrcItemInfo);
            }
        });

        final DropDownListView dstMenu = (DropDownListView) v.findViewById(R.id.menu_dst);
        createOptionsMenuAdapter(dstMenu);
        dstMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dstMenu.setVisibility(View.INVISIBLE);
                onOptionsItemSelected(id, ITEM_ID_DST, mDstItem, mDstItemInfo);
            }
        });
    }

    private void createOptionsMenuAdapter(DropDownListView menu) {
        // The adapter is set only when the view has none, so a view that already has one keeps it.
        if (menu != null && (OverFlowDropDownAdapter) menu.getAdapter() == null) {
            menu.setAdapter(new OverFlowDropDownAdapter(getActivity(), android.R.layout.simple_list_item_1));
        }
    }

    /**
     * Shows the info fragment, starts its show with an argument of 200 (onResume passes 0), and
     * fills it with the photo now in the pane.
     */
    private void onOptionsItemSelected(long id, int target, MyPhotoCompareItemFragment item, MyPhotoItemInfoFragment info) {
        if (id == MENU_ID_DETAIL_INFO) {
            getParentFragmentManager().beginTransaction().show(info).commit();
            info.showItemInfo(200L);
            updateItemInfo(item, info);
        }
    }

    /**
     * Called only when linking is switched on, after the matrix listener is set, so both panes
     * restart before their gestures are mirrored.
     */
    private void resetScale() {
        mSrcItem.getView().reset();
        mDstItem.getView().reset();
    }

    /**
     * Saves only when the pane currently has a photo and its info panel is visible.
     */
    private void saveItemInfoIfNeeded(MyPhotoCompareItemFragment item, MyPhotoItemInfoFragment info) {
        MyPhotoItemPageView pageView = item.getView();
        PhotoItem photoItem = (pageView != null ? pageView.getItem() : null);
        if (photoItem == null || info.isHidden()) {
            return;
        }
        info.saveItemInfoIfNeeded();
    }

    /**
     * The field is what saved state and the callbacks read, and both panes get the same value so
     * they agree.
     */
    private void setDualZoomVisible(boolean visible) {
        mIsDualZoomVisible = visible;
        mSrcItem.setDualZoomVisible(visible);
        mDstItem.setDualZoomVisible(visible);
    }

    /**
     * With linking on, both menus become INVISIBLE and keep their layout space; otherwise each
     * menu shows only while its info panel is hidden and is GONE while it is open.
     */
    private void setMenuVisibility() {
        DropDownListView srcMenu = (DropDownListView) getView().findViewById(R.id.menu_src);
        DropDownListView dstMenu = (DropDownListView) getView().findViewById(R.id.menu_dst);
        if (mIsDualZoomVisible) {
            srcMenu.setVisibility(View.INVISIBLE);
            dstMenu.setVisibility(View.INVISIBLE);
        } else {
            srcMenu.setVisibility(mSrcItemInfo.isHidden() ? View.VISIBLE : View.GONE);
            dstMenu.setVisibility(mDstItemInfo.isHidden() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Passing null unlinks the panes and also clears the limit matrix each one got from the other.
     */
    private void setOnMatrixChangeListener(MyPhotoCompareItemFragment.OnMatrixChangeListener listener) {
        mSrcItem.setOnMatrixChangeListener(listener);
        mDstItem.setOnMatrixChangeListener(listener);
        if (listener == null) {
            mSrcItem.clearLimitMatrix();
            mDstItem.clearLimitMatrix();
        }
    }

    /**
     * Needs the host activity to be an AppCompatActivity; a second call only invalidates the
     * running bar so onPrepareActionMode refreshes its items.
     */
    private void startActionMode() {
        if (mActionMode != null) {
            mActionMode.invalidate();
            return;
        }

        // Start the CAB
        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {

            // With linking on, only lock-off shows; with it off, lock-on shows unless either info
            // panel is open, in which case both lock items are hidden. The drop-down menus are
            // then synced through setMenuVisibility.
            private void refreshLockItem(Menu menu) {
                MenuItem lockOnItem = menu.findItem(R.id.action_dual_lock_on);
                MenuItem lockOffItem = menu.findItem(R.id.action_dual_lock_off);
                if (mIsDualZoomVisible) {
                    lockOnItem.setVisible(false);
                    lockOffItem.setVisible(true);
                } else {
                    lockOnItem.setVisible(true);
                    lockOffItem.setVisible(false);
                    if (!mSrcItemInfo.isHidden()) {
                        lockOnItem.setVisible(false);
                        lockOffItem.setVisible(false);
                    }
                    if (!mDstItemInfo.isHidden()) {
                        lockOnItem.setVisible(false);
                        lockOffItem.setVisible(false);
                    }
                }
                setMenuVisibility();
            }

            // Called when the action mode is created; startActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.setTitle(getString(R.string.compare));

                // Inflate a menu resource providing context menu items
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.compare_cab, menu);
                refreshLockItem(menu);

                return true;
            }

            // Called each time the action mode is shown. Always called after onCreateActionMode, but
            // may be called multiple times if the mode is invalidated.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                refreshLockItem(menu);
                return true;
            }

            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Each lock item acts only when the flag is in the opposite state; invalidate then
                // re-runs refreshLockItem so the other item appears.
                switch (item.getItemId()) {
                    case R.id.action_dual_lock_off:
                        if (mIsDualZoomVisible) {
                            setDualZoomVisible(false);
                            setOnMatrixChangeListener(null);
                            mActionMode.invalidate();
                        }
                        return true;
                    case R.id.action_dual_lock_on:
                        if (!mIsDualZoomVisible) {
                            setDualZoomVisible(true);
                            // Order matters: flag first, then this fragment as matrix listener,
                            // then a reset of both panes.
                            setOnMatrixChangeListener(MyPhotoCompareItemControlFragment.this);
                            resetScale();
                            mActionMode.invalidate();
                        }
                        return true;
                    default:
                        return false;
                }
            }

            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Closing the bar ends the whole screen, returning the source pane's current index
                // under BUNDLE_ITEM_INDEX with RESULT_OK.
                mActionMode = null;

                Intent intent = new Intent();
                Bundle data = new Bundle();
                data.putInt(BUNDLE_ITEM_INDEX, mSrcItem.getCurrentIndex());
                intent.putExtras(data);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
    }

    /**
     * Clears the panel when the pane has no page view or no photo, otherwise shows that photo's
     * details.
     */
    private void updateItemInfo(MyPhotoCompareItemFragment item, MyPhotoItemInfoFragment info) {
        MyPhotoItemPageView view = item.getView();
        PhotoItem photoItem = (view != null ? view.getItem() : null);
        if (photoItem == null) {
            info.clearItemInfo();
        } else {
            info.setItemInfo(photoItem);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Detaching and attaching itself makes onCreateView run again, so the layout for the new
        // configuration is inflated and addChild reattaches the children; commitAllowingStateLoss
        // lets this run even after state was saved.
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a group type argument the album view type defaults to Album.
        album = AlbumList.of(AlbumList.ViewType.fromOrdinal(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE, AlbumList.ViewType.Album.ordinal())), getArguments().getString(ARGUMENT_ITEM_GROUP_ID));

        // On recreation the index and flag come from saved state; the item ids stay null.
        if (savedInstanceState != null) {
            mIndex = savedInstanceState.getInt(STATE_KEY_ITEM_INDEX, mIndex);
            mIsDualZoomVisible = savedInstanceState.getBoolean(STATE_KEY_IS_DUAL_ZOOM_VISIBLE, mIsDualZoomVisible);
        } else {
            mIndex = getArguments().getInt(ARGUMENT_ITEM_INDEX, 0);
            selectedItemId = getArguments().getString(ARGUMENT_ITEM_ID, null);
            nextItemID = getArguments().getString(ARGUMENT_NEXT_ITEM_ID, null);
            mIsDualZoomVisible = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View searchLayout = inflater.inflate(R.layout.fragment_compare, container, false);

        mSrcItemView = searchLayout.findViewById(R.id.layout_src_item);
        mDstItemView = searchLayout.findViewById(R.id.layout_dst_item);

        // The pane containers must be found before addChild and the menus are wired after it, all
        // on the new layout.
        addChild();
        createOptionsMenu(searchLayout);
        return searchLayout;
    }

    @Override
    public void onDoubleTap(MyPhotoCompareItemFragment item, MotionEvent e) {
        // With linking on, a double tap on one pane is replayed on the other; with it off nothing
        // is forwarded.
        boolean isSrc = mSrcItem.equals(item);
        if (mIsDualZoomVisible) {
            (isSrc ? mDstItem : mSrcItem).onDualScale(e);
        }
    }

    @Override
    public void onItemInfoCloseEnd(int itemId) {
        // In landscape the pane gets bottom padding and full height, in portrait side padding and
        // full width; its menu reappears and the action bar is invalidated so the lock items come
        // back.
        int hide = (int) getResources().getDimension(R.dimen.compare_options_menu_hide_size);
        if (itemId == ITEM_ID_SRC) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mSrcItemView.setPadding(0, 0, 0, hide);
                mSrcItemView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                mSrcItemView.setPadding(hide, 0, hide, 0);
                mSrcItemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            DropDownListView srcMenu = (DropDownListView) getView().findViewById(R.id.menu_src);
            srcMenu.setVisibility(View.VISIBLE);
        } else if (itemId == ITEM_ID_DST) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mDstItemView.setPadding(0, 0, 0, hide);
                mDstItemView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                mDstItemView.setPadding(hide, 0, hide, 0);
                mDstItemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            DropDownListView dstMenu = (DropDownListView) getView().findViewById(R.id.menu_dst);
            dstMenu.setVisibility(View.VISIBLE);
        }
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }
    @Override
    public void onItemInfoOpenEnd(int itemId) {
        // Shrinks the pane beside the opened panel: half the screen height in landscape, or in
        // portrait the screen width divided by 5 then times 3, so 1080 gives 648. The pane's menu
        // is removed and the action bar refreshed, which hides the lock items.
        int show = (int) getResources().getDimension(R.dimen.compare_options_menu_show_size);
        if (itemId == ITEM_ID_SRC) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mSrcItemView.setPadding(0, 0, 0, show);
                mSrcItemView.getLayoutParams().height = ScreenUtil.getScreenHeight() / 2;
            } else {
                mSrcItemView.setPadding(show, 0, show, 0);
                float width = ScreenUtil.getScreenWidth() / 5 * 3f;
                mSrcItemView.getLayoutParams().width = (int) width;
            }
            DropDownListView srcMenu = (DropDownListView) getView().findViewById(R.id.menu_src);
            srcMenu.setVisibility(View.GONE);
        } else if (itemId == ITEM_ID_DST) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mDstItemView.setPadding(0, 0, 0, show);
                mDstItemView.getLayoutParams().height = ScreenUtil.getScreenHeight() / 2;
            } else {
                mDstItemView.setPadding(show, 0, show, 0);
                float width = ScreenUtil.getScreenWidth() / 5 * 3f;
                mDstItemView.getLayoutParams().width = (int) width;
            }
            DropDownListView dstMenu = (DropDownListView) getView().findViewById(R.id.menu_dst);
            dstMenu.setVisibility(View.GONE);
        }
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    @Override
    public void onMatrixChange(MyPhotoCompareItemFragment item, Matrix matrix, int width, int height, int right, int bottom) {
        // The moved pane's matrix and bounds become the other pane's limit matrix; only called
        // while linking is on, since the listener is otherwise null.
        boolean isSrc = mSrcItem.equals(item);
        (isSrc ? mDstItem : mSrcItem).setLimitMatrix(matrix, width, height, right, bottom);
    }

    @Override
    public void onPageSelected(MyPhotoCompareItemFragment item) {
        // Saves the info panel of the pane that reported the page change.
        boolean isSrc = mSrcItem.equals(item);
        saveItemInfoIfNeeded((isSrc ? mSrcItem : mDstItem), (isSrc ? mSrcItemInfo : mDstItemInfo));
    }

    @Override
    public void onPageUpdated(MyPhotoCompareItemFragment item, boolean success) {
        // Refreshes the panel only when the page loaded and its panel is visible.
        boolean isSrc = mSrcItem.equals(item);
        MyPhotoCompareItemFragment comparePhotoItem = (isSrc ? mSrcItem : mDstItem);
        MyPhotoCompareItemInfoFragment comparePhotoItemInfo = (isSrc ? mSrcItemInfo : mDstItemInfo);
        if (success && !comparePhotoItemInfo.isHidden()) {
            updateItemInfo(comparePhotoItem, comparePhotoItemInfo);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag and matrix listener are pushed again because the child fragments may be new
        // instances; then the action bar is started or refreshed.
        setDualZoomVisible(mIsDualZoomVisible);
        setOnMatrixChangeListener((mIsDualZoomVisible ? this : null));
        startActionMode();

        mSrcItemInfo.setDirection(getResources().getString(R.string.compare_item_info_direction));
        mDstItemInfo.setDirection(getResources().getString(R.string.compare_item_info_direction));
        // Info panels left open reapply their open layout, and showItemInfo gets 0 instead of the
        // menu's 200.
        if (mSrcItemInfo != null && !mSrcItemInfo.isHidden()) {
            onItemInfoOpenEnd(MyPhotoCompareItemControlFragment.ITEM_ID_SRC);
            mSrcItemInfo.showItemInfo(0L);
        }
        if (mDstItemInfo != null && !mDstItemInfo.isHidden()) {
            onItemInfoOpenEnd(MyPhotoCompareItemControlFragment.ITEM_ID_DST);
            mDstItemInfo.showItemInfo(0L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index and flag are saved; the child fragments are found again in the parent
        // fragment manager.
        outState.putInt(STATE_KEY_ITEM_INDEX, mIndex);
        outState.putBoolean(STATE_KEY_IS_DUAL_ZOOM_VISIBLE, mIsDualZoomVisible);
    }

    @Override
    public void onTouchEvent(MyPhotoCompareItemFragment item, MotionEvent e) {
        // With linking on, each touch on one pane is replayed as a move on the other.
        boolean isSrc = mSrcItem.equals(item);
        if (mIsDualZoomVisible) {
            (isSrc ? mDstItem : mSrcItem).onDualMove(e);
        }
    }
}
