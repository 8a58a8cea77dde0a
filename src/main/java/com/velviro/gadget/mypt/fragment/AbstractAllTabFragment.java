/*
 * Hosts one child FooterTabFragment in R.id.album_content and swaps it among grid, flow and map
 * from a bottom bar. onCreate settles the title text and the opening tab, and onCreateView reuses
 * or creates the child. replaceFooterTab swaps the child and stores the choice in DataCache as the
 * last view index, which onResume reads back. Menu visibility, the user-visible hint and the
 * current-page state are forwarded to whichever child is current.
 */
package com.velviro.gadget.mypt.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;

import album.model.AlbumList;

import app.model2.BrowseState;
import app.model2.MediaObject;
import app.util2.DateUtil;

public abstract class AbstractAllTabFragment extends TabFragment implements View.OnClickListener, FooterTabFragment.Callback {

    /**
     * An index into this array is a footer tab index: 0 is grid, 1 is flow, 2 is map. onClick, the
     * label colouring and the saved view index all rely on this order.
     */
    static final int[] VIEW_IDS = {R.id.grid, R.id.flow, R.id.map};

    View bottomBar;
    /**
     * Last state requested through setBottomBarVisibility; reset to true whenever the view is
     * built.
     */
    boolean bottomBarVisibility;
    FooterTabFragment currentFooterTabFragment;
    /**
     * Index into VIEW_IDS of the child on screen, kept in step with currentFooterTabFragment.
     */
    int currentFooterTabId;
    String displayName;
    boolean menuVisible;

    /**
     * Selecting the tab already shown does nothing, so no fragment is rebuilt.
     */
    private void replaceFooterTabIfNeeded(int tabIndex) {
        if (currentFooterTabId != tabIndex) {
            replaceFooterTab(tabIndex);
        }
    }

    public abstract FooterTabFragment createFooterTab(int tabIndex);

    String getDestinationItemGroupId() {
        return getArguments().getString("ARGUMENT_DESTINATION_ITEM_GROUP_ID");
    }

    int getDestinationItemGroupType() {
        return getArguments().getInt("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE");
    }

    String getItemGroupId() {
        return getArguments().getString("ARGUMENT_ITEM_GROUP_ID");
    }

    int getItemGroupType() {
        return getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE");
    }

    String getParentItemGroupId() {
        return getArguments().getString("ARGUMENT_PARENT_ITEM_GROUP_ID");
    }

    int getParentItemGroupType() {
        return getArguments().getInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE");
    }

    @Override
    public void onClick(View view) {
        // A click on R.id.map, for example, stops the loop at 2 and requests tab 2; ids not found
        // fall through and do nothing.
        for (int i = 0; i < VIEW_IDS.length; i++) {
            if (VIEW_IDS[i] == view.getId()) {
                replaceFooterTabIfNeeded(i);
                return;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the height from resources so the bar uses the dimension for the new
        // configuration.
        bottomBar.getLayoutParams().height = (int) getResources().getDimension(R.dimen.bottom_bar_height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String displayName;
        // A fresh start derives the title, while a recreation reuses the saved one.
        if (savedInstanceState == null) {
            MediaObject item = DataCache.loadList(getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE", 65548), getArguments().getString("ARGUMENT_ITEM_GROUP_ID"));
            if (item != null) {
                displayName = item.getMimeTypeValue();
            } else {
                AlbumList.ViewType viewtype = AlbumList.ViewType.fromOrdinal(getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE", 65548));
                switch (viewtype) {
                    case Camera:
                    case Tag:
                    case Rating:
                        // For these view types the destination id is itself the title text.
                        displayName = getArguments().getString("ARGUMENT_DESTINATION_ITEM_GROUP_ID");
                        break;
                    case ShotDate:
                    case NonshotDate:
                        // The item group id must parse as a long here, or parseLong throws
                        // NumberFormatException.
                        displayName = DateUtil.formatDateLocalized(Long.parseLong(getArguments().getString("ARGUMENT_ITEM_GROUP_ID")), DateUtil.isShotDateType(viewtype));
                        break;
                    default:
                        displayName = new AlbumList(AlbumList.ViewType.fromOrdinal(getArguments().getInt("ARGUMENT_ITEM_GROUP_TYPE", AlbumList.ViewType.AllItems.ordinal()))).getDisplayName();
                        break;
                }
            }
        } else {
            displayName = savedInstanceState.getString("STATE_KEY_DISPLAY_NAME");
        }
        this.displayName = displayName;
        // Saved state wins. Otherwise service and device destinations open tab 0, grid, and any
        // other destination reopens the last view index from DataCache.
        currentFooterTabId = savedInstanceState != null ? savedInstanceState.getInt("STATE_KEY_CHILD") : (MediaObject.isServiceFlag(getDestinationItemGroupType()) || MediaObject.isDeviceFlag(getDestinationItemGroupType())) ? 0 : DataCache.getLastViewInfo().getViewIndex();
        menuVisible = savedInstanceState == null || savedInstanceState.getBoolean("STATE_KEY_MENU_VISIBLE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_photo_album, container, false);
        bottomBar = rootView.findViewById(R.id.bottom_bar);
        bottomBarVisibility = true;
        rootView.findViewById(R.id.grid).setOnClickListener(this);
        rootView.findViewById(R.id.flow).setOnClickListener(this);
        rootView.findViewById(R.id.map).setOnClickListener(this);
        FooterTabFragment content = (FooterTabFragment) getChildFragmentManager().findFragmentById(R.id.album_content);
        // After recreation the child manager has already restored the child, so it is reset rather
        // than added a second time.
        if (content == null) {
            content = createFooterTab(currentFooterTabId);
            getChildFragmentManager().beginTransaction().add(R.id.album_content, content).commit();
            // Runs the add at once so the child exists before the calls below configure it.
            getChildFragmentManager().executePendingTransactions();
        } else {
            resetFooterTabFragment(content);
        }
        content.setMenuVisibility(menuVisible);
        content.setUserVisibleHint(getUserVisibleHint());
        content.setCurrentPage(isCurrentPage());
        ((TextView) bottomBar.findViewById(VIEW_IDS[currentFooterTabId])).setTextColor(Color.WHITE);
        ((TextView) bottomBar.findViewById(VIEW_IDS[currentFooterTabId])).setTextColor(ContextCompat.getColor(getContext(), R.color.text_activated));
        currentFooterTabFragment = content;
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Follows a view index changed elsewhere: if map was chosen on another screen, 2 is stored
        // and this page switches to map on return.
        if (!(MediaObject.isServiceFlag(getDestinationItemGroupType()) || MediaObject.isDeviceFlag(getDestinationItemGroupType()))) {
            replaceFooterTabIfNeeded(DataCache.getLastViewInfo().getViewIndex());
        }
    }

    public void replaceFooterTab(int tabIndex) {
        // The outgoing child leaves menus and paging first, so it stops contributing once
        // replaced.
        currentFooterTabFragment.setMenuVisibility(false);
        currentFooterTabFragment.setUserVisibleHint(false);
        currentFooterTabFragment.setCurrentPage(false);
        FooterTabFragment newTermFragment = createFooterTab(tabIndex);
        getChildFragmentManager().beginTransaction().replace(R.id.album_content, newTermFragment).commit();
        getChildFragmentManager().executePendingTransactions();
        newTermFragment.setMenuVisibility(menuVisible);
        newTermFragment.setUserVisibleHint(getUserVisibleHint());
        // The new child is marked current unconditionally, unlike in onCreateView, which copies
        // isCurrentPage.
        newTermFragment.setCurrentPage(true);
        ((TextView) bottomBar.findViewById(VIEW_IDS[currentFooterTabId])).setTextColor(Color.WHITE);
        ((TextView) bottomBar.findViewById(VIEW_IDS[tabIndex])).setTextColor(ContextCompat.getColor(getContext(), R.color.text_activated));
        // Assigned only after the old label was whitened, because that line reads the previous
        // index; going from 0 to 2 whitens grid and highlights map.
        currentFooterTabId = tabIndex;
        currentFooterTabFragment = newTermFragment;
        // Persisting the index lets onResume and later onCreate calls reopen this tab.
        BrowseState settings = DataCache.getLastViewInfo();
        settings.setViewIndex(tabIndex);
        DataCache.setLastViewInfo(settings);
    }

    /**
     * Called from onCreateView when the child manager already holds a child.
     */
    abstract void resetFooterTabFragment(FooterTabFragment fragment);

    @Override
    public void setBottomBarVisibility(boolean visibility) {
        // Repeating the current state returns early, so the animation does not replay.
        if (bottomBarVisibility == visibility) {
            return;
        }
        bottomBarVisibility = visibility;
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), visibility ? R.animator.bottom_bar_visible : R.animator.bottom_bar_invisible);
        animator.setTarget(bottomBar);
        animator.start();
    }

    @Override
    public void setCurrentPage(boolean currentPage) {
        super.setCurrentPage(currentPage);
        // The field stays null until onCreateView, which then copies isCurrentPage itself.
        if (currentFooterTabFragment != null) {
            currentFooterTabFragment.setCurrentPage(currentPage);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Stored even without a child, so onCreateView and replaceFooterTab can pass it on.
        this.menuVisible = menuVisible;
        if (currentFooterTabFragment != null) {
            currentFooterTabFragment.setMenuVisibility(menuVisible);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Forwarded only to an existing child; a new child reads getUserVisibleHint when it is
        // created.
        if (currentFooterTabFragment != null) {
            currentFooterTabFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

}
