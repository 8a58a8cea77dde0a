/*
 * Shows one level of the photo library's group hierarchy (date lists, cameras, tags or ratings) as
 * a sectioned thumbnail grid. An action bar spinner drills into a chosen group, and a selection
 * mode lets the user share, download, delete or add items to an album. Group lists are rebuilt
 * from DataCache's cache store. When a refresh is forced or the list is not loaded yet, a
 * GroupAlbumTask fetches the groups and its callback rebuilds the view through updateItemGroup and
 * updateComplete. The SectionAdapter fills cells lazily: a missing item, thumbnail or item info
 * each triggers its own queued request, and those callbacks repaint the visible cells. Selection
 * state lives in parallel collections (positions in mSelectedItems and mSelectedSections, ids and
 * resolutions in three lists) that the action mode's destroy callback clears together.
 */
package com.velviro.gadget.mypt.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LruCache;
import androidx.fragment.app.DialogFragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.MyPhotoAlbumActivity;
import com.velviro.gadget.mypt.activity.MyPhotoItemDetailActivity;
import com.velviro.gadget.mypt.activity.ShareActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ListDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.RenameAlbumDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectAlbumDialogFragment;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.SectionItemLayout;
import com.velviro.gadget.mypt.view.SectionListView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;

import listadapter.SectionAdapterBase;
import app.broadcast.ConnectivityReceiver;
import app.model.ApiConstants;
import app.model.ApiResult;
import app.model.ImageSize;
import app.model.SortBy;
import app.model.SortOrder;
import app.model2.MediaObject;
import app.nis.request.AllItemsTask;
import app.nis.request.ApiTask;
import app.nis.request.DeleteItemsTask;
import app.nis.request.GroupAlbumItemsTask;
import app.nis.request.GroupAlbumTask;
import app.nis.request.ImageLoadTask;
import app.nis.request.ItemInfoTask;
import app.util2.ActionModeStyler;
import app.util2.DateUtil;
import app.util2.ErrorDialogs;
import app.util2.FragmentHelper;
import app.util2.GalleryViewHelper;
import app.util2.HtmlEntities;
import app.util2.LabelFormatter;
import app.util2.CacheStore;
import app.util2.ScreenUtil;
import app.util2.SortHelper;
import app.util2.UploadServiceHelper;

import album.model.AlbumGroup;
import album.model.AlbumList;
import album.model.PhotoItem;

import api.nis.RequestDispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Listens for several dialogs and RequestDispatcher callbacks. Each dialog is created with this
 * fragment as its target plus a request code, and the matching callback method routes on that
 * code.
 */
public class CategoryFragment extends TabFragment implements MessageDialogFragment.OnDialogResultListener, SectionListView.ItemClickListener, RequestDispatcher.AddItemGroupListener, RequestDispatcher.AlbumAddListener, RenameAlbumDialogFragment.OnRenameAlbumListener, SelectAlbumDialogFragment.OnItemClickListener, ListDialogFragment.OnItemClickListener {

    /**
     * Request codes handed to dialogs and matched in onDialogResult and the onItemClick callbacks.
     * The four download codes are consecutive, 3 to 6, and the size index arithmetic in
     * onItemClick(ListDialogFragment, ...) depends on that order.
     */
    private static final int REQUEST_CODE_DIALOG_PROGRESS = 1;
    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 2;
    private static final int REQUEST_CODE_DIALOG_DOWNLOAD_SIZE1 = 3;
    private static final int REQUEST_CODE_DIALOG_DOWNLOAD_SIZE2 = 4;
    private static final int REQUEST_CODE_DIALOG_DOWNLOAD_SIZE3 = 5;
    private static final int REQUEST_CODE_DIALOG_DOWNLOAD_SIZE4 = 6;
    private static final int REQUEST_CODE_DIALOG_RENAME = 8;
    private static final int REQUEST_CODE_DIALOG_CONFIRM_DELETE = 9;
    /**
     * TAG_PROGRESS tags the progress dialog so FragmentUtil.dismissDialogFragment can find and
     * close it. TAG_KEEP_ACTION_MODE tags dialogs shown during selection, and an existing one
     * blocks a second download dialog.
     */
    private static final String TAG_PROGRESS = "TAG_PROGRESS";
    private static final String TAG_KEEP_ACTION_MODE = "TAG_KEEP_ACTION_MODE";
    private static final String STATE_KEY_SELECTED_ITEMS = "STATE_KEY_SELECTED_ITEMS";
    private static final String STATE_KEY_SELECTED_SECTIONS = "STATE_KEY_SELECTED_SECTIONS";
    /**
     * Spinner row 0 is the header entry and group rows start at 1, so row n maps to group n - 1.
     */
    private static final int ACTION_BAR_SPINNER_INDEX_ALL = 0;

    /**
     * Keys written by newInstance and read back by onCreate, onItemClick, the album picker and the
     * download request.
     */
    private static final String ARGUMENT_PARENT_ITEM_GROUP_TYPE = "ARGUMENT_PARENT_ITEM_GROUP_TYPE";
    private static final String ARGUMENT_PARENT_ITEM_GROUP_ID = "ARGUMENT_PARENT_ITEM_GROUP_ID";
    private static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    private static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    private static final String ARGUMENT_ITEM_GROUP_VALUE = "ARGUMENT_ITEM_GROUP_VALUE";

    private SectionListView mListView;
    private SectionAdapter mAdapter;
    private PullToRefreshView mPullToRefreshView;
    /**
     * Selected sections are keyed by sectionPosition and selected items by totalPosition, the flat
     * index across all sections. A section is added when all its items become selected and removed
     * as soon as any of them is deselected.
     */
    private HashSet<Integer> mSelectedSections;
    private HashSet<Integer> mSelectedItems;
    private ActionMode mActionMode;
    private Spinner mActionBarSpinner;
    private ArrayAdapter<String> mActionBarAdapter;
    private ArrayList<String> mActionBarListHeader;
    private ScrollView noImageLayout;
    private ImageView noImage;
    private TextView comment;
    private TextView update;
    private TextView execution;

    /**
     * Current group hierarchy. updateItemGroup and SectionAdapter.setAlbumAndItemsCount replace it
     * wholesale, and every position lookup goes through it.
     */
    private AlbumGroup groupAlbumList;
    /**
     * Album key and in-album index last resolved by getItems in sectioned mode.
     */
    private AlbumGroup.ItemPosition groupValueAndIndex;
    /**
     * Keeps getItems to one page request at a time. Its callback clears it, and so does onPause.
     */
    boolean requestingGetItems;
    int mNextReadItemIndex;
    /**
     * Keeps getAlbums from starting overlapping reloads. It stays true across the chained
     * ShotDateList and NonshotDateList requests and is cleared by onRequestFinished or onPause.
     */
    boolean mRequestingUpdate;
    /**
     * Group value from the arguments, "" when absent. For the year and month date lists it narrows
     * the groups read from the cache and serves as the list title.
     */
    private String groupValue;
    /**
     * Thumbnail loads in flight, capped at four by getImageAsync.
     */
    private int mRequestingGetItemGroupImageCount;
    private DeleteItemsTask deleteItemsLogic;
    /**
     * Ids of the selected items, with each item's width and height at the same insertion index in
     * the two lists below. Unlike mSelectedItems, these hold only items already cached, since a
     * position without a loaded PhotoItem has no id.
     */
    private List<String> selectedItemIdList = new ArrayList<>();
    private List<Integer> itemResWList = new ArrayList<>();
    private List<Integer> itemResHList = new ArrayList<>();

    /**
     * Stores the view types as enum ordinals and turns null strings into "", so every later
     * getString on these keys returns a string. For example, a null itemGroupId reaches
     * SelectAlbumDialogFragment as "".
     */
    public static CategoryFragment newInstance(AlbumList.ViewType parentItemGroupType, String parentItemGroupId, AlbumList.ViewType itemGroupType, String itemGroupId, String groupValue) {
        Bundle args = new Bundle(4);
        args.putInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE, parentItemGroupType.ordinal());
        String parentId = (parentItemGroupId == null) ? "" : parentItemGroupId;
        args.putString(ARGUMENT_PARENT_ITEM_GROUP_ID, parentId);
        args.putInt(ARGUMENT_ITEM_GROUP_TYPE, itemGroupType.ordinal());
        String groupId = (itemGroupId == null) ? "" : itemGroupId;
        args.putString(ARGUMENT_ITEM_GROUP_ID, groupId);
        String value = (groupValue == null) ? "" : groupValue;
        args.putString(ARGUMENT_ITEM_GROUP_VALUE, value);
        CategoryFragment fragment = new CategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Rebuilds the enum from its stored ordinal, defaulting to Album when the key is absent.
        // depthOf gives the per-group thumbnail count passed to the cache queries.
        AlbumList.ViewType itemGroupType = AlbumList.ViewType.fromOrdinal(args.getInt(ARGUMENT_ITEM_GROUP_TYPE, AlbumList.ViewType.Album.ordinal()));
        groupValue = args.getString(ARGUMENT_ITEM_GROUP_VALUE, "");
        int thumbCount = AlbumList.ViewType.depthOf(itemGroupType);
        // The four year and month date types take only the groups inside groupValue's range and
        // use groupValue as the title. Every other type takes the full sorted group list with an
        // empty title.
        switch (itemGroupType) {
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case NonshotYearDateList:
            case NonshotYearMonthDateList:
                groupAlbumList = AlbumGroup.createListWithTitle(itemGroupType, DataCache.getCacheStore().getGroupAlbumsInRange(itemGroupType, groupValue, thumbCount), groupValue);
                break;
            default:
                groupAlbumList = AlbumGroup.createListWithTitle(itemGroupType, DataCache.getCacheStore().getSortedGroupAlbums(itemGroupType, thumbCount), "");
                break;
        }
        // Selections start empty here. onCreate runs once per fragment instance, so they survive
        // the view rebuilds done by onConfigurationChanged.
        mSelectedSections = new HashSet<>(0);
        mSelectedItems = new HashSet<>(0);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The action bar is set up before the views because it builds the spinner adapter that
        // setSpinnerText later refills.
        setupActionBar(activity.getSupportActionBar());

        View rootView = inflater.inflate(R.layout.fragment_grid_list, container, false);
        noImageLayout = (ScrollView) rootView.findViewById(R.id.no_image_layout);
        noImage = (ImageView) rootView.findViewById(R.id.no_image);
        comment = (TextView) rootView.findViewById(R.id.comment);
        update = (TextView) rootView.findViewById(R.id.update);
        execution = (TextView) rootView.findViewById(R.id.execution);

        // Cells are square and split the screen width evenly across the columns. For example, a
        // width of 1080 with 3 columns gives 360-pixel cells.
        int numColumns = getResources().getInteger(R.integer.grid_num_columns);
        mListView = (SectionListView) rootView.findViewById(R.id.listView);
        mListView.setNumColumns(numColumns);
        mListView.setOnItemClickListener(this);
        // The adapter is kept across the detach and attach in onConfigurationChanged, so its
        // counts and section cache survive a view rebuild. Only the cell size is recomputed.
        if (mAdapter == null) {
            mAdapter = new SectionAdapter(inflater);
        }
        mAdapter.setCellSize(ScreenUtil.getScreenWidth() / numColumns);
        // The grid stays hidden until updateItemGroup chooses between the grid, the empty layout
        // and the not-found message.
        mListView.setVisibility(View.GONE);
        mListView.setAdapter(mAdapter);

        final StoppableProgressBar progressBar = (StoppableProgressBar) rootView.findViewById(R.id.progress);
        mPullToRefreshView = (PullToRefreshView) rootView.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setRefreshView(rootView.findViewById(R.id.refresh));
        mPullToRefreshView.setContentView(mListView);
        // Pull-to-refresh is kept off while a selection mode is active, matching startActionMode.
        mPullToRefreshView.setRefreshEnabled(mActionMode == null);
        mPullToRefreshView.setListener(new PullToRefreshView.RefreshListener() {
            @Override
            public void onStartRefreshing(PullToRefreshView view) {
                // Activityが生存してるときのみ実行
                if (!isResumed()) return;

                // During a pull the bar uses its own interpolator, and onStopRefreshing switches
                // back to the progress one.
                progressBar.useOriginalInterpolator();
                // A manual refresh first drops every cached record, so update(true) refetches
                // instead of rebuilding from old data. Offline maps to -2 and maintenance to -9,
                // which showErrorDialog turns into the offline and maintenance dialogs. The
                // refresh view is then collapsed here because no request will finish it.
                if (ConnectivityReceiver.isConnected() && !DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    DataCache.getCacheStore().invalidateAllRecords();
                    update(true);
                } else {
                    int errorType = !ConnectivityReceiver.isConnected() ? -2 : -9;
                    showErrorDialog(errorType);
                    mPullToRefreshView.collapseRefreshView();
                }
            }

            @Override
            public void onStopRefreshing(PullToRefreshView view) {
                progressBar.useProgressInterpolator();
            }
        });

        // If selections survived a view rebuild but the action mode did not, the mode is restarted
        // and its buttons, title and visible check marks are restored. isVisible is always true
        // inside this branch.
        if (mSelectedItems.size() > 0 && mActionMode == null) {
            startActionMode();
            boolean isVisible = mSelectedItems.size() > 0;
            setupActionModeButton(isVisible);
            setActionModeTitle(mActionMode, mSelectedItems.size());
            updateVisibleAllViews();
        }

        return rootView;
    }

    private void changeActionBarColor(boolean isSelected) {
        // Passing true tints the bar for an active selection; false restores the normal look.
        ActionModeStyler.applySelectionTint(getActivity(), isSelected);
    }

    private void setActionModeTitle(ActionMode mode, int selectedCount) {
        mode.setTitle(getString(R.string.items_selected, selectedCount));
    }

    private boolean isShouldShowNoImageLayout(AlbumList.ViewType itemListType) {
        // The empty layout is used only when the list has no groups, GalleryViewHelper reports a
        // list view, and the type is not NonshotDateList. RatingList also uses it when its only
        // group is named "0".
        boolean isShouldLoad = (groupAlbumList.getCount() == 0) && (GalleryViewHelper.isListView(groupAlbumList)) && !itemListType.equals(AlbumList.ViewType.NonshotDateList);
        switch (itemListType) {
            case RatingList:
                return isOnlyNoneRatingGroup(itemListType) || isShouldLoad;
            default:
                return isShouldLoad;
        }
    }

    /**
     * True only for a RatingList holding exactly one group whose name is "0". In that case
     * setSpinnerText adds no group rows.
     */
    private boolean isOnlyNoneRatingGroup(AlbumList.ViewType itemListType) {
        switch (itemListType) {
            case RatingList:
                if (groupAlbumList.getItemCount() == 1) {
                    return "0".equals(groupAlbumList.getAlbumAt(0).getName());
                }
                break;
        }
        return false;
    }

    /**
     * Click handler for the underlined update text on the empty layout. It makes the same
     * connectivity and maintenance checks as pull-to-refresh but does not clear the cache first,
     * and it reports errors through FragmentHelper.
     */
    private View.OnClickListener updateOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ConnectivityReceiver.isConnected() && !DataCache.getMaintenanceInfo().isUnderMaintenance()) {
                    update(true);
                } else {
                    int errorType = !ConnectivityReceiver.isConnected() ? -2 : -9;
                    FragmentHelper.showErrorDialog(CategoryFragment.this, errorType);
                }
            }
        };
    }

    private void setupActionBar(ActionBar actionBar) {
        // The options turn home, up and custom view on. DISPLAY_SHOW_TITLE is in the mask but not
        // in the options, so the built-in title is turned off and the custom title view replaces
        // it.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar_spinner_title);
        // The custom view's parent is cast to Toolbar so its start inset can be zeroed and the
        // custom title can sit right next to the up arrow.
        Toolbar parent = (Toolbar) ((View) actionBar.getCustomView().getParent());
        parent.setContentInsetStartWithNavigation(0);
        parent.setTitleTextAppearance(getActivity(), R.style.ActionbarTitleTextSize);

        TextView titleText = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_title);
        // The title is the root list's mime type value. The subtitle is the display name of the
        // group that GalleryViewHelper resolves for this list.
        titleText.setText(DataCache.getRootList().getMimeTypeValue());
        TextView subTitleText = (TextView) actionBar.getCustomView().findViewById(R.id.action_bar_subtitle);
        AlbumList group = GalleryViewHelper.resolveGroupedView(groupAlbumList);
        subTitleText.setText(group.getDisplayName());

        View actionBarBlock = actionBar.getCustomView().findViewById(R.id.action_bar_block);
        // A tap on the title block acts like pressing Up. It builds a throwaway MenuItem and
        // passes it to the activity's onMenuItemSelected, so the activity's own home handling
        // runs. Only getItemId carries a meaningful value, android.R.id.home; every other method
        // returns a fixed value.
        actionBarBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuItem item = new MenuItem() {
                    @Override
                    public int getItemId() {
                        return android.R.id.home;
                    }

                    @Override
                    public int getGroupId() {
                        return 0;
                    }

                    @Override
                    public int getOrder() {
                        return 0;
                    }

                    @Override
                    public MenuItem setTitle(CharSequence title) {
                        return this;
                    }

                    @Override
                    public MenuItem setTitle(int title) {
                        return this;
                    }

                    @Override
                    public CharSequence getTitle() {
                        return null;
                    }

                    @Override
                    public MenuItem setTitleCondensed(CharSequence title) {
                        return null;
                    }

                    @Override
                    public CharSequence getTitleCondensed() {
                        return null;
                    }

                    @Override
                    public MenuItem setIcon(Drawable icon) {
                        return this;
                    }

                    @Override
                    public MenuItem setIcon(int iconRes) {
                        return null;
                    }

                    @Override
                    public Drawable getIcon() {
                        return null;
                    }

                    @Override
                    public MenuItem setIntent(Intent intent) {
                        return this;
                    }

                    @Override
                    public Intent getIntent() {
                        return null;
                    }

                    @Override
                    public MenuItem setShortcut(char numericChar, char alphaChar) {
                        return this;
                    }

                    @Override
                    public MenuItem setNumericShortcut(char numericChar) {
                        return this;
                    }

                    @Override
                    public char getNumericShortcut() {
                        return 0;
                    }

                    @Override
                    public MenuItem setAlphabeticShortcut(char alphaChar) {
                        return this;
                    }

                    @Override
                    public char getAlphabeticShortcut() {
                        return 0;
                    }

                    @Override
                    public MenuItem setCheckable(boolean checkable) {
                        return this;
                    }

                    @Override
                    public boolean isCheckable() {
                        return false;
                    }

                    @Override
                    public MenuItem setChecked(boolean checked) {
                        return null;
                    }

                    @Override
                    public boolean isChecked() {
                        return false;
                    }

                    @Override
                    public MenuItem setVisible(boolean visible) {
                        return null;
                    }

                    @Override
                    public boolean isVisible() {
                        return false;
                    }

                    @Override
                    public MenuItem setEnabled(boolean enabled) {
                        return null;
                    }

                    @Override
                    public boolean isEnabled() {
                        return false;
                    }

                    @Override
                    public boolean hasSubMenu() {
                        return false;
                    }

                    @Override
                    public SubMenu getSubMenu() {
                        return null;
                    }

                    @Override
                    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
                        return this;
                    }

                    @Override
                    public ContextMenu.ContextMenuInfo getMenuInfo() {
                        return null;
                    }

                    @Override
                    public void setShowAsAction(int actionEnum) {

                    }

                    @Override
                    public MenuItem setShowAsActionFlags(int actionEnum) {
                        return null;
                    }

                    @Override
                    public MenuItem setActionView(View view) {
                        return this;
                    }

                    @Override
                    public MenuItem setActionView(int resId) {
                        return this;
                    }

                    @Override
                    public View getActionView() {
                        return null;
                    }

                    @Override
                    public MenuItem setActionProvider(ActionProvider actionProvider) {
                        return this;
                    }

                    @Override
                    public ActionProvider getActionProvider() {
                        return null;
                    }

                    @Override
                    public boolean expandActionView() {
                        return false;
                    }

                    @Override
                    public boolean collapseActionView() {
                        return false;
                    }

                    @Override
                    public boolean isActionViewExpanded() {
                        return false;
                    }

                    @Override
                    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
                        return this;
                    }
                };
                getActivity().onMenuItemSelected(0, item);
            }
        });

        mActionBarSpinner = (Spinner) actionBar.getCustomView().findViewById(R.id.spinner);
        // The closed spinner and its dropdown use the same row layout. The first row is the header
        // built below, and setSpinnerText appends the groups after it.
        mActionBarAdapter = new ArrayAdapter<String>(actionBar.getThemedContext(), R.layout.simple_spinner_dropdown_item, R.id.text1);
        mActionBarAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mActionBarListHeader = new ArrayList<>(1);
        // The header reads "all" for list views. Otherwise it reads "all in" plus groupValue
        // formatted by DateUtil as a localized year and month.
        String text = GalleryViewHelper.isListView(groupAlbumList) ? getString(R.string.all) : getString(R.string.all_in, DateUtil.toLocalizedYearMonth(groupValue));
        mActionBarListHeader.add(text);
        mActionBarAdapter.addAll(mActionBarListHeader);
        mActionBarSpinner.setAdapter(mActionBarAdapter);
        mActionBarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int itemPos, long id) {
                // Row 0 is the header and does nothing. onResume resets the spinner to it, so
                // returning to this screen does not navigate again.
                if (itemPos == ACTION_BAR_SPINNER_INDEX_ALL) {
                    return;
                }

                // Group rows follow the order setSpinnerText used after the header, hence the
                // minus one. For example, row 3 opens group 2.
                AlbumList selectedGroup = getGroupAlbum(itemPos - 1);
                if (selectedGroup == null) {
                    return;
                }

                String sortBy = null;
                String sortOrder = null;
                // Builds a one-entry GroupAlbum list whose name and value are both the chosen
                // group's key. This is what replaceGroupAlbumsByMode stores for the types that
                // write to the cache below.
                List<GroupAlbum> cachedAlbum = new ArrayList<GroupAlbum>();
                GroupAlbum groupAlbum = new GroupAlbum();
                groupAlbum.setGroupName(selectedGroup.getKey());
                groupAlbum.setGroupValue(selectedGroup.getKey());
                cachedAlbum.add(groupAlbum);
                // The current list type's default sort. The disabled ShotDateList case below
                // replaces it.
                sortBy = SortHelper.getDefaultSortKey(groupAlbumList.getType()).getValue();
                sortOrder = SortHelper.getDefaultSortOrder(groupAlbumList.getType()).getValue();

                // Stays null for any type not listed below, and then nothing happens.
                AlbumList.ViewType nextType = null;
                int thumbCount = AlbumList.ViewType.depthOf(groupAlbumList.getType());
                // For year and date-range lists, the chosen group is written into the cache store
                // with the default sort of the current type and marked valid before
                // navigating. Month lists, Camera, Tag and Rating skip this step.
                switch (groupAlbumList.getType()) {
                    case ShotYearDateList:
                        nextType = AlbumList.ViewType.ShotYearMonthDateList;
                        DataCache.getCacheStore().replaceGroupAlbumsByMode(sortBy, sortOrder, cachedAlbum, thumbCount);
                        DataCache.getCacheStore().validateGroupAlbum(selectedGroup.getKey());
                        break;
                    case ShotYearMonthDateList:
                        nextType = AlbumList.ViewType.ShotDate;
                        break;
                    case NonshotYearDateList:
                        nextType = AlbumList.ViewType.NonshotYearMonthDateList;
                        DataCache.getCacheStore().replaceGroupAlbumsByMode(sortBy, sortOrder, cachedAlbum, thumbCount);
                        DataCache.getCacheStore().validateGroupAlbum(selectedGroup.getKey());
                        break;
                    case NonshotYearMonthDateList:
                        nextType = AlbumList.ViewType.NonshotDate;
                        break;
                    case ShotDateList:
                        // In ShotDateList, a disabled group is the entry that setSpinnerText
                        // labels non_shot_date. It leads to NonshotDateList and uses that type's
                        // default sort instead of the current one.
                        if (selectedGroup.isEnabled()) {
                            nextType = AlbumList.ViewType.ShotYearDateList;
                        } else {
                            nextType = AlbumList.ViewType.NonshotDateList;
                            sortBy = SortHelper.getDefaultSortKey(nextType).getValue();
                            sortOrder = SortHelper.getDefaultSortOrder(nextType).getValue();
                        }
                        DataCache.getCacheStore().replaceGroupAlbumsByMode(sortBy, sortOrder, cachedAlbum, thumbCount);
                        DataCache.getCacheStore().validateGroupAlbum(selectedGroup.getKey());
                        break;
                    case NonshotDateList:
                        nextType = AlbumList.ViewType.NonshotYearDateList;
                        DataCache.getCacheStore().replaceGroupAlbumsByMode(sortBy, sortOrder, cachedAlbum, thumbCount);
                        DataCache.getCacheStore().validateGroupAlbum(selectedGroup.getKey());
                        break;
                    case CameraList:
                        nextType = AlbumList.ViewType.Camera;
                        break;
                    case TagList:
                        nextType = AlbumList.ViewType.Tag;
                        break;
                    case RatingList:
                        nextType = AlbumList.ViewType.Rating;
                        break;
                }
                // If the next level is another group list, a new MyPhotoAlbumActivity opens
                // straight away. For ShotDate, NonshotDate, Camera, Tag and Rating, the group's
                // items are fetched first and the activity opens only after a successful response.
                if (nextType != null) {
                    if (nextType == AlbumList.ViewType.ShotYearDateList || nextType == AlbumList.ViewType.ShotYearMonthDateList
                            || nextType == AlbumList.ViewType.NonshotDateList || nextType == AlbumList.ViewType.NonshotYearDateList
                            || nextType == AlbumList.ViewType.NonshotYearMonthDateList) {
                        Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", groupAlbumList.getType().ordinal());
                        intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", groupAlbumList.getKey());
                        intent.putExtra("EXTRA_ITEM_GROUP_TYPE", nextType.ordinal());
                        intent.putExtra("EXTRA_ITEM_GROUP_ID", selectedGroup.getKey());
                        intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_ID", selectedGroup.getDisplayName());
                        // A group value is added only when the list has sections. Date lists pass
                        // the group's formatted title; the year and month lists pass its date,
                        // formatted as a shot or non-shot date depending on the current type.
                        if (groupAlbumList.getSectionCount() > 0) {
                            String groupTypeValue = groupAlbumList.getType() == AlbumList.ViewType.ShotDateList || groupAlbumList.getType() == AlbumList.ViewType.NonshotDateList ? ((AlbumGroup) selectedGroup).getFormattedTitle() : ((AlbumGroup) selectedGroup).formatDate(DateUtil.isShotDateType(groupAlbumList.getType()));
                            intent.putExtra("EXTRA_ITEM_GROUP_VALUE", groupTypeValue);
                        }
                        startActivity(intent);
                    } else {
                        // The progress dialog is skipped while pull-to-refresh is busy, because
                        // that view shows its own indicator.
                        if (!mPullToRefreshView.isBusy()) {
                            progressDialog.show(getParentFragmentManager(), TAG_PROGRESS);
                        }
                        // nextType is assigned more than once above, so the anonymous callback
                        // cannot capture it. This effectively final copy can.
                        AlbumList.ViewType currentType = nextType;
                        GroupAlbumItemsTask logic = new GroupAlbumItemsTask(AlbumList.ViewType.groupNameOf(currentType), selectedGroup.getKey(), selectedGroup.getGrouping(), selectedGroup.getSortOrder(), selectedGroup, true);
                        logic.setCallback(new ApiTask.Callback() {
                            @Override
                            public void onResult(ApiResult.ResultCode resultCode, String status, NisAPIResponse response) {
                                // The dialog is closed on every outcome. Only status NSSCS00001 on
                                // a SUCCESS result opens the activity; other statuses show the API
                                // error dialog, and other result codes show the generic error
                                // dialog.
                                FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
                                if (resultCode.equals(ApiResult.ResultCode.SUCCESS)) {
                                    switch (status) {
                                        case "NSSCS00001":
                                            Intent intent = new Intent(getActivity(), MyPhotoAlbumActivity.class);
                                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", groupAlbumList.getType().ordinal());
                                            intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", groupAlbumList.getKey());
                                            intent.putExtra("EXTRA_ITEM_GROUP_TYPE", currentType.ordinal());
                                            intent.putExtra("EXTRA_ITEM_GROUP_ID", selectedGroup.getKey());
                                            intent.putExtra("EXTRA_DESTINATION_ITEM_GROUP_ID", selectedGroup.getDisplayName());
                                            startActivity(intent);
                                            break;
                                        default:
                                            ErrorDialogs.showApiErrorDialogByName(CategoryFragment.this, status, 0, true);
                                            break;
                                    }
                                } else {
                                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), resultCode);
                                }
                            }
                        });
                        ApiTask.enqueue(logic);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    /**
     * A forced or first load clears the adapter counts (null gives a total of 0) and fetches the
     * groups from the server. Otherwise the list is rebuilt from the cache store and the refresh
     * view collapsed at once, since no request is pending.
     */
    private void update(boolean force) {
        if (force || !groupAlbumList.isLoaded()) {
            setItemsCount(null);
            getAlbums();
        } else {
            updateItemGroup();
            setSpinnerText();
            setItemsCount(getItemGroupsCount(groupAlbumList));
            mPullToRefreshView.collapseRefreshView();
        }
    }

    /**
     * Rebuilds the spinner rows from scratch: the header first, then one row per group in the
     * order getGroupAlbum indexes them. Sectioned date lists walk sections and the other types
     * walk items. A RatingList holding only the "0" group keeps just the header, and the default
     * case unescapes HTML entities in names.
     */
    private void setSpinnerText() {
        mActionBarAdapter.clear();
        mActionBarAdapter.addAll(mActionBarListHeader);
        switch (groupAlbumList.getType()) {
            case ShotYearDateList:
            case NonshotYearDateList:
            case ShotDateList:
            case NonshotDateList:
                for (int i = 0; i < groupAlbumList.getSectionCount(); ++i) {
                    // In ShotDateList, disabled sections are labelled with the non_shot_date
                    // string instead of their own name.
                    String groupName = ((AlbumList.ViewType.ShotDateList == groupAlbumList.getType()) && !getGroupAlbum(i).isEnabled()) ? getString(R.string.non_shot_date) : getGroupAlbum(i).getDisplayName();
                    mActionBarAdapter.add(groupName);
                }
                break;
            case RatingList:
                if (isOnlyNoneRatingGroup(AlbumList.ViewType.RatingList)) {
                    return;
                }
                for (int i = 0; i < groupAlbumList.getItemCount(); ++i) {
                    mActionBarAdapter.add(getGroupAlbum(i).getDisplayName());
                }
                break;
            default:
                for (int i = 0; i < groupAlbumList.getItemCount(); ++i) {
                    mActionBarAdapter.add(HtmlEntities.unescapeNamedEntities(getGroupAlbum(i).getDisplayName()));
                }
                break;
        }
    }

    /**
     * Rebuilds groupAlbumList from the cache store according to its current type. It then picks
     * what to show: the empty layout, the category-not-found message or the grid.
     */
    private void updateItemGroup() {
        List<GroupAlbum> data;
        AlbumList.ViewType itemListType = groupAlbumList.getType();
        AlbumGroup group = null;
        int thumbCount = AlbumList.ViewType.depthOf(itemListType);

        switch (itemListType) {
            case ShotYearDateList:
            case ShotYearMonthDateList:
            case NonshotYearDateList:
            case NonshotYearMonthDateList:
                data = DataCache.getCacheStore().getGroupAlbumsInRange(itemListType, groupValue, thumbCount);
                group = AlbumGroup.createListWithTitle(itemListType, data, groupValue);
                break;
            // ShotDateList appends the NonshotDateList groups to its own, so both halves fetched
            // by getAlbums appear in one list.
            case ShotDateList:
                data = DataCache.getCacheStore().getGroupAlbumsByMode(itemListType, thumbCount);
                data.addAll(DataCache.getCacheStore().getGroupAlbums(AlbumList.ViewType.NonshotDateList));
                group = AlbumGroup.createListWithTitle(itemListType, data, "");
                break;
            case NonshotDateList:
                data = DataCache.getCacheStore().getGroupAlbumsByMode(itemListType, thumbCount);
                group = AlbumGroup.createListWithTitle(itemListType, data, "");
                break;
            default:
                data = DataCache.getCacheStore().getSortedGroupAlbums(itemListType, thumbCount);
                group = AlbumGroup.createListWithTitle(itemListType, data, "");
                break;
        }
        this.groupAlbumList = group;

        if (isShouldShowNoImageLayout(itemListType)) {
            mListView.setVisibility(View.GONE);
            // The update text is underlined and wired to reload, so it reads and works as a link.
            update.setPaintFlags(update.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            update.setOnClickListener(updateOnClickListener());
            switch (itemListType) {
                // Tag and rating lists first ask AllItemsTask whether the account has any media at
                // all, to choose the message. They return early, so updateComplete runs from that
                // callback instead of at the end of this method.
                case TagList:
                case RatingList:
                    AllItemsTask allItemsTask = new AllItemsTask();
                    allItemsTask.setCallback(new ApiTask.Callback() {
                        @Override
                        public void onResult(ApiResult.ResultCode resultCode, String status, NisAPIResponse response) {
                            // With no media at all, the generic upload prompt is shown and its
                            // action asks for storage permission. Otherwise the tag or rating hint
                            // opens a help page in the browser, with the app's lang string filled
                            // into the address.
                            if (!FragmentHelper.hasMediaItems()) {
                                noImage.setBackgroundResource(R.drawable.ic_no_image);
                                comment.setText(R.string.no_photos_uploaded_yet);
                                execution.setText(R.string.upload_now);
                                execution.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        FragmentHelper.requestStoragePermission(CategoryFragment.this);
                                    }
                                });
                            } else {
                                switch (itemListType) {
                                    case TagList:
                                        noImage.setBackgroundResource(R.drawable.ic_no_tagged_image);
                                        comment.setText(R.string.no_tagged_images);
                                        execution.setText(R.string.add_tags);
                                        execution.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String url = String.format(Locale.US, "https://info.photoservice.example/%s/help/30701/#give-tag", getString(R.string.lang));
                                                Uri uri = Uri.parse(url);
                                                Intent intent = new Intent("android.intent.action.VIEW", uri);
                                                startActivity(intent);
                                            }
                                        });
                                        break;
                                    case RatingList:
                                        noImage.setBackgroundResource(R.drawable.ic_no_image);
                                        comment.setText(R.string.none_rated_images);
                                        execution.setText(R.string.add_rating);
                                        execution.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String url = String.format(Locale.US, "https://info.photoservice.example/%s/help/30701/#give-rating", getString(R.string.lang));
                                                Uri uri = Uri.parse(url);
                                                Intent intent = new Intent("android.intent.action.VIEW", uri);
                                                startActivity(intent);
                                            }
                                        });
                                        break;
                                }
                            }
                            noImageLayout.setVisibility(View.VISIBLE);
                            mPullToRefreshView.setVisibility(View.GONE);
                            updateComplete();
                        }
                    });
                    ApiTask.enqueue(allItemsTask);
                    return;
                default:
                    noImage.setBackgroundResource(R.drawable.ic_no_image);
                    comment.setText(R.string.no_photos_uploaded_yet);
                    execution.setText(R.string.upload_now);
                    execution.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FragmentHelper.requestStoragePermission(CategoryFragment.this);
                        }
                    });

                    noImageLayout.setVisibility(View.VISIBLE);
                    mPullToRefreshView.setVisibility(View.GONE);
                    break;
            }
        } else {
            // An empty list that fails the empty-layout test, such as NonshotDateList, shows
            // GalleryViewHelper's not-found message. A non-empty list shows the grid and hides the
            // empty layout.
            if (groupAlbumList.getCount() == 0) {
                mListView.setVisibility(View.GONE);
                GalleryViewHelper.showCategoryNotFound(this, itemListType);
            } else {
                mListView.setVisibility(View.VISIBLE);
                noImageLayout.setVisibility(View.GONE);
                mPullToRefreshView.setVisibility(View.VISIBLE);
            }
        }
        updateComplete();
    }

    /**
     * Runs after every rebuild. It refills the spinner and recomputes the per-group counts, which
     * also refreshes the options menu. It then stops the refresh animation and marks the data both
     * changed and invalid, so every cell binds again.
     */
    private void updateComplete() {
        setSpinnerText();
        setItemsCount(getItemGroupsCount(groupAlbumList));
        mPullToRefreshView.collapseRefreshView();
        mAdapter.notifyDataSetChanged();
        mAdapter.notifyDataSetInvalidated();
    }

    private void getAlbums() {
        // A reload already in progress makes this call a no-op.
        if (mRequestingUpdate) {
            return;
        }
        mRequestingUpdate = true;
        if (!mPullToRefreshView.isBusy()) {
            progressDialog.show(getParentFragmentManager(), TAG_PROGRESS);
        }
        getAlbums(groupAlbumList.getType());
    }

    /**
     * Fetches the group list for one type, using that type's default sort and thumbnail depth.
     */
    private void getAlbums(final AlbumList.ViewType itemGroupType) {
        SortBy sortBy = SortHelper.getDefaultSortKey(itemGroupType);
        SortOrder sortOrder = SortHelper.getDefaultSortOrder(itemGroupType);
        int thumbCount = AlbumList.ViewType.depthOf(itemGroupType);
        ApiTask logic = new GroupAlbumTask(AlbumList.ViewType.groupNameOf(itemGroupType), sortBy, sortOrder, 0, "", 0, 1500, thumbCount);
        logic.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String status, NisAPIResponse response) {
                // On the final response the dialog is closed, the flag reset and the loaded group
                // marked valid. Error paths also reset the flag and show a dialog. Every path
                // except the ShotDateList chain ends in updateItemGroup, even after an error, so
                // the view shows whatever the cache now holds.
                if (resultCode.equals(ApiResult.ResultCode.SUCCESS)) {
                    switch (status) {
                        case "NSSCS00001":
                            String groupId;
                            // A ShotDateList load is only half the data. On success it marks the
                            // shot-date list group valid and chains a second request for
                            // NonshotDateList. It returns before onRequestFinished and
                            // updateItemGroup, so the progress dialog and mRequestingUpdate stay
                            // set until the chained response arrives, and that response rebuilds
                            // the view.
                            if (itemGroupType.equals(AlbumList.ViewType.ShotDateList)) {
                                DataCache.getCacheStore().validateGroupAlbum(AlbumList.ListKind.ShotDateList.getValue());
                                getAlbums(AlbumList.ViewType.NonshotDateList);
                                return;
                            } else if (itemGroupType.equals(AlbumList.ViewType.NonshotDateList)) {
                                groupId = AlbumList.ListKind.NonshotDateList.getValue();
                            } else {
                                // For any other type, the current list's own key is the group
                                // marked valid.
                                groupId = groupAlbumList.getKey();
                            }
                            onRequestFinished();
                            DataCache.getCacheStore().validateGroupAlbum(groupId);
                            break;
                        default:
                            onRequestFinished();
                            ErrorDialogs.showApiErrorDialogByName(CategoryFragment.this, status, 0, isNetWork());
                            break;
                    }
                } else {
                    onRequestFinished();
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), resultCode);
                }
                updateItemGroup();
            }
        });
        ApiTask.enqueue(logic);
    }

    private void onRequestFinished() {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
        mRequestingUpdate = false;
    }

    /**
     * Returns true in every case. Callers pass it as the last argument of
     * showApiErrorDialogByName.
     */
    private boolean isNetWork() {
        return true;
    }

    /**
     * Returns the cached thumbnail or null. A null makes the adapter request the image through
     * getImageAsync.
     */
    private BitmapDrawable getImage(PhotoItem photo) {
        return DataCache.getNisItemBitmap(photo);
    }

    /**
     * Requests the small image for one item. With four loads in flight the call is dropped, not
     * queued, and the cell stays blank until it is bound again. The counter rises after enqueueing
     * and falls in the bitmap callback; onPause sets it back to zero after cancelling all loads.
     */
    private void getImageAsync(final PhotoItem item) {
        // at most four thumbnail requests at a time
        if (mRequestingGetItemGroupImageCount >= 4) {
            return;
        }
        ImageLoadTask imageLoadLogic = new ImageLoadTask(item, PhotoItem.ImageSize.Small);
        imageLoadLogic.setCallback(new ImageLoadTask.BitmapListener() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String status, NisAPIResponse response) {
            }

            @Override
            public void onResult(ApiResult.ResultCode resultCode, Bitmap bitmap) {
                // Lowered on every result, success or not, so a failed load frees its slot.
                --mRequestingGetItemGroupImageCount;

                switch (resultCode) {
                    case SUCCESS:
                        // The fragment may have been detached during the load. The cell that asked
                        // may have been reused, so the visible children are searched for one still
                        // showing this item. The bitmap is cached and set on the first match. If
                        // no visible cell shows the item, the bitmap is dropped without being
                        // cached.
                        if (getActivity() != null && isAdded()) {
                            for (int index = 0; index < mListView.getChildCount(); ++index) {
                                View childView = mListView.getChildAt(index);
                                if (childView instanceof SectionItemLayout) {
                                    SectionItemLayout layout = (SectionItemLayout) childView;
                                    // Item position -1 marks a section header row, which has no
                                    // image cell.
                                    if (layout.getItemPosition() != -1) {
                                        View view = layout.getConvertView();
                                        CellViewHolder holder = (CellViewHolder) view.getTag();
                                        if (holder.item != null) {
                                            if (holder.item.equals(item)) {
                                                BitmapDrawable image = new BitmapDrawable(getResources(), bitmap);
                                                DataCache.cacheNisItemBitmap(item, image);
                                                holder.setImage(image);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                      break;
                    default:
                        break;
                }
            }
        });
        ImageLoadTask.enqueue(imageLoadLogic);
        ++mRequestingGetItemGroupImageCount;
    }

    /**
     * Counts items per section when the list is sectioned, otherwise per group. For example,
     * sections of 12, 0 and 5 items give {12, 0, 5}. The adapter uses these as its section sizes
     * and their sum as its total.
     */
    private int[] getItemGroupsCount(AlbumGroup item) {
        int[] itemsCount;
        if (groupAlbumList.hasSections()) {
            int sectionCount = item.getSectionCount();
            itemsCount = new int[sectionCount];
            for (int i = 0; i < sectionCount; ++i) {
                itemsCount[i] = item.getSection(i).getCount();
            }
        } else {
            int itemCount = item.getItemCount();
            itemsCount = new int[itemCount];
            for (int i = 0; i < itemCount; ++i) {
                itemsCount[i] = item.getAlbumAt(i).getCount();
            }
        }
        return itemsCount;
    }

    private void setItemsCount(int[] itemsCount) {
        // Invalidating the options menu makes onCreateOptionsMenu check the empty layout's
        // visibility again.
        mAdapter.setAlbumAndItemsCount(groupAlbumList, itemsCount);
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Rebinds every visible item cell in place by calling getItemView with the cell's current
     * view. Check marks, icons and newly cached items then appear without a full data-set change.
     * Header rows, with item position -1, are skipped.
     */
    private void updateVisibleAllViews() {
        for (int index = 0; index < mListView.getChildCount(); ++index) {
            if (mListView.getChildAt(index) instanceof SectionItemLayout) {
                SectionItemLayout layout = (SectionItemLayout) mListView.getChildAt(index);
                View view = layout.getConvertView();
                if (layout.getItemPosition() != -1) {
                    mAdapter.getItemView(layout.getSectionPosition(), layout.getItemPosition(), layout.getTotalItemPosition(), view, layout);
                }
            }
        }
    }

    /**
     * Runs when a cell binds with no cached PhotoItem and loads a page of at most 1000 items
     * starting at that item. Only one such request runs at a time, and other missing cells are
     * ignored until it ends. The callback repaints the visible cells, which asks again for any
     * item still missing.
     */
    private void getItems(int sectionPosition, int itemPosition, int totalPosition) {
        if (requestingGetItems) {
            return;
        }

        requestingGetItems = true;
        mNextReadItemIndex = itemPosition;
        getItems(sectionPosition, itemPosition, totalPosition, 1000, new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String status, NisAPIResponse response) {
                updateVisibleAllViews();
                requestingGetItems = false;
            }
        });

    }

    /**
     * Builds a GroupAlbumItemsTask for the album that owns the requested position. In sectioned
     * mode, findItemAt resolves the flat totalPosition to an album key and an index inside that
     * album, which replaces the itemPosition argument. Without sections, sectionPosition picks the
     * album and itemPosition is used as given. The sort comes from the view type's defaults.
     */
    private void getItems(int sectionPosition, int itemPosition, int totalPosition, int loadItemsLimit, ApiTask.Callback callback) {
        AlbumList.ViewType viewType;
        String albumId;
        if (groupAlbumList.hasSections()) {
            AlbumList group = groupAlbumList.getSection(sectionPosition);
            // A null section falls back to the whole list's type.
            viewType = group == null ? groupAlbumList.getType() : group.getType();
            groupValueAndIndex = groupAlbumList.findItemAt(totalPosition);
            albumId = groupValueAndIndex.getAlbumKey();
            itemPosition = groupValueAndIndex.getIndex();
        } else {
            viewType = groupAlbumList.getType();
            albumId = groupAlbumList.getAlbumAt(sectionPosition).getKey();
        }
        String type = AlbumList.ViewType.groupNameOf(viewType);
        SortBy sortBy = SortHelper.getDefaultSortKey(viewType);
        SortOrder sortOrder = SortHelper.getDefaultSortOrder(viewType);
        String imageSize = ImageSize.getDefault();
        GroupAlbumItemsTask logic = new GroupAlbumItemsTask(type, albumId, sortBy, sortOrder, imageSize, itemPosition, loadItemsLimit, groupAlbumList, totalPosition);
        logic.setCallback(callback);
        ApiTask.enqueue(logic);
    }

    private PhotoItem getItem(int totalPosition) {
        return groupAlbumList.getItem(totalPosition);
    }

    /**
     * Fetches details for one item unless a request for it is already pending, and puts the
     * request at the front of ItemInfoTask's queue. A status other than NSSCS00001, or a result
     * code other than SUCCESS, shows an error dialog. A count of 0 repaints the visible cells.
     */
    private void getItemsInfo(String itemId) {
        if (ItemInfoTask.hasPendingFor(itemId)) {
            return;
        }
        List<String> itemIds = new ArrayList<>();
        itemIds.add(itemId);
        ItemInfoTask logic = new ItemInfoTask(itemIds, groupAlbumList);
        logic.setCallback(new ItemInfoTask.ItemsWithCountListener() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String status, NisAPIResponse response) {
                switch (status) {
                    case "NSSCS00001":
                        break;
                    default:
                        // エラーダイアログ
                        ErrorDialogs.showApiErrorDialogByName(CategoryFragment.this, status, 0, isNetWork());
                        break;
                }
            }

            @Override
            public void onResult(ApiResult.ResultCode resultCode, List<ItemInfo> itemInfoList, int count) {
                if (ApiResult.ResultCode.SUCCESS != resultCode) {
                    // エラーダイアログ
                    ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), resultCode);
                }
                if (count == 0) {
                    updateVisibleAllViews();
                }
            }
        });
        ItemInfoTask.enqueueFirst(logic);
    }

    /**
     * Checks that selecting the whole section keeps the total at or below 1000. For example, with
     * 950 selected and 10 of them in a 60-item section, 950 - 10 + 60 = 1000 is allowed, while a
     * 61-item section gives 1001 and is refused.
     */
    private boolean canSelectSection(int sectionPosition, int totalPosition) {
        int selectedItemCountInSection = getSelectedItemCountInSection(sectionPosition, totalPosition);
        int allItemCountInSection = mAdapter.getItemsCount()[sectionPosition];
        return mSelectedItems.size() - selectedItemCountInSection + allItemCountInSection <= 1000;
    }

    /**
     * Used when a whole section is toggled but not all its items are cached. It loads the section
     * with a limit equal to its item count, and only a successful response updates the selection,
     * so ids and resolutions can be recorded for every item. The progress dialog is closed on
     * every outcome.
     */
    private void getSectionItems(final int sectionPosition, final int itemPosition, final int totalPosition, final boolean isSelect) {
        ProgressDialogFragment.newInstance(this, REQUEST_CODE_DIALOG_PROGRESS).show(getFragmentManager(), TAG_PROGRESS);

        ApiTask.Callback callback = new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String status, NisAPIResponse response) {
                if (resultCode.equals(ApiResult.ResultCode.SUCCESS)) {
                    switch (status) {
                        case "NSSCS00001":
                            if (isSelect) {
                                mSelectedSections.add(sectionPosition);
                                addAllItemsInSection(sectionPosition, totalPosition);
                            } else {
                                mSelectedSections.remove(sectionPosition);
                                removeAllItemsInSection(sectionPosition, totalPosition);
                            }
                            onCompleteSelectItem();
                            break;
                        default:
                            ErrorDialogs.showApiErrorDialogByName(CategoryFragment.this, status, 0, true);
                            break;
                    }
                } else {
                    ErrorDialogs.showErrorDialogForType(getContext(), getFragmentManager(), resultCode);
                }
                hideProgressDialog();
            }
        };
        getItems(sectionPosition, itemPosition, totalPosition, mAdapter.getItemsCount()[sectionPosition], callback);
    }

    /**
     * totalPosition is the flat index of the section's first item. Any null in the section's range
     * means it still has to be loaded.
     */
    private boolean hasAllItemsInSection(int sectionPosition, int totalPosition) {
        int[] items = mAdapter.getItemsCount();
        int itemCount = items[sectionPosition];
        for (int index = 0; index < itemCount; ++index) {
            PhotoItem cachedSectionItem = groupAlbumList.getItem(totalPosition + index);
            if (cachedSectionItem == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every position in the section is selected; an empty section returns true.
     */
    private boolean containsAllItemsInSection(int sectionPosition, int totalPosition) {
        int[] items = mAdapter.getItemsCount();
        int itemCount = items[sectionPosition];
        for (int index = 0; index < itemCount; ++index) {
            if (!mSelectedItems.contains(totalPosition + index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts how many of the section's positions are already selected. canSelectSection uses this
     * to avoid counting them twice.
     */
    private int getSelectedItemCountInSection(int sectionPosition, int totalPosition) {
        int count = 0;
        int[] items = mAdapter.getItemsCount();
        int itemCount = items[sectionPosition];
        for (int index = 0; index < itemCount; ++index) {
            if (mSelectedItems.contains(totalPosition + index)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Selects every position in the section. Ids and resolutions are recorded only for cached
     * items and only once per id, so the three lists keep the same length.
     */
    private void addAllItemsInSection(int sectionPosition, int totalPosition) {
        int[] items = mAdapter.getItemsCount();
        int itemCount = items[sectionPosition];
        for (int index = 0; index < itemCount; ++index) {
            mSelectedItems.add(totalPosition + index);
            PhotoItem cachedSectionItem = groupAlbumList.getItem(totalPosition + index);
            if (cachedSectionItem != null && !selectedItemIdList.contains(cachedSectionItem.getItemId())) {
                selectedItemIdList.add(cachedSectionItem.getItemId());
                itemResWList.add(cachedSectionItem.getResW());
                itemResHList.add(cachedSectionItem.getResH());
            }
        }
    }

    private void removeAllItemsInSection(int sectionPosition, int totalPosition) {
        int[] items = mAdapter.getItemsCount();
        int itemCount = items[sectionPosition];
        for (int index = 0; index < itemCount; ++index) {
            mSelectedItems.remove(totalPosition + index);
            PhotoItem cachedSectionItem = groupAlbumList.getItem(totalPosition + index);
            if (cachedSectionItem != null) {
                selectedItemIdList.remove(cachedSectionItem.getItemId());
                // The cast to Integer calls List.remove(Object), which removes one equal value;
                // without it, the int would be read as an index. Any equal value will do, because
                // these lists only feed the largest-side scan in the download action.
                itemResWList.remove((Integer)cachedSectionItem.getResW());
                itemResHList.remove((Integer)cachedSectionItem.getResH());
            }
        }
    }

    /**
     * Sends the selected ids to RequestDispatcher with this fragment as the listener, and
     * onAddItemsToAlbumEnd closes the dialog. The dialog is shown only when isShowProgressDialog
     * reports it is not already up.
     */
    private void addItemsToAlbum(MediaObject album) {
        if (!isShowProgressDialog()) {
            progressDialog.show(getParentFragmentManager(), TAG_PROGRESS);
        }
        RequestDispatcher.getInstance().addItemsToAlbum(album, null, getSelectedItemIdList(), this);
    }

    private String[] getSelectedItemIdList() {
        // An array copy of the selected ids, used by the album request, the share intent and the
        // download request.
        return selectedItemIdList.toArray(new String[selectedItemIdList.size()]);
    }

    private List<String> getSelectedItemIds() {
        return selectedItemIdList;
    }

    /**
     * position is a section index when the list has sections and a group index otherwise. The
     * result is null when there is no list.
     */
    private AlbumList getGroupAlbum(int position) {
        if (groupAlbumList != null) {
            if (groupAlbumList.hasSections()) {
                return groupAlbumList.getSection(position);
            }
            return groupAlbumList.getAlbumAt(position);
        }
        return null;
    }

    /**
     * Deletes the selected items by id, running the task immediately with run() rather than
     * through ApiTask.enqueue. On success the whole cache is invalidated before update(true), so
     * the reload reflects the deletion, and then selection mode ends.
     */
    private void deleteItems() {
        deleteItemsLogic = new DeleteItemsTask(getSelectedItemIds());
        deleteItemsLogic.setCallback(new ApiTask.Callback() {
            @Override
            public void onResult(ApiResult.ResultCode resultCode, String status, NisAPIResponse response) {
                if (ApiResult.ResultCode.SUCCESS.equals(resultCode)) {
                    switch (status) {
                        case "NSSCS00001":
                            DataCache.getCacheStore().invalidateAllRecords();
                            showToast(R.string.deleted);
                            update(true);
                            finishActionMode();
                            break;
                        default:
                            // エラーダイアログ
                            ErrorDialogs.showApiErrorDialogByName(CategoryFragment.this, status, 0, isNetWork());
                            break;
                    }
                } else {
                    ErrorDialogs.showErrorDialogForType(getActivity(), getParentFragmentManager(), resultCode);
                }
            }
        });
        deleteItemsLogic.run();
    }

    /**
     * Creates an album with the user's chosen name in the add-album list. onAddItemGroupEnd then
     * adds the selection to it.
     */
    private void addAlbum(String albumName) {
        progressDialog.show(getParentFragmentManager(), TAG_PROGRESS);
        RequestDispatcher.getInstance().addItemGroup(DataCache.getAddAlbumList(), albumName, false, this);
    }

    private void showToast(int stringId) {
        Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A nonzero status shows its error dialog. On success the new album is looked up by the
     * contextTx value and the selected items are added to it; addItemsToAlbum shows the progress
     * dialog again because it was just closed.
     */
    @Override
    public void onAddItemGroupEnd(RequestDispatcher dispatcher, MediaObject album, String itemName, boolean dateShot, int statusCode, String contextTx) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
        if (statusCode != 0) {
            showErrorDialog(statusCode);
        } else {
            String dest = contextTx;
            MediaObject destinationList = DataCache.getNamedList(dest);
            addItemsToAlbum(destinationList);
        }
    }

    /**
     * Last step of adding to an album. On success, selection mode ends, which clears the
     * selection, and a toast confirms the add.
     */
    @Override
    public void onAddItemsToAlbumEnd(RequestDispatcher dispatcher, MediaObject album, String sessionId, String[] imageIdArray, int statusCode) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
        if (statusCode != 0) {
            showErrorDialog(statusCode);
        } else {
            finishActionMode();
            showToast(R.string.added);
        }
    }

    @Override
    protected void onResumeCurrentPage() {
        // The groups are fetched again each time this tab becomes the current page.
        update(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Detaching and reattaching rebuilds the view, so onCreateView reads the column count and
        // screen width for the new configuration. commitAllowingStateLoss lets the transaction run
        // even after state has been saved.
        getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the spinner to the header row triggers no navigation, because onItemSelected
        // ignores row 0.
        mActionBarSpinner.setSelection(0);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels every outstanding request and removes the listener, so no callback runs on a
        // paused fragment. Those callbacks would normally clear the in-flight flags, so the flags
        // and the thumbnail counter are reset here; otherwise later loads would stay blocked.
        if (!isDetached()) {
            RequestDispatcher.getInstance().removeListener(this);
            ApiTask.cancelAll();
            ItemInfoTask.cancelAll();
            ImageLoadTask.cancelAll();
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
            mRequestingGetItemGroupImageCount = 0;
            mRequestingUpdate = false;
            requestingGetItems = false;
            // The shared progressDialog is dismissed with state loss allowed, because onPause can
            // run after state has been saved.
            if (progressDialog.isAdded()) {
                if (progressDialog.getChildFragmentManager() != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the visible tab adds menu items. The select menu appears only while the empty
        // layout is hidden, that is, when there is something to select.
        if (getUserVisibleHint()) {
            menu.clear();
            if (noImageLayout.getVisibility() == View.GONE) {
                inflater.inflate(R.menu.my_photo_category, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (!getUserVisibleHint()) {
            return super.onOptionsItemSelected(menuItem);
        }
        switch (menuItem.getItemId()) {
            case R.id.action_select:
                startActionMode();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void startActionMode() {
        // Starts the contextual selection bar and turns pull-to-refresh off for the mode's
        // lifetime. onDestroyActionMode clears the selection and turns it back on.
        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(
                new ActionMode.Callback() {
                    @Override
                    @SuppressLint("InflateParams")
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.my_photo_category_cab, menu);
                        setActionModeTitle(mode, mSelectedItems.size());
                        changeActionBarColor(false);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        // Add to album opens the album picker with request code 11, which
                        // onItemClick(int, ...) checks. Delete opens a confirmation that
                        // onDialogResult handles under REQUEST_CODE_DIALOG_CONFIRM_DELETE. Both
                        // reach the show call at the end and return false; download and share
                        // return true from their own cases.
                        DialogFragment fragment = null;
                        switch (item.getItemId()) {
                            case R.id.action_add_to_album:
                                fragment = SelectAlbumDialogFragment.newInstance(
                                        CategoryFragment.this,
                                        11,
                                        "add_to_album_from_photos_list_mode",
                                        getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
                                break;
                            case R.id.action_delete:
                                MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.CONFIRM_DELETE_ITEM);
                                fragment = MessageDialogFragment.newInstance(info, CategoryFragment.this, REQUEST_CODE_DIALOG_CONFIRM_DELETE);
                                break;
                            case R.id.action_download:
                                // A dialog already shown under TAG_KEEP_ACTION_MODE blocks a
                                // second one, as on a double tap.
                                if (getParentFragmentManager().findFragmentByTag(TAG_KEEP_ACTION_MODE) != null) {
                                    return true;
                                }
                                // More than 1000 selected items shows an error instead of a
                                // download.
                                if (mSelectedItems.size() > 1000) {
                                    MessageDialogFragmentInfo dialogFragmentInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_UPLOAD_DOWNLOAD);
                                    MessageDialogFragment.newInstance(dialogFragmentInfo, CategoryFragment.this, 0).show(getParentFragmentManager(), TAG_KEEP_ACTION_MODE);
                                    return true;
                                }
                                // The size dialog depends on the largest side among the selected
                                // items: up to 320 gives DOWNLOAD_SIZE4, up to 640 SIZE3, up to
                                // 1024 SIZE2, and anything larger SIZE1. The scan stops once a
                                // side exceeds 1024, because the choice can no longer change. For
                                // example, 800x600 and 300x200 give 800, so SIZE2 with request
                                // code 4; an empty list gives 0 and SIZE4.
                                if (UploadServiceHelper.hasCapacity()) {
                                    int maxResolution = 0;
                                    int requestCode = REQUEST_CODE_DIALOG_DOWNLOAD_SIZE1;
                                    for (int i = 0; i < itemResWList.size(); ++i) {
                                        maxResolution = Math.max(maxResolution, Math.max(itemResWList.get(i), itemResHList.get(i)));
                                        if (maxResolution > 1024) {
                                            break;
                                        }
                                    }
                                    ListDialogFragmentInfo dialogFragmentInfo;
                                    if (maxResolution <= 320) {
                                        dialogFragmentInfo = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE4);
                                        requestCode = REQUEST_CODE_DIALOG_DOWNLOAD_SIZE4;
                                    } else if (maxResolution <= 640) {
                                        dialogFragmentInfo = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE3);
                                        requestCode = REQUEST_CODE_DIALOG_DOWNLOAD_SIZE3;
                                    } else if (maxResolution <= 1024) {
                                        dialogFragmentInfo = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE2);
                                        requestCode = REQUEST_CODE_DIALOG_DOWNLOAD_SIZE2;
                                    } else {
                                        dialogFragmentInfo = new ListDialogFragmentInfo(ListDialogFragmentInfo.BaseInfo.DOWNLOAD_SIZE1);
                                    }
                                    fragment = ListDialogFragment.newInstance(dialogFragmentInfo, CategoryFragment.this, requestCode);
                                } else {
                                    // When UploadServiceHelper has no capacity, a reserve-count
                                    // error is shown instead.
                                    MessageDialogFragmentInfo dialogFragmentInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_RESERVE_COUNT);
                                    fragment = MessageDialogFragment.newInstance(dialogFragmentInfo, CategoryFragment.this, 0);
                                }
                                fragment.show(getParentFragmentManager(), TAG_KEEP_ACTION_MODE);
                                return true;
                            case R.id.action_share:
                                // Opens ShareActivity with a fixed group type and id plus the
                                // selected ids. The ids are copied into the intent before
                                // finishActionMode clears the selection.
                                Intent intent = new Intent(getActivity(), ShareActivity.class);
                                intent.putExtra("EXTRA_ITEM_GROUP_TYPE", 65539);
                                intent.putExtra("EXTRA_ITEM_GROUP_ID", "AllItemList");
                                intent.putExtra("EXTRA_ITEM_ID_LIST", getSelectedItemIdList());
                                finishActionMode();
                                startActivity(intent);
                                return true;
                            default:
                                return false;
                        }

                        fragment.show(getParentFragmentManager(), TAG_KEEP_ACTION_MODE);
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Clears all five selection collections together so they stay in step. It
                        // then repaints the cells and turns pull-to-refresh back on.
                        changeActionBarColor(false);
                        mSelectedSections.clear();
                        mSelectedItems.clear();
                        selectedItemIdList.clear();
                        itemResWList.clear();
                        itemResHList.clear();
                        mAdapter.notifyDataSetChanged();
                        mActionMode = null;
                        mPullToRefreshView.setRefreshEnabled(true);
                    }
                });
        mPullToRefreshView.setRefreshEnabled(false);
    }

    /**
     * Tints the share and download icons and shows or hides all four actions. With nothing
     * selected, the four actions are hidden and the bar is untinted. Does nothing outside
     * selection mode.
     */
    private void setupActionModeButton(boolean isEnable) {
        if (mActionMode != null) {
            int actionbarIconColor = getResources().getColor(R.color.actionbar_icon_tint_selected);
            Menu menu = mActionMode.getMenu();
            MenuItem actionShare = menu.findItem(R.id.action_share);
            actionShare.getIcon().setColorFilter(actionbarIconColor, PorterDuff.Mode.SRC_IN);
            actionShare.setVisible(isEnable);
            MenuItem actionDownload = menu.findItem(R.id.action_download);
            actionDownload.getIcon().setColorFilter(actionbarIconColor, PorterDuff.Mode.SRC_IN);
            actionDownload.setVisible(isEnable);
            MenuItem actionAddToAlbum = menu.findItem(R.id.action_add_to_album);
            actionAddToAlbum.setVisible(isEnable);
            MenuItem actionDelete = menu.findItem(R.id.action_delete);
            actionDelete.setVisible(isEnable);
            changeActionBarColor(isEnable);
        }
    }

    @Override
    protected void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Outside selection mode, a tap on an item opens the detail screen at its flat position and a
     * header tap is ignored. In selection mode, item position -1 means a section header, which
     * toggles the whole section; any other value toggles one item.
     */
    @Override
    public void onItemClick(SectionListView listView, View view, int sectionPosition, int itemPosition, int totalPosition, long id) {
        if (mActionMode == null) {
            if (itemPosition != -1) {
                Intent intent = new Intent(getActivity(), MyPhotoItemDetailActivity.class);
                // The detail screen gets the type arguments, groupValue as the group id, the flat
                // index, and the item id when the item is already cached.
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", getArguments().getInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE));
                intent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", getArguments().getString(ARGUMENT_PARENT_ITEM_GROUP_ID));
                intent.putExtra("EXTRA_ITEM_GROUP_TYPE", getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE));
                intent.putExtra("EXTRA_ITEM_GROUP_ID", groupValue);
                intent.putExtra("EXTRA_ITEM_INDEX", totalPosition);
                if (groupAlbumList.getItem(totalPosition) != null) {
                    intent.putExtra("EXTRA_ITEM_ID", groupAlbumList.getItem(totalPosition).getItemId());
                }
                startActivity(intent);
            }
            return;
        }

        // SelectMOde
        if (itemPosition == -1) {
            // Header
            if (mSelectedSections.contains(sectionPosition)) {
                // Deselecting a whole section needs all its items cached so their ids can be
                // removed. If any are missing, getSectionItems loads the section first and
                // finishes the deselection in its callback.
                if (!hasAllItemsInSection(sectionPosition, totalPosition)) {
                    getSectionItems(sectionPosition, itemPosition, totalPosition, false);
                    return;
                }
                mSelectedSections.remove(sectionPosition);
                removeAllItemsInSection(sectionPosition, totalPosition);
            } else {
                // Selecting a section is refused if it would push the total over 1000. After that,
                // the same load-first rule applies.
                if (!canSelectSection(sectionPosition, totalPosition)) {
                    MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_SELECT);
                    MessageDialogFragment.newInstance(info, CategoryFragment.this, 0).show(getParentFragmentManager(), TAG_KEEP_ACTION_MODE);
                    return;
                }
                if (!hasAllItemsInSection(sectionPosition, totalPosition)) {
                    getSectionItems(sectionPosition, itemPosition, totalPosition, true);
                    return;
                }
                mSelectedSections.add(sectionPosition);
                addAllItemsInSection(sectionPosition, totalPosition);
            }
        } else {
            // Item
            if ((groupAlbumList != null) && (groupAlbumList.getCount() < totalPosition)) {
                // A position beyond the list's count is ignored.
                return;
            }

            if (mSelectedItems.contains(totalPosition)) {
                // An item that is not loaded yet cannot be toggled, because its id is unknown.
                if (groupAlbumList.getItem(totalPosition) == null) {
                    return;
                }
                mSelectedItems.remove(totalPosition);
                PhotoItem item = groupAlbumList.getItem(totalPosition);
                selectedItemIdList.remove(item.getItemId());
                itemResWList.remove((Integer)item.getResW());
                itemResHList.remove((Integer)item.getResH());
                // Deselecting any item also clears its section's whole-section mark.
                if (mSelectedSections.contains(sectionPosition)) {
                    mSelectedSections.remove(sectionPosition);
                }
            } else {
                // With 1000 items selected, no more can be added.
                if (mSelectedItems.size() >= 1000) {
                    MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_TO_SELECT);
                    MessageDialogFragment.newInstance(info, CategoryFragment.this, 0).show(getParentFragmentManager(), TAG_KEEP_ACTION_MODE);
                    return;
                }
                if (groupAlbumList.getItem(totalPosition) == null) {
                    return;
                }
                mSelectedItems.add(totalPosition);
                PhotoItem item = groupAlbumList.getItem(totalPosition);
                selectedItemIdList.add(groupAlbumList.getItem(totalPosition).getItemId());
                itemResWList.add(item.getResW());
                itemResHList.add(item.getResH());
                // Flat index of the section's first item. For example, totalPosition 43 at
                // itemPosition 3 gives 40. If this click completes the section, the section is
                // marked selected.
                int totalSectionStart = totalPosition - itemPosition;
                if (containsAllItemsInSection(sectionPosition, totalSectionStart)) {
                    mSelectedSections.add(sectionPosition);
                }
            }
        }
        onCompleteSelectItem();
    }

    private void onCompleteSelectItem() {
        // Shared tail of every selection change: refreshes the buttons and the count in the title,
        // then repaints the visible check marks.
        setupActionModeButton(mSelectedItems.size() > 0);
        setActionModeTitle(mActionMode, mSelectedItems.size());
        updateVisibleAllViews();
    }

    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode, int resultCode, Bundle data) {
        // Acts only when resultCode is 0. The relogin dialog then logs out, and the delete
        // confirmation deletes the selection.
        if (resultCode != 0) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN:
                FragmentUtil.logout(getActivity());
                break;
            case REQUEST_CODE_DIALOG_CONFIRM_DELETE:
                deleteItems();
                break;
        }
    }

    @Override
    public void onItemClick(int requestCode, boolean isCreateNew, int which, String tag, String name, boolean isContextTx) {
        // Handles the album picker opened with request code 11. Creating a new album asks for its
        // name first; picking an existing album loads it with DataCache.loadList and adds the
        // selection.
        if (requestCode == 11) {
            if (isCreateNew) {
                RenameAlbumDialogFragment.newInstance(this, REQUEST_CODE_DIALOG_RENAME).show(getParentFragmentManager(), TAG_KEEP_ACTION_MODE);
            } else {
                MediaObject existingAlbum = DataCache.loadList(which, tag);
                addItemsToAlbum(existingAlbum);
            }
        }
    }

    @Override
    public void onRenameAlbum(RenameAlbumDialogFragment dialog, int requestCode, int resultCode, String oldName, String newName, Bundle data) {
        // The entered name goes straight to addAlbum, which starts the create-then-add chain.
        if (requestCode == REQUEST_CODE_DIALOG_RENAME) {
            addAlbum(newName);
        }
    }

    @Override
    public void onItemClick(ListDialogFragment dialog, int requestCode, int which, Bundle data) {
        // Only the four download size dialogs are handled here.
        if (requestCode != REQUEST_CODE_DIALOG_DOWNLOAD_SIZE1
                && requestCode != REQUEST_CODE_DIALOG_DOWNLOAD_SIZE2
                && requestCode != REQUEST_CODE_DIALOG_DOWNLOAD_SIZE3
                && requestCode != REQUEST_CODE_DIALOG_DOWNLOAD_SIZE4) {
            return;
        }

        // Downloads need public storage. Without it an error dialog is shown and the selection is
        // kept.
        if (!CacheStore.isPublicStorageReady()) {
            MessageDialogFragmentInfo dialogFragmentInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_SD_NOT_MOUNTED);
            MessageDialogFragment.newInstance(dialogFragmentInfo, CategoryFragment.this, 0).show(getParentFragmentManager(), TAG_KEEP_ACTION_MODE);
            return;
        }
        // the first choice is always index 0, the rest are offset by the dialog's request code
        int imageTypeIndex = which != 0 ? requestCode - REQUEST_CODE_DIALOG_DOWNLOAD_SIZE1 + which : 0;
        // For example, the SIZE3 dialog (code 5) with choice 2 gives 5 - 3 + 2 = 4, and choice 0
        // in any dialog gives 0. The result indexes ApiConstants.DOWNLOAD_SIZES.
        UploadServiceHelper.ItemUploadRequest request = new UploadServiceHelper.ItemUploadRequest();
        request.setItemIds(getSelectedItemIdList());
        request.setImageType(ApiConstants.DOWNLOAD_SIZES[imageTypeIndex]);
        // The group label is groupValue, or the list's display name when groupValue is empty. The
        // parent falls back to Root and "1" when the arguments lack those keys.
        request.setGroupInfo(groupAlbumList.getType().ordinal(), groupAlbumList.getKey(), groupValue.equals("") ? groupAlbumList.getDisplayName() : groupValue);
        request.setParentGroup(getArguments().getInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE, AlbumList.ViewType.Root.ordinal()), getArguments().getString(ARGUMENT_PARENT_ITEM_GROUP_ID, "1"));
        UploadServiceHelper.startItemUpload(request);
        // Starting the transfer ends selection mode.
        finishActionMode();
    }

    /**
     * Maps a status code to a dialog: -10 and 366 to the album item limit (a separate message for
     * gold users), and 16 and 108 to relogin with a request code so confirming logs out. -9 maps
     * to maintenance, -8 and 216 to the album count limit, 312 and 314 to auto-dismissing
     * not-found messages, -2 to offline, and anything else to a network error. Plain message
     * dialogs are shown once at the end; auto-dismiss ones are shown inside their own case.
     */
    private void showErrorDialog(int statusCode) {
        DialogFragment fragment = null;
        switch (statusCode) {
            case -10:
            case 366:
                if (DataCache.getUserInfo().isGold()) {
                    MessageDialogFragmentInfo dialogFragmentInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM_FOR_GOLD);
                    fragment = MessageDialogFragment.newInstance(dialogFragmentInfo, CategoryFragment.this, 0);
                } else {
                    MessageDialogFragmentInfo dialogFragmentInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ITEM_COUNT_IN_ALBUM);
                    fragment = MessageDialogFragment.newInstance(dialogFragmentInfo, CategoryFragment.this, 0);
                }
                break;
            case 16:
            case 108:
                MessageDialogFragmentInfo relogin = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN);
                fragment = MessageDialogFragment.newInstance(relogin, CategoryFragment.this, REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN);
                break;
            case -9:
                MessageDialogFragmentInfo dialogFragmentInfo = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE);
                fragment = MessageDialogFragment.newInstance(dialogFragmentInfo, CategoryFragment.this, 0);
                break;
            case -8:
            case 216:
                MessageDialogFragmentInfo manyAlbum = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT);
                fragment = MessageDialogFragment.newInstance(manyAlbum, CategoryFragment.this, 0);
                break;
            case 312:
                AutoDismissMessageDialogFragmentInfo albumNotFound = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND);
                AutoDismissMessageDialogFragment.newInstance(albumNotFound, CategoryFragment.this, 0).show(getParentFragmentManager(), null);
                break;
            case 314:
                AutoDismissMessageDialogFragmentInfo info = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND);
                AutoDismissMessageDialogFragment.newInstance(info, CategoryFragment.this, 0).show(getParentFragmentManager(), null);
                break;
            case -2:
                AutoDismissMessageDialogFragmentInfo dialogFragmentInfo2 = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE);
                AutoDismissMessageDialogFragment.newInstance(dialogFragmentInfo2, CategoryFragment.this, 0).show(getParentFragmentManager(), null);
                break;
            default:
                AutoDismissMessageDialogFragmentInfo dialogFragmentInfo1 = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK);
                AutoDismissMessageDialogFragment.newInstance(dialogFragmentInfo1, CategoryFragment.this, 0).show(getParentFragmentManager(), null);
                break;
        }
        if (fragment != null) {
            fragment.show(getParentFragmentManager(), null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Grid adapter that reads everything from the outer fragment. Items come by flat position,
     * sections come through getGroupAlbum with a small LRU cache, and selection comes from
     * mSelectedItems and mSelectedSections. Binding a cell triggers a load for whatever it is
     * missing.
     */
    private class SectionAdapter extends SectionAdapterBase {

        private final LayoutInflater mInflater;
        private boolean mHasSection;
        private int[] mItemsCount;
        private int mTotalItemCount;
        private int mCellSize;
        /**
         * Sections kept in the LRU cache; setAlbumAndItemsCount evicts them all.
         */
        private final int cacheSize = 10;

        private final LruCache<Integer, AlbumList> mCache;

        public SectionAdapter(LayoutInflater inflater) {
            mInflater = inflater;
            mCache = new LruCache<Integer, AlbumList>(cacheSize);
        }

        @Override
        public View getSectionView(int sectionPosition, View convertView, ViewGroup parent) {
            ListViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fragment_grid_list_row_section, parent, false);
                TextView sectionTextView = (TextView) convertView.findViewById(R.id.section);
                ImageView checkMark = (ImageView) convertView.findViewById(R.id.check);
                holder = new ListViewHolder(sectionTextView, checkMark);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }
            AlbumList group = getSection(sectionPosition);
            if (holder.sectionGroup == null || !holder.sectionGroup.equals(group)) {
                holder.setItemGroup(group);
            }
            boolean checked = mSelectedSections.contains(sectionPosition);
            holder.setChecked(checked);
            return convertView;
        }

        @Override
        public long getSectionId(int sectionPosition) {
            return 0;
        }

        @Override
        public boolean hasSection() {
            return mHasSection;
        }

        @Override
        public View getItemView(int sectionPosition, int itemPosition, int totalPosition, View convertView, ViewGroup parent) {
            CellViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.image_grid_cell, parent, false);
                // New cells are sized square to mCellSize.
                convertView.getLayoutParams().width = mCellSize;
                convertView.getLayoutParams().height = mCellSize;
                ImageView image = (ImageView) convertView.findViewById(R.id.image);
                ImageView check = (ImageView) convertView.findViewById(R.id.check);
                ImageView pin = (ImageView) convertView.findViewById(R.id.pin);
                ImageView nms = (ImageView) convertView.findViewById(R.id.nms);
                ImageView movie = (ImageView) convertView.findViewById(R.id.movie);
                ImageView snapBridge = (ImageView) convertView.findViewById(R.id.snapBridge);
                ImageView comment = (ImageView) convertView.findViewById(R.id.comment);
                holder = new CellViewHolder(image, check, pin, nms, movie, snapBridge, comment);
                convertView.setTag(holder);
            } else {
                holder = (CellViewHolder) convertView.getTag();
            }

            PhotoItem item = CategoryFragment.this.getItem(totalPosition);
            ItemInfo itemInfo = null;
            if (item != null) {
                itemInfo = DataCache.getCacheStore().getItemInfo(item.getItemId());
                if (itemInfo != null) {
                    item.applyInfo(itemInfo);
                }
            }
            holder.setItem(item);

            if (holder.item != null) {
                BitmapDrawable image = CategoryFragment.this.getImage(holder.item);
                if (image != null) {
                    holder.setImage(image);
                } else {
                    holder.setImage(null);
                    CategoryFragment.this.getImageAsync(holder.item);
                }
                if (itemInfo == null) {
                    CategoryFragment.this.getItemsInfo(holder.item.getItemId());
                }
            } else {
                CategoryFragment.this.getItems(sectionPosition, itemPosition, totalPosition);
                holder.setImage(null);
                holder.hideAllIcons();
            }
            boolean checked = mSelectedItems.contains(totalPosition);
            holder.setChecked(checked);
            return convertView;
        }

        /**
         * Returns null; cells look their items up by flat position through the outer getItem
         * instead.
         */
        public Object getItem(int sectionPosition, int itemPosition, int totalPosition) {
            return null;
        }

        @Override
        public long getItemId(int sectionPosition, int itemPosition, int totalPosition) {
            return 0;
        }

        @Override
        public AlbumList getSection(int sectionPosition) {
            AlbumList section = mCache.get(sectionPosition);
            if (section != null) {
                return section;
            }
            section = CategoryFragment.this.getGroupAlbum(sectionPosition);
            if (section != null) {
                mCache.put(sectionPosition, section);
            }
            return section;
        }

        @Override
        public int[] getItemsCount() {
            return mItemsCount;
        }

        public int getTotalItemCount() {
            return mTotalItemCount;
        }

        /**
         * Replaces the outer groupAlbumList as well as the counts, and null counts give a total of
         * 0. mHasSection is set true on every call. The section cache is evicted because the old
         * positions may now refer to different groups.
         */
        public void setAlbumAndItemsCount(final AlbumGroup album, final int[] itemsCount) {
            groupAlbumList = album;
            mItemsCount = itemsCount;
            mTotalItemCount = 0;
            if (itemsCount != null) {
                for (int sectionItemCount : itemsCount) {
                    mTotalItemCount += sectionItemCount;
                }
            }
            mHasSection = true;
            mCache.evictAll();
            notifyDataSetChanged();
        }

        public void setCellSize(int cellSize) {
            mCellSize = cellSize;
        }
    }

    /**
     * Holds a header row's label and check mark, plus the group currently shown so getSectionView
     * can skip a rebind for the same group.
     */
    private class ListViewHolder {

        TextView sectionName;
        AlbumList sectionGroup;
        ImageView checkMark;

        public ListViewHolder(TextView sectionName, ImageView checkMark) {
            this.sectionName = sectionName;
            this.checkMark = checkMark;
        }

        /**
         * Non-shot date groups get LabelFormatter's upload suffix. Other groups show their name
         * with HTML entities unescaped.
         */
        public void setItemGroup(AlbumList item) {
            sectionGroup = item;

            if (sectionGroup != null) {
                if (sectionName != null) {
                    if (item.getType() == AlbumList.ViewType.NonshotYearDateList
                        || item.getType() == AlbumList.ViewType.NonshotYearMonthDateList
                        || item.getType() == AlbumList.ViewType.NonshotDate) {
                        sectionName.setText(LabelFormatter.withUploadSuffix(item.getDisplayName()));
                    } else {
                        sectionName.setText(HtmlEntities.unescapeNamedEntities(item.getDisplayName()));
                    }
                }
            }
        }

        private void setChecked(boolean isChecked) {
            checkMark.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Caches a grid cell's image views and the PhotoItem it currently shows. The thumbnail
     * callback compares that item to find the cell to update.
     */
    private static class CellViewHolder {

        ImageView thumbnail;
        ImageView checkMark;
        ImageView pin;
        ImageView nms;
        ImageView movie;
        ImageView snapBridge;
        ImageView comment;

        PhotoItem item;

        public CellViewHolder(ImageView thumbnail, ImageView checkMark, ImageView pin,
                              ImageView nms, ImageView movie, ImageView snapBridge, ImageView comment) {
            this.thumbnail = thumbnail;
            this.checkMark = checkMark;
            this.pin = pin;
            this.nms = nms;
            this.movie = movie;
            this.snapBridge = snapBridge;
            this.comment = comment;
        }

        private void setChecked(boolean isChecked) {
            checkMark.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }

        private void setImage(BitmapDrawable image) {
            thumbnail.setImageDrawable(image);
            thumbnail.invalidate();
        }

        /**
         * The check mark is made INVISIBLE, keeping its space, while the other icons are GONE.
         * setChecked later shows or hides it according to the selection.
         */
        private void hideAllIcons() {
            checkMark.setVisibility(View.INVISIBLE);
            pin.setVisibility(View.GONE);
            nms.setVisibility(View.GONE);
            movie.setVisibility(View.GONE);
            snapBridge.setVisibility(View.GONE);
            comment.setVisibility(View.GONE);
        }

        /**
         * Clears all icons, then shows at most one of nms, movie or snapBridge, in that order of
         * priority. The pin appears when the item has a location and the comment icon when its
         * comment is not empty. A null item leaves everything hidden.
         */
        private void setItem(PhotoItem item) {
            this.item = item;
            hideAllIcons();
            if (item == null) return;

            if (item.isNms()) {
                nms.setVisibility(View.VISIBLE);
            } else if (item.isStreamed()) {
                movie.setVisibility(View.VISIBLE);
            } else if (item.isThumbType()) {
                snapBridge.setVisibility(View.VISIBLE);
            }

            if (item.hasLocation()) {
                pin.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(item.getComment())) {
                comment.setVisibility(View.VISIBLE);
            }
        }
    }
}
