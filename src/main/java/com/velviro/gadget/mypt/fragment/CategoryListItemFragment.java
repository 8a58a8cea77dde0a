/*
 * Shows one level of a category tree of album groups as a list whose first row leads back up,
 * built from groups cached in DataCache and refreshed by GroupAlbumTask requests. onCreate builds
 * albumLists from cached groups chosen by the view type in the arguments. onResume calls update,
 * which either rebuilds from the cache or clears the list and requests the groups; that request's
 * callback rebuilds through updateItemGroup and resizes the adapter. Tapping a row either pushes a
 * new instance of this fragment for the child group or, for leaf types, requests that group's
 * items and passes the choice to the parent MyPhotoAllFragment. show and hide run an animator
 * whose shared listener hides the fragment, pops the category back stack entry and toggles the
 * target CategoryListFragment.
 */
package com.velviro.gadget.mypt.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.view.PullToRefreshView;
import com.velviro.gadget.mypt.view.StoppableProgressBar;

import app.broadcast.ConnectivityReceiver;
import app.model.ApiResult;
import app.model2.BrowseState;
import app.nis.request.ApiTask;
import app.nis.request.GroupAlbumItemsTask;
import app.nis.request.GroupAlbumTask;
import app.util2.ErrorDialogs;
import app.util2.HtmlEntities;

import album.model.AlbumGroup;
import album.model.AlbumList;

import java.util.List;

/**
 * カテゴリ内のアルバムグループ一覧を表示するFragment
 */
public class CategoryListItemFragment extends Fragment
  implements MessageDialogFragment.OnDialogResultListener {
  private static final String ARGUMENT_PARENT_GROUP_ALBUM_TYPE = "ARGUMENT_PARENT_GROUP_ALBUM_TYPE";
  /**
   * Holds the group value, which for year-date lists is both the range filter for cached groups
   * and the header title.
   */
  private static final String ARGUMENT_GROUP_VALUE = "ARGUMENT_GROUP_VALUE";
    /**
     * Holds the view type as an ordinal, so it is read back with ViewType.fromOrdinal and depends
     * on the enum order.
     */
    private static final String ARGUMENT_GROUP_ALBUM_TYPE = "ARGUMENT_GROUP_ALBUM_TYPE";
  private static final String ARGUMENT_GROUP_ALBUM_ID = "ARGUMENT_GROUP_ALBUM_ID";
  /**
   * Keys for the highlighted row, written in onSaveInstanceState and read back in onCreate.
   */
  private static final String STATE_KEY_ACTIVE_ITEM_GROUP_TYPE = "STATE_KEY_ACTIVE_ITEM_GROUP_TYPE";
  private static final String STATE_KEY_ACTIVE_ITEM_GROUP_ID = "STATE_KEY_ACTIVE_ITEM_GROUP_ID";
  /**
   * Passed to the relogin dialog so that onDialogResult can tell its result apart and log out.
   */
  private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 1;

  private View rootView;
  private CategoryListItemAdapter adapter;
  private PullToRefreshView pullToRefreshView;
  /**
   * Ordinal of the highlighted group's view type; -1 means there is no saved value, so
   * onCreateView falls back to the last browse state.
   */
  private int activeItemGroupType;
  private String activeItemGroupId;
  /**
   * Set by show and hide before the animation starts, and read in onAnimationEnd to decide whether
   * the fragment is hidden.
   */
  private boolean isHidden;
  /**
   * The running show or hide animation, or null; onPause clears it.
   */
  private Animator animator;
  private View mThumbView;
  /**
   * The current group tree; updateItemGroup replaces the whole object, so getAlbumLists returns
   * whichever instance is current.
   */
  private AlbumGroup albumLists;
  private int requestingGroupAlbumCount;

  /**
   * Reads the group value from the arguments set by newInstance.
   */
  private String getGroupValue() {
    return getArguments().getString(CategoryListItemFragment.ARGUMENT_GROUP_VALUE);
  }

  /**
   * Shared by show and hide, so onAnimationEnd handles both directions by checking isHidden.
   */
  final private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
    @Override
    public void onAnimationStart(Animator animation) {
      //nop
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      // When hiding, the hide transaction runs before the parent refreshes its child items, so the
      // parent sees this fragment as hidden.
      if (isHidden) {
        getParentFragmentManager().beginTransaction().hide(CategoryListItemFragment.this).commit();
        // Forces the hide to apply right away instead of on the next frame.
        getParentFragmentManager().executePendingTransactions();
        hideDescriptionContent();
        ((MyPhotoAllFragment) getParentFragment()).childFragmentItemsUpdate();
      }

      // アニメーション終了後にbackstackにあるCategoryListFragmentを削除
      getParentFragmentManager().popBackStack(CategoryListFragment.CATEGORY_LIST_BACK_STACK, 0);
      // アニメーション終了後にTargetFragmentのVisibilityを変更
      ((CategoryListFragment) getTargetFragment()).setVisible(!isHidden, false);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
      //nop
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
      //nop
    }
  };

  /**
   * View types are stored as ordinals and the target fragment is kept with request code 0;
   * onAnimationEnd casts that target to CategoryListFragment, and child instances created on click
   * receive the same target.
   */
  public static CategoryListItemFragment newInstance(Fragment targetFragment,
                                                     AlbumList.ViewType CheckGroupType,
                                                     String  CategoryGroupValue,
                                                     AlbumList.ViewType grouopType,
                                                     String  groupId) {
    // The capacity matches the four entries put below.
    Bundle bundle = new Bundle(4);
    bundle.putInt(ARGUMENT_PARENT_GROUP_ALBUM_TYPE, CheckGroupType.ordinal());
    bundle.putString(ARGUMENT_GROUP_VALUE, CategoryGroupValue);
  bundle.putInt(ARGUMENT_GROUP_ALBUM_TYPE, grouopType.ordinal());
  bundle.putString(ARGUMENT_GROUP_ALBUM_ID, groupId);
  CategoryListItemFragment fragment = new CategoryListItemFragment();
  fragment.setArguments(bundle);
  fragment.setTargetFragment(targetFragment, 0);
  return fragment;
  }

  public AlbumGroup getAlbumLists() {
    return albumLists;
  }

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
  // The type comes from the arguments, so onCreate can build the list before any view exists.
  final AlbumList.ViewType albumLists_ViewType = AlbumList.ViewType.fromOrdinal(getArguments().getInt(CategoryListItemFragment.ARGUMENT_GROUP_ALBUM_TYPE));
  // The option combines the type's depth with bit 0 always set; for example, a depth value of 4
  // gives 5 and a value of 1 stays 1.
  int flag = AlbumList.ViewType.depthOf(albumLists_ViewType) | 1;
  // Year-date lists take only the cached groups in the range named by the group value and group
  // them under it; other types take every cached group for the mode.
  if (albumLists_ViewType == AlbumList.ViewType.ShotYearDateList
  || albumLists_ViewType == AlbumList.ViewType.NonshotYearDateList)
  {
    List<GroupAlbum> group = DataCache.getCacheStore().getGroupAlbumsInRange(albumLists_ViewType, getGroupValue(), flag);
    albumLists = AlbumGroup.createGroupedList(albumLists_ViewType, group, getGroupValue());
  }
  else
  {
    List<GroupAlbum> CompList = DataCache.getCacheStore().getGroupAlbumsByMode(albumLists_ViewType, flag);
    // アルバムリストからAlbumGroupを生成
    albumLists = AlbumGroup.createList(albumLists_ViewType, CompList);
  }

    animator = null;

    // A restored selection wins over the last browse state used in onCreateView.
    if (savedInstanceState != null) {
      activeItemGroupType = savedInstanceState.getInt(STATE_KEY_ACTIVE_ITEM_GROUP_TYPE);
      activeItemGroupId = savedInstanceState.getString(STATE_KEY_ACTIVE_ITEM_GROUP_ID);
    } else {
      activeItemGroupType = -1;
      activeItemGroupId = null;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                           Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_category_list_item, container, false);

    final ListView listView = rootView.findViewById(R.id.listView);
    // The context argument is not kept by the adapter; only the inflater is used.
    adapter = new CategoryListItemAdapter(getActivity(), inflater);
    // Both fields must be set for the saved selection to be used; otherwise the highlight comes
    // from DataCache.getLastViewInfo.
    if (activeItemGroupType != -1 && activeItemGroupId != null) {
      adapter.setActivated(AlbumList.ViewType.fromOrdinal(activeItemGroupType), activeItemGroupId);
    } else {
      final BrowseState settings = DataCache.getLastViewInfo();
      adapter.setActivated(settings.getItemType(), settings.getItemId());
    }
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new ListView.OnItemClickListener() {
      @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every row has a holder in its tag, because getView creates one whenever it inflates a
        // view.
        ViewHolder holder = (ViewHolder) view.getTag();
        AlbumList group = holder.album;
        // The album is null when getGroupAlbum found no albumLists, so such a row does nothing.
        if (group == null) {
          return;
        }

        // Position 0 is the header row; popping the back stack returns to the parent level, which
        // this fragment's own transaction added.
        if (position == 0) {
          getParentFragmentManager().popBackStack();
          hideDescriptionContent();
          ((MyPhotoAllFragment)getParentFragment()).childFragmentItemsUpdate();
        }
        else {
          // A non-leaf group replaces this fragment in the same container with a child instance.
          // The child's group value is the group's display name and its type is the group's type,
          // and it is added to the back stack so that its header row can pop back here.
          if (hasNext(group)) {
            // アルバムグループ内のアイテムを表示する
            getParentFragmentManager().beginTransaction()
                .replace(getId(), CategoryListItemFragment.newInstance(getTargetFragment(), albumLists.getType(), group.getDisplayName(), group.getType(), group.getKey()))
                .addToBackStack(null)
                .commit();
          }
          else {
            // 最終グループの写真ID情報をリクエスト
            ApiTask task = new GroupAlbumItemsTask(AlbumList.ViewType.groupNameOf(group.getType()),
                             group.getName(),
                             group.getGrouping(),
                             group.getSortOrder(),
                             group, true);
            // On SUCCESS with code NSSCS00001 the row is highlighted and the parent receives both
            // this level's and the group's type and key; any other code shows an API error dialog,
            // and any non-SUCCESS result shows a dialog chosen by result type.
            task.setCallback(new ApiTask.Callback() {
              @Override
              public void onResult(ApiResult.ResultCode result, String errorTypes, NisAPIResponse response) {
                if (result.equals(ApiResult.ResultCode.SUCCESS)) {
                  switch (errorTypes) {
                    case "NSSCS00001":
                      adapter.setActivated(group.getType(), group.getKey());
                      // アルバム一覧画面表示
                      ((MyPhotoAllFragment)getParentFragment()).onSelectCategoryItem(albumLists.getType(), albumLists.getKey(), group.getType(), group.getKey());
                      break;
                    default:
                      ErrorDialogs.showApiErrorDialogByName(CategoryListItemFragment.this, errorTypes, 0, isNetWork());
                      break;
                  }
                }
                else {
                  ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
                }
              }
            });
            // Queued tasks are cancelled in onPause, so a request started here can be dropped if
            // the fragment pauses first.
            ApiTask.enqueue(task);
          }
        }
      }
    });

    mThumbView = rootView.findViewById(R.id.thumb);
    // The thumb only starts the hide animation; the fragment itself is hidden when the animation
    // ends.
    mThumbView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hide();
      }
    });

    final StoppableProgressBar progressBar = rootView.findViewById(R.id.progress);

    pullToRefreshView = rootView.findViewById(R.id.pull_to_refresh);
    pullToRefreshView.setRefreshView(rootView.findViewById(R.id.refresh));
    pullToRefreshView.setContentView(listView);

    // The top CategoryList level cannot be refreshed by pulling; every other type gets a listener.
    if (albumLists.getType() == AlbumList.ViewType.CategoryList)
    {
      pullToRefreshView.setRefreshEnabled(false);
    }
    else
    {
      pullToRefreshView.setListener(new PullToRefreshView.RefreshListener() {
        @Override
        public void onStartRefreshing(PullToRefreshView view) {
          // Pulls that arrive while the fragment is not resumed are ignored.
          if (!isResumed()) return;

          // Switches the progress bar's interpolator for the refresh, and onStopRefreshing
          // switches it back.
          progressBar.useOriginalInterpolator();
          // Offline maps to code -2 (offline dialog). Online under maintenance maps to -9
          // (maintenance dialog). Either way the refresh view collapses and no request is made.
          if (!ConnectivityReceiver.isConnected() || DataCache.getMaintenanceInfo().isUnderMaintenance()) {
            int ApiErrCode = -9;
            if (!ConnectivityReceiver.isConnected()) {
              ApiErrCode = -2;
            }
            showErrorDialog(ApiErrCode);
            pullToRefreshView.collapseRefreshView();
            return;
          }
          // A forced update skips the loaded check and always requests the groups again.
          update(true);
        }

        @Override
        public void onStopRefreshing(PullToRefreshView view) {
          progressBar.useProgressInterpolator();
        }
      });
    }

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Not forced, so groups already marked loaded are rebuilt from the cache without a request.
    update(false);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Pending API tasks are cancelled on pause; onResume's update starts the request again if the
    // groups are not loaded.
    ApiTask.cancelAll();
    // If this fragment's listener is the first one on a running animator, it is removed so that
    // onAnimationEnd does not run after the pause. The back stack is then popped inclusive, which
    // removes the CATEGORY_LIST_BACK_STACK entry itself, unlike flag 0 in onAnimationEnd.
    if (animator != null &&
      animator.getListeners().get(0).equals(animatorListener))
    {
        animator.removeListener(animatorListener);
        getParentFragmentManager().popBackStack(
                CategoryListFragment.CATEGORY_LIST_BACK_STACK,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    animator = null;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Reapplies the bottom padding from resources so that the thumb picks up the dimension for the
    // new configuration.
    mThumbView.setPadding(mThumbView.getPaddingLeft(),
        mThumbView.getPaddingTop(),
        mThumbView.getPaddingRight(),
        this.getResources().getDimensionPixelSize(R.dimen.category_slidebar_thumb_padding_bottom));
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the pair that onCreate restores.
    outState.putInt(STATE_KEY_ACTIVE_ITEM_GROUP_TYPE, activeItemGroupType);
    outState.putString(STATE_KEY_ACTIVE_ITEM_GROUP_ID, activeItemGroupId);
  }

  public void show() {
    // Cleared first so that the shared listener does not hide the fragment when the show animation
    // ends.
    isHidden = false;
    getParentFragmentManager().beginTransaction().show(this).commit();
    // The show transaction is executed immediately so that the root view is visible before the
    // animation targets it.
    getParentFragmentManager().executePendingTransactions();

    animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.category_list_visible);
    animator.setTarget(rootView);
    animator.addListener(animatorListener);
    animator.start();

    // An empty level shows the parent's description content on top of the list.
    if (isShouldShowNoImageLayout(albumLists.getType()))
    {
      showDescriptionContent();
    }
  }

  private void showDescriptionContent()
  {
    ((MyPhotoAllFragment)getParentFragment()).showDescriptionContent(albumLists.getType(), true);
    ((MyPhotoAllFragment)getParentFragment()).hideProgressDialog();
  }

  /**
   * Requests the groups for a view type and rebuilds the list when they arrive; the option is
   * depth | 1, as in onCreate.
   */
  public void getItemGroupList(AlbumList.ViewType viewType)
  {
    final AlbumList.ViewType itemsType  = viewType;
    int Option = 0;
    Option = Option | AlbumList.ViewType.depthOf(itemsType) | 1;
    ApiTask task = new GroupAlbumTask(AlbumList.ViewType.groupNameOf(itemsType),
                         albumLists.getGrouping(),
                         albumLists.getSortOrder(),
                         0, "", 0,
                         1500, Option);
    task.setCallback(new ApiTask.Callback() {
      @Override
      public void onResult(ApiResult.ResultCode result, String errorTypes, NisAPIResponse response) {
        if (result.equals(ApiResult.ResultCode.SUCCESS)) {
          switch (errorTypes) {
            case "NSSCS00001":
              // 撮影日リストの場合は続けて撮影日なしリストも取得する
              if (itemsType.equals(AlbumList.ViewType.ShotDateList))
              {
                getItemGroupList(AlbumList.ViewType.NonshotDateList);
                return;
              }
              updateItemGroup();
              // An empty result is not marked loaded, so the next non-forced update requests it
              // again; the parent's update flag is reset and the refresh view is collapsed before
              // returning.
              if (albumLists.getItemCount() == 0 && albumLists.getSectionCount() == 0)
              {
                pullToRefreshView.collapseRefreshView();
                ((MyPhotoAllFragment)getParentFragment()).initUpdateFlg();
                return;
              }
              // Marks the groups loaded so that later non-forced updates use the cache.
              albumLists.markLoaded();
              // The count covers sections or items; the adapter adds one for the header.
              adapter.setCount(getSectionCount());
              adapter.notifyDataSetChanged();
              // The parent refreshes its child items only when the change does not come from a
              // pull-to-refresh in progress.
              if (!pullToRefreshView.isBusy()){
                ((MyPhotoAllFragment) getParentFragment()).childFragmentItemsUpdate();
              }
              break;
            default:
              ((MyPhotoAllFragment) getParentFragment()).initUpdateFlg();
              ErrorDialogs.showApiErrorDialogByName(CategoryListItemFragment.this, errorTypes, 0, isNetWork());
              // After an API error the list is still rebuilt from whatever is cached.
              updateItemGroup();
              break;
          }
        } else {
          ((MyPhotoAllFragment) getParentFragment()).initUpdateFlg();
          ErrorDialogs.showErrorDialogForType(getContext(), getParentFragmentManager(), result);
        }
        // Reached by every path except the chained ShotDateList request and the empty result,
        // which returns after its own collapse.
        pullToRefreshView.collapseRefreshView();
      }

    });
    ApiTask.enqueue(task);
  }

  private void hide() {
    isHidden = true;
    animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.category_list_invisible);
    animator.setTarget(rootView);
    animator.addListener(animatorListener);
    animator.start();
  }

  private void hideDescriptionContent()
  {
    ((MyPhotoAllFragment)getParentFragment()).hideDescriptionContent(true);
    ((MyPhotoAllFragment)getParentFragment()).hideProgressDialog();
  }

  /**
   * Its one caller, the refresh listener, passes -2 or -9. Codes 16 and 108 would use the relogin
   * dialog with its request code, -9 the maintenance dialog, -2 the offline auto-dismiss dialog,
   * and any other code the network one.
   */
  private void showErrorDialog(int type) {
  DialogFragment dialog = null;
  AutoDismissMessageDialogFragmentInfo infoNetwrk = null;

  switch (type) {
    case 16:
    case 108:
      MessageDialogFragmentInfo infoAuth = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN);
      dialog = MessageDialogFragment.newInstance(infoAuth, this, REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN);
      break;
      case -9:
        MessageDialogFragmentInfo infoSim = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE);
        dialog = MessageDialogFragment.newInstance(infoSim, this, 0);
        break;
      case -2:
        infoNetwrk = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE);
        dialog = AutoDismissMessageDialogFragment.newInstance(infoNetwrk, this, 0);
        break;
      default:
        infoNetwrk = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK);
        dialog = AutoDismissMessageDialogFragment.newInstance(infoNetwrk, this, 0);
        break;
    }

    // A null dialog cannot reach here, because the switch has a default branch.
    dialog.show(getParentFragmentManager(), null);
  }

  @Override
  public void onDialogResult(MessageDialogFragment fragment, int requestCode, int resultCode, Bundle data) {
    // Any resultCode other than 0 is ignored.
    if (resultCode != 0)
      return;

    switch (requestCode) {
      case REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN:

        // The relogin dialog's result ends in a logout through FragmentUtil.
        FragmentUtil.logout(getActivity());
        break;
      default:
        break;
    }
  }

  private void update(boolean forced) {
  // For example, on resume with loaded groups the list is rebuilt from the cache and sized from
  // getSectionCount. On a pull-to-refresh the count drops to 0, so only the header shows, until
  // getItemGroupList's callback sets it again.
  if (!forced && albumLists.isGroupsLoaded())
  {
    updateItemGroup();
    pullToRefreshView.collapseRefreshView();
    adapter.setCount(getSectionCount());
  }
  else
  {
    adapter.setCount(0);
    getItemGroupList(albumLists.getType());
  }
  }


  /**
   * Rebuilds albumLists from the cache for its current type, then shows or hides the parent's
   * description depending on whether the level is empty.
   */
  private void updateItemGroup() {
  final AlbumList.ViewType albumLists_ViewType = albumLists.getType();
  int flag = AlbumList.ViewType.depthOf(albumLists_ViewType) | 1;
  if (albumLists_ViewType == AlbumList.ViewType.ShotYearDateList
      || albumLists_ViewType == AlbumList.ViewType.NonshotYearDateList)
  {
    List<GroupAlbum> group = DataCache.getCacheStore().
           getGroupAlbumsInRange(albumLists_ViewType, getGroupValue(), flag);
    albumLists = AlbumGroup.createGroupedList(albumLists_ViewType, group, getGroupValue());
  }
  else if (albumLists_ViewType == AlbumList.ViewType.ShotDateList
           || albumLists_ViewType == AlbumList.ViewType.NonshotDateList)
  {
    List<GroupAlbum> shotDateGroup;
    List<GroupAlbum> nonshotDateGroup;
    shotDateGroup = DataCache.getCacheStore().getGroupAlbumsByMode(albumLists_ViewType, flag);
    if (albumLists_ViewType == AlbumList.ViewType.ShotDateList)
    {
      nonshotDateGroup = DataCache.getCacheStore().getGroupAlbumsByMode(AlbumList.ViewType.NonshotDateList, 1);
      if (nonshotDateGroup != null && nonshotDateGroup.size() > 0)
      {
        shotDateGroup.addAll(nonshotDateGroup);
      }
    }
    albumLists = AlbumGroup.createList(albumLists_ViewType, shotDateGroup);
  }
  else
  {
    List<GroupAlbum> CompList = DataCache.getCacheStore().getGroupAlbumsByMode(albumLists_ViewType, flag);
    // アルバムリストからAlbumGroupを生成
    albumLists = AlbumGroup.createListWithOptions(albumLists_ViewType, CompList, "", true);
  }
  // An empty level is replaced by an empty AlbumGroup of the same type, so a RatingList that holds
  // only the "0" group shows no rows.
  if (isShouldShowNoImageLayout(albumLists.getType()))
  {
    albumLists = new AlbumGroup(albumLists_ViewType);
    showDescriptionContent();
  }
  else
  {
    hideDescriptionContent();
  }
  }

  private boolean isNetWork()
  {
    return true;
  }

  /**
   * ShotDate, NonshotDate, Camera, Tag and Rating groups are leaves: tapping one requests its
   * items instead of opening another level.
   */
  private boolean hasNext(AlbumList group) {
    return group.getType() != AlbumList.ViewType.ShotDate
           && group.getType() != AlbumList.ViewType.NonshotDate
           && group.getType() != AlbumList.ViewType.Camera
           && group.getType() != AlbumList.ViewType.Tag
           && group.getType() != AlbumList.ViewType.Rating;
  }

  /**
   * Date lists index their sections and other types index their albums; returns null when
   * albumLists is null. The adapter passes the position minus the header.
   */
  private AlbumList getGroupAlbum(int i)
  {
    AlbumList group = null;
    if (albumLists != null
        && (albumLists.getType() == AlbumList.ViewType.ShotDateList || albumLists.getType() == AlbumList.ViewType.NonshotDateList ))
    {
      group = albumLists.getSection(i);
    }
    else if (albumLists != null)
    {
      group = albumLists.getAlbumAt(i);
    }
    return group;
  }

  private int getSectionCount()
  {
    // Uses the section count only when sections exist and there is at least one; for example,
    // hasSections with 0 sections and 7 items gives 7.
    return albumLists.hasSections() && albumLists.getSectionCount() != 0 ? albumLists.getSectionCount() : albumLists.getItemCount ();
  }

  private boolean isOnlyNoneRatingGroup(AlbumList.ViewType type)
  {
    // True only for a RatingList with exactly one group named "0".
    switch (type)
    {
      case RatingList:
        if(albumLists.getItemCount () == 1)
          return "0".equals(albumLists.getAlbumAt(0).getName());
        return false;
      default:
        return false;
    }
  }

  /**
   * Year-date lists test the item count, while other types test getCount; a RatingList also counts
   * as empty when its only group is "0".
   */
  private boolean isShouldShowNoImageLayout(AlbumList.ViewType type)
  {
    boolean isNoItem = false;
    switch (type)
    {
      case RatingList:
        isNoItem = isOnlyNoneRatingGroup(type) || albumLists.getCount() == 0;
        break;
      case ShotYearDateList:
      case NonshotYearDateList:
        isNoItem = albumLists.getItemCount() == 0;
        break;
      default:
        isNoItem = albumLists.getCount() == 0;
        break;
    }
    return isNoItem;
  }

  /**
   * Row 0 is always the header and rows from 1 on map to groups; the count is set from outside
   * through setCount, not read from albumLists.
   */
  private class CategoryListItemAdapter extends BaseAdapter {
    private final int headerCount = 1;
    private final int typeHeader = 0;
    private final int typeItem = 1;
    private final int[] types = new int[]{ typeHeader, typeItem };
    private LayoutInflater mInflater;
    private AlbumList.ViewType activeGroupType;
    private String activeGroupId;
    private int count;

    public CategoryListItemAdapter(Context c, LayoutInflater inflater) {
      mInflater = inflater;
    }

    public void setCount(int AlbumCount) {
      // For example, setCount(5) gives 6 rows with groups 0 to 4 at positions 1 to 5, and
      // setCount(0) still shows the header.
      count = AlbumCount + headerCount;
      notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // The header and group rows use different layouts; getViewTypeCount reports two types, so a
      // recycled view always matches its position's layout.
      if (convertView == null) {
        int layout = getItemViewType(position) == typeHeader
          ? R.layout.category_list_row_title_with_up
          : R.layout.category_list_row_title_with_count;
        convertView = mInflater.inflate(layout, null);

        final TextView title = convertView.findViewById(R.id.title);
        final TextView count = convertView.findViewById(R.id.count);
        // The holder attaches itself to the view as its tag, which getView and the click handler
        // read back.
        new ViewHolder(convertView, title, count);
      }

      ViewHolder holder = (ViewHolder) convertView.getTag();
      if (getItemViewType(position) == typeHeader) {
        // The header shows the current level's display name, which year-date lists overwrite with
        // the group value.
        holder.setAlbum(albumLists);
        if ((albumLists.getType() == AlbumList.ViewType.ShotYearDateList)
            || (albumLists.getType() == AlbumList.ViewType.NonshotYearDateList))
        {
          holder.title.setText(getGroupValue());
        }
      } else {
        AlbumList Album = getGroupAlbum(position - headerCount);
        holder.setAlbum(Album);
      }
      // Highlights a row when both its type and its key match the active pair set through
      // setActivated.
      if (holder.album != null) {
        holder.setActivated(
          holder.album.getType() == activeGroupType && holder.album.getKey().equals(activeGroupId));
      } else {
        holder.setActivated(false);
      }
      return convertView;
    }

    @Override
    public long getItemId(int position) {
      return super.getItemViewType(position);
    }

    @Override
    public int getCount() {
      return count;
    }

    @Override
    public int getViewTypeCount() {
      return types.length;
    }

    @Override
    public int getItemViewType(int position) {
      return position == 0 ? typeHeader : typeItem;
    }

    /**
     * Redraws so that the highlight moves to the new pair.
     */
    public void setActivated(AlbumList.ViewType type, String id) {
      activeGroupType = type;
      activeGroupId = id;
      notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
      // Rows are reached through the ViewHolder tag instead of this method.
      return null;
    }
  }

  private class ViewHolder {
    private View convertView;
    private TextView title;
    private TextView count;
    private AlbumList album;

    public ViewHolder(View view, TextView title, TextView subTitle) {
      convertView = view;
      this.title = title;
      this.count = subTitle;
      convertView.setTag(this);
    }

    private void setCount(String text) {
      if (count != null) count.setText(text);
    }

    private void setTitle(String text) {
      if (title != null) title.setText(text);
    }

    public void setActivated(boolean b) {
      if (convertView != null) convertView.setActivated(b);
    }

    /**
     * The title is the display name with named HTML entities unescaped, and the count is the
     * album's count as text; a null album sets both to null.
     */
    public void setAlbum(AlbumList a) {
      album = a;
      String text = a != null ?
        HtmlEntities.unescapeNamedEntities(a.getDisplayName()) : null;
      String sub = album != null ? String.valueOf(album.getCount()) : null;
      setTitle(text);
      setCount(sub);
    }
  }

}
