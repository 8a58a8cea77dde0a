/*
 * Shows a list of album categories in a slide-in panel and reacts to taps on them. Tapping an
 * all-items, upload-based or root-items category runs an API task and, when it returns NSSCS00001,
 * marks the row active and reports the choice to the parent MyPhotoAllFragment. Tapping any other
 * category caches the chosen group and replaces this fragment with a CategoryListItemFragment on
 * the back stack. setVisible drives show and hide animations, and the shared mAnimator and
 * mAnimatorListener make sure a hide is applied only when its animation ends. The parent fragment
 * must implement Listener, because show and hide cast it.
 */
package com.velviro.gadget.mypt.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;

import app.model.ApiResult;
import app.model.SortBy;
import app.model.SortOrder;
import app.model2.BrowseState;
import app.nis.request.AllItemsTask;
import app.nis.request.ApiTask;
import app.nis.request.GetRootItemsTask;
import adapter.ActionBarAdapter;
import app.util2.ErrorDialogs;
import app.util2.SortHelper;
import album.model.AlbumGroup;
import album.model.AlbumList;

import java.util.ArrayList;
import java.util.List;

public class CategoryListFragment extends Fragment {

    /**
     * Back stack entry name used when drilling down into a category, equal to this class's fully
     * qualified name.
     */
    public static final String CATEGORY_LIST_BACK_STACK = CategoryListFragment.class.getName();
    private static final String ARGUMENT_PARENT_ITEM_GROUP_TYPE = "ARGUMENT_PARENT_ITEM_GROUP_TYPE";
    private static final String ARGUMENT_PARENT_ITEM_GROUP_ID = "ARGUMENT_PARENT_ITEM_GROUP_ID";
    private static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    private static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    private static final String STATE_KEY_ACTIVE_POSITION = "STATE_KEY_ACTIVE_POSITION";
    /**
     * Animation configuration
     */
    private Animator mAnimator;

    /**
     * Instance information
     */
    private View mRootView;

    /**
     * Thumb view; tapping it starts the hide animation, and its bottom padding is reapplied on
     * configuration changes.
     */
    private View mThumbView;

    /**
     * Index of the highlighted row, or -1 when none; it is saved in onSaveInstanceState and
     * restored in onCreate.
     */
    private int mActivePosition;

    /**
     * Category items
     */
    private AlbumGroup albumLists;

    /**
     * Adapter built in onCreateView; click handlers read the tapped AlbumList from it by position.
     */
    private ActionBarAdapter mAdapter;

    /**
     * Child fragment created on drill-down; null until a non-API category is tapped, and shown
     * again by show() if it is hidden.
     */
    private CategoryListItemFragment fragment;

    /**
     * Last API task started from a tap; each new tap overwrites it.
     */
    private ApiTask nisLogic;

    /**
     * Packs the four values into the arguments bundle, sized for four entries. In this class only
     * the item group type and item group id are read back.
     */
    public static CategoryListFragment newInstance(int parentItemViewType, String parentItemId, int itemViewType, String itemId) {
        Bundle args = new Bundle(4);
        args.putInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE, parentItemViewType);
        args.putString(ARGUMENT_PARENT_ITEM_GROUP_ID, parentItemId);
        args.putInt(ARGUMENT_ITEM_GROUP_TYPE, itemViewType);
        args.putString(ARGUMENT_ITEM_GROUP_ID, itemId);
        CategoryListFragment fragment = new CategoryListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs the show transaction at once so the fragment is visible before the child fragment is
     * shown and the parent is notified.
     */
    private void show() {
        getParentFragmentManager().beginTransaction().show(this).commitAllowingStateLoss();
        getParentFragmentManager().executePendingTransactions();

        if ((fragment != null) && fragment.isHidden()) {
            fragment.show();
        }

        ((Listener) getParentFragment()).onShow(this);
    }

    /**
     * Commits the hide at once and then notifies the parent, so the parent's onHide sees the
     * fragment already hidden.
     */
    private void hide() {
        getParentFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
        getParentFragmentManager().executePendingTransactions();
        ((Listener) getParentFragment()).onHide(this);
    }

    public CategoryListItemFragment getCategoryListItemFragment() {
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Reapplies only the bottom padding from the dimension resource, which may differ per
        // configuration; this needs mThumbView, so onCreateView must have run.
        mThumbView.setPadding(mThumbView.getPaddingLeft(),
                mThumbView.getPaddingTop(),
                mThumbView.getPaddingRight(),
                getResources().getDimensionPixelSize(R.dimen.category_slidebar_thumb_padding_bottom));
    }

    /**
     * Callbacks
     */
    public interface Listener {
        void onShow(CategoryListFragment fragment);

        void onHide(CategoryListFragment fragment);
    }

    /**
     * Hides this fragment once the hide animation has ended.
     */
    private final Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animator) {
        }

        // Only hide animations carry this listener, so reaching the end of one hides the fragment.
        @Override
        public void onAnimationEnd(Animator animator) {
            hide();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads ARGUMENT_ITEM_GROUP_TYPE, not the parent type, despite the variable name, and
        // falls back to the Album ordinal when the argument is absent.
        AlbumList.ViewType parentItemViewType = AlbumList.ViewType.fromOrdinal(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE, AlbumList.ViewType.Album.ordinal()));
        // The group starts with an empty list and unload() is called on it; its type is later
        // passed to the parent and the child fragment.
        albumLists = AlbumGroup.createList(parentItemViewType, new ArrayList<>());
        albumLists.unload();

        // No animation runs when the fragment is first created.
        mAnimator = null;

        // Without a saved position the fragment starts with -1, meaning no active item.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(STATE_KEY_ACTIVE_POSITION)) {
            mActivePosition = savedInstanceState.getInt(STATE_KEY_ACTIVE_POSITION);
        } else {
            mActivePosition = -1;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_category_list, container, false);

        // Initialize the list
        final ListView listView = mRootView.findViewById(R.id.listView);

        // The adapter takes its item type from the last view info in DataCache, so the list
        // reflects the last browsed mode.
        mAdapter = new ActionBarAdapter(getActivity(), inflater);
        BrowseState st = DataCache.getLastViewInfo();

        mAdapter.setItemType(st.getItemType());
        listView.setAdapter(mAdapter);

        // Register the listener for item selections.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final AlbumList selectedCategoryItem = mAdapter.getItem(position);
                // Sets the lowest bit of the depth, so a depth of 2 gives 3 and a depth of 3 stays
                // 3. The flag is used only when caching group albums in the default branch.
                int viewTypeFlag = AlbumList.ViewType.depthOf(selectedCategoryItem.getType()) | 1;
                switch (selectedCategoryItem.getType()) {
                    case AllItems:
                    case SnapBridge:
                    case LatestUpload:
                        // AllItems keeps a null list mode; SnapBridge and LatestUpload each pick
                        // their matching mode.
                        AllItemsTask.ListMode listMode = null;
                        if (selectedCategoryItem.getType() == AlbumList.ViewType.SnapBridge) {
                            listMode = AllItemsTask.ListMode.SnapBridge;
                        } else if (selectedCategoryItem.getType() == AlbumList.ViewType.LatestUpload) {
                            listMode = AllItemsTask.ListMode.LatestUpload;
                        }
                        nisLogic = new AllItemsTask(selectedCategoryItem.getGrouping(), selectedCategoryItem.getSortOrder(), listMode, selectedCategoryItem);
                        nisLogic.execute(new ApiTask.Callback() {
                            @Override
                            public void onResult(ApiResult.ResultCode resultCode, String returnCode, NisAPIResponse response) {
                                // The highlight and mActivePosition change only after this
                                // callback, so a failed request leaves the earlier selection in
                                // place.
                                if (resultCode.equals(ApiResult.ResultCode.SUCCESS)) {
                                    switch (returnCode) {
                                        case "NSSCS00001":
                                            // Update an active item position
                                            mAdapter.setActivePosition(position);
                                            mActivePosition = position;

                                            // Store selected category item
                                            ((MyPhotoAllFragment) getParentFragment()).onSelectCategoryItem(albumLists.getType(), getArguments().getString(ARGUMENT_ITEM_GROUP_ID),
                                                    selectedCategoryItem.getType(), selectedCategoryItem.getName());
                                            break;
                                        // Any other return code shows an API error dialog chosen
                                        // by that code.
                                        default: {
                                            ErrorDialogs.showApiErrorDialogByName(CategoryListFragment.this, returnCode, 0, true);
                                        }
                                        break;
                                    }
                                } else {
                                    // A non-success result code shows a dialog chosen by the
                                    // result type.
                                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), resultCode);
                                }
                            }
                        });
                        // The task gets its callback first and is then queued, and onPause cancels
                        // queued tasks, so a paused fragment gets no late result.
                        ApiTask.enqueue(nisLogic);
                        break;
                    case UnfindAlbumItems:
                        // Same handling as the branch above, but the request is a root-items task
                        // with no list mode.
                        nisLogic = new GetRootItemsTask(selectedCategoryItem.getGrouping(), selectedCategoryItem.getSortOrder(), selectedCategoryItem);
                        nisLogic.execute(new ApiTask.Callback() {
                            @Override
                            public void onResult(ApiResult.ResultCode resultCode, String returnCode, NisAPIResponse response) {
                                if (resultCode.equals(ApiResult.ResultCode.SUCCESS)) {
                                    switch (returnCode) {
                                        case "NSSCS00001":
                                            // Update an active item position
                                            mAdapter.setActivePosition(position);
                                            mActivePosition = position;

                                            // Store selected category item
                                            ((MyPhotoAllFragment) getParentFragment()).onSelectCategoryItem(albumLists.getType(), getArguments().getString(ARGUMENT_ITEM_GROUP_ID),
                                                    selectedCategoryItem.getType(), selectedCategoryItem.getName());
                                            break;
                                        default: {
                                            ErrorDialogs.showApiErrorDialogByName(CategoryListFragment.this, returnCode, 0, true);
                                        }
                                        break;
                                    }
                                } else {
                                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), resultCode);
                                }
                            }
                        });
                        ApiTask.enqueue(nisLogic);
                        break;
                    // Categories here are opened locally, without an API call.
                    default:
                        switch (selectedCategoryItem.getType()) {
                            case CameraList:
                            case ShotDateList:
                            case NonshotDateList:
                            case TagList:
                            case RatingList: {
                                // These five list types cache one GroupAlbum whose name and value
                                // are both the category name, keyed by the type's default sort
                                // key, sort order and viewTypeFlag.
                                SortBy key = SortHelper.getDefaultSortKey(selectedCategoryItem.getType());
                                SortOrder order = SortHelper.getDefaultSortOrder(selectedCategoryItem.getType());

                                // Save last selected album information
                                List<GroupAlbum> lastGroupAlbums = new ArrayList<GroupAlbum>();
                                GroupAlbum lastGroupAlbum = new GroupAlbum();
                                lastGroupAlbum.setGroupName(selectedCategoryItem.getName());
                                lastGroupAlbum.setGroupValue(selectedCategoryItem.getName());
                                lastGroupAlbums.add(lastGroupAlbum);
                                DataCache.getCacheStore().replaceGroupAlbumsByMode(key.getValue(), order.getValue(), lastGroupAlbums, viewTypeFlag);
                                break;
                            }
                        }
                        // The group is marked valid for every type reaching the default branch, including ones
                        // not in the inner switch.
                        DataCache.getCacheStore().validateGroupAlbum(selectedCategoryItem.getName());
                        // The child fragment gets this fragment, the group type, the item group
                        // id, and the tapped category's type and name.
                        fragment = CategoryListItemFragment.newInstance(CategoryListFragment.this, albumLists.getType(), getArguments().getString(ARGUMENT_ITEM_GROUP_ID),
                                selectedCategoryItem.getType(), selectedCategoryItem.getName());
                        // Replaces this fragment in its own container and adds the transaction to
                        // the back stack, so pressing Back returns to the category list.
                        getParentFragmentManager().beginTransaction().replace(getId(), fragment).addToBackStack(CATEGORY_LIST_BACK_STACK).commit();
                        break;
                }
            }
        });

        mThumbView = mRootView.findViewById(R.id.thumb);
        mThumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The thumb hides the panel with an animation.
                setVisible(false);
            }
        });

        return mRootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Once hidden, the listener is taken off any remaining animator so it cannot call hide()
        // again; the reference is then dropped in every case.
        if ((mAnimator != null) && hidden) {
            mAnimator.removeListener(mAnimatorListener);
        }

        mAnimator = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending API work is cancelled so its callbacks do not update this fragment or show
        // dialogs while it is paused.
        ApiTask.cancelAll();

        // A first listener equal to mAnimatorListener means a hide animation is running, so it is
        // detached and the fragment is hidden at once, without waiting for the animation.
        if ((mAnimator != null) && (mAnimator.getListeners() != null)) {
            if (mAnimator.getListeners().get(0).equals(mAnimatorListener)) {
                mAnimator.removeListener(mAnimatorListener);
                setVisible(false, false);
            }
        }

        mAnimator = null;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Store the active category item position
        state.putInt(STATE_KEY_ACTIVE_POSITION, mActivePosition);
    }

    /**
     * Animates by default.
     */
    public void setVisible(boolean visible) {
        // Set visible
        setVisible(visible, true);
    }

    public void setVisible(boolean visible, boolean startAnimation) {
        // Visible and invisible use different animator resources; both target the root view.
        if (startAnimation) {
            // Load animation
            int animatorId = (visible ? R.animator.category_list_visible : R.animator.category_list_invisible);
            if (mAnimator != null) {
                // The listener is removed before cancel(), because cancelling an animator also
                // reports its end, which would otherwise run hide() from a cancelled hide
                // animation.
                mAnimator.removeListener(mAnimatorListener);
                mAnimator.cancel();
            }
            mAnimator = AnimatorInflater.loadAnimator(this.getActivity(), animatorId);
            mAnimator.setTarget(mRootView);
            mAnimator.start();

            // A hide waits for the animation to finish, while a show commits at once so the
            // visible animation plays on a shown view.
            if (!visible) {
                mAnimator.addListener(mAnimatorListener);
            } else {
                show();
            }
        } else {
            // Without animation, the show or hide transaction is committed at once.
            if (!visible) {
                hide();
            } else {
                show();
            }
        }
    }
}
