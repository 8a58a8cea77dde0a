/*
 * Hosts the photo list for the "all" tab as one of three child footer-tab fragments (grid, flow or
 * map), each built from item-group identifiers kept in this fragment's argument Bundle. When a
 * list is empty, the album content is swapped for a description panel whose icon, text and action
 * button depend on the list's ViewType. On tablets a second description panel and a child
 * category-list fragment are added. Picking a category rewrites the arguments, rebuilds the
 * current footer tab and records the choice in DataCache. The panel's update link re-fetches items
 * with an AllItemsTask, whose callback either refreshes the category list or makes the current
 * child reload. View fields are assigned only in onCreateView, so the show and hide methods depend
 * on it having run.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.MyPhotoAlbumActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;

import app.nis.request.AllItemsTask;
import app.nis.request.ApiTask;

import app.broadcast.ConnectivityReceiver;

import java.util.Locale;

import app.util2.ScreenUtil;
import app.util2.ErrorDialogs;
import app.util2.FragmentHelper;

import app.model2.BrowseState;

import app.model.ApiResult;

import album.model.AlbumList;

/**
 * Also receives show and hide callbacks from its child CategoryListFragment through
 * CategoryListFragment.Listener.
 */
public class MyPhotoAllFragment extends AbstractAllTabFragment implements CategoryListFragment.Listener {
    /**
     * Saved-state key under which onSaveInstanceState stores the result of isCategoryVisible().
     */
    private static final String STATE_KEY_IS_CATEGORY_VISIBLE = "STATE_KEY_IS_CATEGORY_VISIBLE";

    /**
     * Fixed in onCreate from ScreenUtil. It decides whether the category panel fields and the
     * category list fragment are created at all.
     */
    private boolean isTablet = false;

    /* View */
    public CategoryListFragment categoryListFragment;
    FrameLayout albumContent;
    /**
     * noCategoryLayout is assigned only on tablets and stays null on phones, so the code that
     * touches it checks isTablet or null first.
     */
    ScrollView noImageLayout, noCategoryLayout;
    ImageView noImage, noCategory;
    TextView organizedImage, goodOrganization;
    TextView comment, commentOfCategory;
    TextView update, updateOfCategory;
    TextView execution, executionOfCategory;

    /**
     * Set to true by the update link so the next childFragmentItemsUpdate unloads the cached album
     * before reloading. It is cleared after that reload, on every error path of getAllItems, and
     * when hideDescriptionContent(true) finds no media.
     */
    private boolean updateItemFlg;

    /**
     * The child most recently created by createFooterTab or handed over by resetFooterTabFragment.
     * The switch in childFragmentItemsUpdate casts it according to currentFooterTabId.
     */
    private FooterTabFragment footerTabFragment;
    ApiTask nisLogic;
    public MyPhotoAllFragment() {
        // Required empty public constructor
    }

    /**
     * Enum values are stored by ordinal, so readers must compare them with ordinal() rather than
     * with the enum. size is only the Bundle's initial capacity: 6 for these six keys, or 9 when
     * the three send keys are added afterwards.
     */
    public static Bundle getCommonArguments(@NonNull AlbumList.ViewType parentItemGroupType,
                                               @NonNull String parentItemGroupId,
                                               @NonNull AlbumList.ViewType itemGroupType,
                                               @NonNull String itemGroupId,
                                               int destinationItemGroupType,
                                               @NonNull String destinationItemGroupId,
                                               int size){
        Bundle arguments = new Bundle(size);
        arguments.putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType.ordinal());
        arguments.putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);

        arguments.putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType.ordinal());
        arguments.putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);
        arguments.putInt("ARGUMENT_DESTINATION_ITEM_GROUP_TYPE", destinationItemGroupType);
        arguments.putString("ARGUMENT_DESTINATION_ITEM_GROUP_ID", destinationItemGroupId);
        return arguments;
    }

    /**
     * Returns null when the fragment was built by the six-argument newInstance, because
     * Bundle.getString yields null for an absent key. That null is passed on to
     * MyPhotoGridFragment.newInstance.
     */
    private String getSendAction(){
        return getArguments().getString("ARGUMENT_SEND_ACTION");
    }

    private String getSendCategory(){
        return getArguments().getString("ARGUMENT_SEND_CATEGORY");
    }

    private String getSendLabel(){
        return getArguments().getString("ARGUMENT_SEND_LABEL");
    }

    /**
     * True when any of the four stored values differs. For example, the same parent with a
     * different itemGroupId returns true, while an identical selection returns false and lets
     * onSelectCategoryItem stop early.
     */
    private boolean needUpdateArguments(AlbumList.ViewType parentItemGroupType, String parentItemGroupId, AlbumList.ViewType itemGroupType, String itemGroupId){
        return (getParentItemGroupType() != parentItemGroupType.ordinal()
                || !getParentItemGroupId().equals(parentItemGroupId)
                || getItemGroupType() != itemGroupType.ordinal()
                || !getItemGroupId().equals(itemGroupId));
    }

    /**
     * Every factory ends here, so each instance carries its identifiers in the arguments Bundle
     * and gets them back after the system recreates it.
     */
    public static MyPhotoAllFragment newInstance(Bundle arguments){
        MyPhotoAllFragment fragment = new MyPhotoAllFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static MyPhotoAllFragment newInstance(@NonNull AlbumList.ViewType parentItemGroupType,
                                                  @NonNull String parentItemGroupId,
                                                  @NonNull AlbumList.ViewType itemGroupType,
                                                  @NonNull String itemGroupId,
                                                  int destinationItemGroupType,
                                                  @NonNull String destinationItemGroupId){
        // Capacity 6 matches the six keys written by getCommonArguments.
        return newInstance(getCommonArguments(parentItemGroupType, parentItemGroupId, itemGroupType, itemGroupId, destinationItemGroupType, destinationItemGroupId, 6));
    }
    public static MyPhotoAllFragment newInstance(@NonNull AlbumList.ViewType parentItemGroupType,
                                                  @NonNull String parentItemGroupId,
                                                  @NonNull AlbumList.ViewType itemGroupType,
                                                  @NonNull String itemGroupId,
                                                  int destinationItemGroupType,
                                                  @NonNull String destinationItemGroupId,
                                                  @NonNull String category,
                                                  @NonNull String action,
                                                  @NonNull String label){
        // Capacity 9 leaves room for the three send keys added below.
        Bundle arguments = getCommonArguments(parentItemGroupType, parentItemGroupId, itemGroupType, itemGroupId, destinationItemGroupType, destinationItemGroupId, 9);
        arguments.putString("ARGUMENT_SEND_CATEGORY", category);
        arguments.putString("ARGUMENT_SEND_ACTION", action);
        arguments.putString("ARGUMENT_SEND_LABEL", label);
        return newInstance(arguments);
    }

    /**
     * BrowseState is read, changed and written back, so the chosen category is kept in DataCache
     * as the last viewed state.
     */
    private void setCategoryItemGroup(@NonNull AlbumList.ViewType parentItemGroupType, @NonNull String parentItemGroupId, AlbumList.ViewType itemGroupType, String itemGroupId){
        BrowseState state = DataCache.getLastViewInfo();
        state.setCategory(parentItemGroupType.ordinal(), parentItemGroupId, itemGroupType.ordinal(), itemGroupId);
        DataCache.setLastViewInfo(state);
    }

    /**
     * Writes into the existing arguments Bundle in place, so the getters used by createFooterTab
     * see the new group. The destination and send keys are left as they were.
     */
    private void updateArgument(@NonNull AlbumList.ViewType parentItemGroupType, @NonNull String parentItemGroupId, @NonNull AlbumList.ViewType itemGroupType, @NonNull String itemGroupId){
        getArguments().putInt("ARGUMENT_PARENT_ITEM_GROUP_TYPE", parentItemGroupType.ordinal());
        getArguments().putString("ARGUMENT_PARENT_ITEM_GROUP_ID", parentItemGroupId);
        getArguments().putInt("ARGUMENT_ITEM_GROUP_TYPE", itemGroupType.ordinal());
        getArguments().putString("ARGUMENT_ITEM_GROUP_ID", itemGroupId);
    }

    /**
     * A new listener is built on each call. It is attached to whichever update link
     * showDescriptionContent fills.
     */
    private View.OnClickListener updateOnClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads only when online and not under maintenance. Otherwise the error dialog
                // gets -2 when disconnected and -9 in the maintenance case.
                if(ConnectivityReceiver.isConnected() && !DataCache.getMaintenanceInfo().isUnderMaintenance()){

                    // The flag must be set before the reload so childFragmentItemsUpdate unloads
                    // the child's album instead of only updating it if needed.
                    updateItemFlg = true;
                    if(isTablet){
                        noCategoryLayout.setVisibility(View.GONE);
                    }
                    noImageLayout.setVisibility(View.GONE);
                    albumContent.setVisibility(View.VISIBLE);
                    if(footerTabFragment != null)
                        footerTabFragment.setMenuVisibility(true);
                    bottomBar.setVisibility(View.VISIBLE);

                    // A tablet showing a category item list goes through the server fetch, whose
                    // callback refreshes that list. Every other case reloads the current child
                    // directly.
                    if(isTablet && categoryListFragment != null && categoryListFragment.getCategoryListItemFragment() != null){
                        getAllItems();
                    } else {
                        childFragmentItemsUpdate();
                    }
                }else{
                    FragmentHelper.showErrorDialog(MyPhotoAllFragment.this, !ConnectivityReceiver.isConnected() ? -2 : -9);
                }
            }
        };
    }

    /**
     * Only tabs 0 (grid) and 1 (flow) are reloaded. On tab 2 nothing is reloaded, but the flag is
     * still cleared at the end.
     */
    public void childFragmentItemsUpdate(){
        switch (currentFooterTabId) {
            case 0:
                MyPhotoGridFragment mpgf = (MyPhotoGridFragment) footerTabFragment;
                if(updateItemFlg){
                    mpgf.album.unload();
                }
                mpgf.updateIfNeeded();
                break;
            case 1:
                MyPhotoFlowFragment mpff = (MyPhotoFlowFragment) footerTabFragment;
                if(updateItemFlg){
                    mpff.album.unload();
                }
                mpff.updateIfNeeded();
                break;
        }
        updateItemFlg = false;
    }

    @Override
    public FooterTabFragment createFooterTab(int index) {
        switch (index) {
            case 0:
                footerTabFragment = MyPhotoGridFragment.newInstance(getParentItemGroupType(), getParentItemGroupId(), getItemGroupType(), getItemGroupId(), getDestinationItemGroupType(), getDestinationItemGroupId(), displayName, getSendCategory(), getSendAction(), getSendLabel());
                return footerTabFragment;
            case 1:
                footerTabFragment = MyPhotoFlowFragment.newInstance(getParentItemGroupType(), getParentItemGroupId(), getItemGroupType(), getItemGroupId(), displayName);
                return footerTabFragment;
            case 2:
                footerTabFragment = MyPhotoMapFragment.newInstance(getParentItemGroupType(), getParentItemGroupId(), getItemGroupType(), getItemGroupId(), displayName);
                return footerTabFragment;
            default:
                return null;
        }
    }

    /**
     * Shows the progress dialog unless it is already up, attaches the callback with execute, and
     * then queues the task. onPause cancels all queued tasks, so a pending callback may never
     * arrive.
     */
    public void getAllItems() {
        if (!isShowProgressDialog())
            showProgressDialog();

        ApiTask task = new AllItemsTask();
        task.execute(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String errorCodeName, NisAPIResponse response) {
                switch (resultCode) {
                    case SUCCESS:
                        // Only the one result name compared here counts as success. Any other name
                        // under SUCCESS clears the flag, hides the progress dialog and shows an
                        // API error dialog for that name.
                        if (errorCodeName.equals("NSSCS00001")) {
                            // isTablet guarantees categoryListFragment was set in onCreateView.
                            // The category panel is hidden for every list type except TagList and
                            // RatingList, and then that list's groups are requested again.
                            if(isTablet && categoryListFragment.getCategoryListItemFragment() != null && categoryListFragment.getCategoryListItemFragment().isVisible()){
                                AlbumList.ViewType type = categoryListFragment.getCategoryListItemFragment().getAlbumLists().getType();
                                if(type != AlbumList.ViewType.TagList && type != AlbumList.ViewType.RatingList)
                                    hideDescriptionContent(true);
                                categoryListFragment.getCategoryListItemFragment().getItemGroupList(type);
                            } else {
                                childFragmentItemsUpdate();
                            }
                        } else {
                            // Error event
                            updateItemFlg = false;
                            hideProgressDialog();
                            ErrorDialogs.showApiErrorDialogByName(MyPhotoAllFragment.this, errorCodeName, 0, true);
                        }
                        break;
                    // Any result code other than SUCCESS, such as a network failure, gets a dialog
                    // chosen by the code itself.
                    default:
                        updateItemFlg = false;
                        hideProgressDialog();
                        ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                        break;
                }
            }
        });
        ApiTask.enqueue(task);
    }

    /**
     * The no-argument form hides the image panel rather than the category panel.
     */
    void hideDescriptionContent() {
        hideDescriptionContent(false);
    }

    /**
     * With isCategory false, the image panel is hidden and the album content and bottom bar are
     * shown. With true, the category panel is hidden and then, if there is no media, the image
     * panel is shown instead of the content. For example, on a tablet with an empty library,
     * hideDescriptionContent(true) leaves the image panel visible.
     */
    void hideDescriptionContent(boolean isCategory){
        if(!isCategory) {
            noImageLayout.setVisibility(View.GONE);
            albumContent.setVisibility(View.VISIBLE);
            if(footerTabFragment != null)
                footerTabFragment.setMenuVisibility(true);
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            noCategoryLayout.setVisibility(View.GONE);

            if(!FragmentHelper.hasMediaItems()){
                updateItemFlg = false;
                noImageLayout.setVisibility(View.VISIBLE);
            } else {
                albumContent.setVisibility(View.VISIBLE);
                if(footerTabFragment != null)
                    footerTabFragment.setMenuVisibility(true);
                bottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides only the bottom bar; the content views keep their visibility.
     */
    void hideFooterTab() {
        bottomBar.setVisibility(View.GONE);
    }

    @Override
    void resetFooterTabFragment(FooterTabFragment fragment) {
        footerTabFragment = fragment;
    }

    void showDescriptionContent(@NonNull AlbumList.ViewType currentItemsType){
        showDescriptionContent(currentItemsType, false);
    }

    /**
     * Chooses one of two widget sets, either the image panel or the tablet-only category panel,
     * and fills it according to the list type. On a tablet whose category panel is already
     * visible, the image panel request is ignored, so the category panel takes priority.
     */
    void showDescriptionContent(@NonNull AlbumList.ViewType currentItemsType, boolean isCategory) {
        ScrollView descriptionLayout;
        ImageView noItemsIcon;
        TextView noItemsComment, descriptionUpdate, descriptionExecution;

        if(!isCategory){
            if(isTablet && noCategoryLayout.getVisibility() == View.VISIBLE)
                return;
            descriptionLayout = noImageLayout;
            noItemsIcon = noImage;
            noItemsComment = comment;
            descriptionUpdate = update;
            descriptionExecution = execution;
            // These two texts are hidden on every non-category request; only the UnfindAlbumItems
            // case shows them again.
            goodOrganization.setVisibility(View.GONE);
            organizedImage.setVisibility(View.GONE);
        } else {
            descriptionLayout = noCategoryLayout;
            noItemsIcon = noCategory;
            noItemsComment = commentOfCategory;
            descriptionUpdate = updateOfCategory;
            descriptionExecution = executionOfCategory;
            noImageLayout.setVisibility(View.GONE);
        }

        albumContent.setVisibility(View.GONE);

        descriptionLayout.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);

        // OR-ing the underline flag keeps the paint flags already set on the view.
        descriptionUpdate.setPaintFlags(descriptionUpdate.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        if(isTablet)
            noItemsComment.setTextSize(22);

        /* Declare generic parameters */
        int iconResId = R.drawable.ic_no_image;
        int descriptionId = R.string.no_photos_uploaded_yet;
        int executionId = R.string.upload_now;
        View.OnClickListener onClickListener = null;

        /* Show content for every ViewType */
        switch (currentItemsType) {
            // The action opens an external page through ACTION_VIEW.
            case SnapBridge:
                iconResId = R.drawable.ic_no_image;
                descriptionId = R.string.no_images_to_display_here;
                executionId = R.string.what_is_snap_bridge;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("http://camera-app.example/");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                };
                break;
            // The only case that shows the two organisation texts, and on tablets it shrinks the
            // comment text from 22 to 18.
            case UnfindAlbumItems:
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentHelper.requestStoragePermission(MyPhotoAllFragment.this);
                    }
                };
                goodOrganization.setVisibility(View.VISIBLE);
                organizedImage.setVisibility(View.VISIBLE);
                if(isTablet)
                    comment.setTextSize(18);

                iconResId = R.drawable.ic_no_unfiled_image;
                descriptionId = R.string.photos_have_not_been_uploaded_yet;
                executionId = R.string.upload_now;
                break;
            // The listing types that keep the default icon and texts; only the button action, a
            // storage permission request, is set.
            case AllItems:
            case LatestUpload:
            case ShotDateList:
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case NonshotDateList:
            case NonshotYearDateList:
            case NonshotYearMonthDateList:
            case CameraList:
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentHelper.requestStoragePermission(MyPhotoAllFragment.this);
                    }
                };
                break;
            // The icon and description change only when media exists; otherwise the defaults
            // remain. hasMediaItems is checked again at click time, so the action follows the
            // state at the moment of the click rather than when the panel was drawn.
            case TagList:
                if(FragmentHelper.hasMediaItems()) {
                    iconResId = R.drawable.ic_no_tagged_image;
                    descriptionId = R.string.no_tagged_images;
                }
                executionId = FragmentHelper.hasMediaItems() ? R.string.add_tags : R.string.upload_now;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(FragmentHelper.hasMediaItems()) {
                            // Locale.US keeps the formatting independent of the device locale; the
                            // path segment comes from the R.string.lang resource.
                            Uri uri = Uri.parse(String.format(Locale.US,"https://info.photo-service.example/%s/help/30701/#give-tag",getString(R.string.lang)));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } else {
                            FragmentHelper.requestStoragePermission(MyPhotoAllFragment.this);
                        }
                    }
                };
                break;
            case RatingList:
                iconResId = R.drawable.ic_no_image;
                // With media, the panel says nothing is rated and offers rating help; without
                // media it falls back to the upload texts and a permission request.
                descriptionId = FragmentHelper.hasMediaItems() ? R.string.none_rated_images : R.string.no_photos_uploaded_yet;
                executionId = FragmentHelper.hasMediaItems() ? R.string.add_rating : R.string.upload_now;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(FragmentHelper.hasMediaItems()) {
                            Uri uri = Uri.parse(String.format(Locale.US,"https://info.photo-service.example/%s/help/30701/#give-rating",getString(R.string.lang)));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } else {
                            FragmentHelper.requestStoragePermission(MyPhotoAllFragment.this);
                        }
                    }
                };
                break;
            case Album:
            case SharedAlbum:
                // With media, the button opens MyPhotoAlbumActivity on all items, with the current
                // album type and group id passed as the destination. Without media, it requests
                // storage permission.
                descriptionId = FragmentHelper.hasMediaItems() ? R.string.no_photos_here : R.string.no_photos_uploaded_yet;
                executionId = FragmentHelper.hasMediaItems() ? R.string.add_images_to_album : R.string.upload_now;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(FragmentHelper.hasMediaItems()) {
                            // Any open grid action mode is ended before leaving, and the saved
                            // view index is reset to 0 so the next screen starts at the top.
                            if(footerTabFragment != null && footerTabFragment instanceof MyPhotoGridFragment){
                                ((MyPhotoGridFragment)footerTabFragment).finishActionMode();
                            }
                            // Set view index
                            BrowseState state = DataCache.getLastViewInfo();
                            state.setViewIndex(0);
                            DataCache.setLastViewInfo(state);

                            Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getParentItemGroupType());
                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getParentItemGroupId());
                            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", AlbumList.ViewType.AllItems.ordinal());
                            intent.putExtra("EXTRA_ITEM_GROUP_ID", AlbumList.ItemKind.AllItemList.getValue());
                            intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_TYPE", currentItemsType.ordinal());
                            intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_ID", getItemGroupId());
                            startActivity(intent);
                        } else {
                            FragmentHelper.requestStoragePermission(MyPhotoAllFragment.this);
                        }
                    }
                };
                break;
            // For any other list type, the content and bottom bar are shown again and the method
            // returns before the panel widgets are filled.
            default:
                albumContent.setVisibility(View.VISIBLE);
                if(footerTabFragment != null)
                    footerTabFragment.setMenuVisibility(true);
                bottomBar.setVisibility(View.VISIBLE);
                return;
        }
        /* Finalize items */
        noItemsIcon.setBackgroundResource(iconResId);
        noItemsComment.setText(descriptionId);
        descriptionExecution.setText(executionId);
        descriptionExecution.setOnClickListener(onClickListener);
        descriptionUpdate.setOnClickListener(updateOnClickListener());
    }

    /* Override method */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decided before onCreateView, which relies on it to choose which views to look up.
        isTablet = ScreenUtil.isTablet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Declare variables for tablet */
        FragmentManager fm;

        /* Inflate layout */
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // set no image layout
        albumContent = (FrameLayout) v.findViewById(R.id.album_content);
        noImageLayout = (ScrollView) v.findViewById(R.id.no_image_layout);
        organizedImage = (TextView) v.findViewById(R.id.organized_images);
        goodOrganization = (TextView) v.findViewById(R.id.good_organization);
        noImage = (ImageView) v.findViewById(R.id.no_image);
        comment = (TextView) v.findViewById(R.id.comment);
        update = (TextView) v.findViewById(R.id.update);
        execution = (TextView) v.findViewById(R.id.execution);

        if(isTablet){
            // set no category layout
            noCategoryLayout = (ScrollView) v.findViewById(R.id.no_category_layout);
            noCategory = (ImageView) v.findViewById(R.id.no_category);
            commentOfCategory = (TextView) v.findViewById(R.id.comment_of_category);
            updateOfCategory = (TextView) v.findViewById(R.id.update_of_category);
            executionOfCategory = (TextView) v.findViewById(R.id.execution_of_category);

            // Initialize or reUse Fragment
            fm = getChildFragmentManager();
            // Reuses a category list already restored by the child fragment manager, so recreation
            // does not add a second copy.
            categoryListFragment = (CategoryListFragment) fm.findFragmentByTag("TAG_CATEGORY");
            if (categoryListFragment == null) {
                // A new category list starts hidden; onClickCategory shows it later.
                categoryListFragment = CategoryListFragment.newInstance(0, null, AlbumList.ViewType.CategoryList.ordinal(), AlbumList.ListKind.CategoryList.getValue());

                fm.beginTransaction()
                        .add(R.id.category_list, categoryListFragment, "TAG_CATEGORY")
                        .hide(categoryListFragment)
                        .commit();
                // Runs the add at once, so the fragment is attached before anything else in this
                // pass looks it up by tag.
                fm.executePendingTransactions();
            } else if (savedInstanceState != null) {
                savedInstanceState.getBoolean(STATE_KEY_IS_CATEGORY_VISIBLE);
            }
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHide(CategoryListFragment fragment) {
        // Rebuilds the options menu so it matches the category list being hidden; onShow does the
        // same when it appears.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels every queued API task, including a pending getAllItems, so its callback does not
        // run after the fragment pauses.
        ApiTask.cancelAll();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the display name, the current footer tab id, the menu state and category list
        // visibility for recreation.
        outState.putString("STATE_KEY_DISPLAY_NAME", displayName);
        outState.putInt("STATE_KEY_CHILD", currentFooterTabId);
        outState.putBoolean("STATE_KEY_MENU_VISIBLE", menuVisible);
        outState.putBoolean(STATE_KEY_IS_CATEGORY_VISIBLE, isCategoryVisible());
    }

    /**
     * Does nothing when the selection matches the stored arguments. Otherwise the arguments must
     * be updated before replaceFooterTab, because createFooterTab reads them to build the new
     * child, and the selection is persisted last.
     */
    public void onSelectCategoryItem(AlbumList.ViewType parentItemGroupType, String parentItemGroupId, AlbumList.ViewType itemGroupType, String itemGroupId) {
        if(!needUpdateArguments(parentItemGroupType, parentItemGroupId, itemGroupType, itemGroupId))
            return;

        // Hide content view
        hideDescriptionContent();

        updateArgument(parentItemGroupType, parentItemGroupId, itemGroupType, itemGroupId);
        replaceFooterTab(currentFooterTabId);

        setCategoryItemGroup(parentItemGroupType, parentItemGroupId, itemGroupType, itemGroupId);
    }

    @Override
    public void onShow(CategoryListFragment fragment) {
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Lets callers discard a pending forced unload without reloading.
     */
    public void initUpdateFlg() {
        updateItemFlg = false;
    }

    /**
     * The null checks let this be called on phones, where the category panel is never set, and
     * before the view exists.
     */
    public boolean isDiscriptionContentVisible(){
        if(noCategoryLayout != null && noCategoryLayout.getVisibility() == View.VISIBLE){
            return true;
        }

        return (noImageLayout != null && noImageLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Always false on phones, because categoryListFragment is created only for tablets.
     */
    public boolean isCategoryVisible(){
        return categoryListFragment != null && !categoryListFragment.isHidden();
    }

    /**
     * Does nothing on phones, where no category list exists.
     */
    public void onClickCategory(){
        if(categoryListFragment != null){
            categoryListFragment.setVisible(true);
        }
    }

    protected void showProgressDialog(){
        // Shown under a fixed tag in the parent fragment manager.
        progressDialog.show(getParentFragmentManager(), "TAG_PROGRESS");
    }
}
