package com.velviro.gadget.mypt.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.model.item.LocalItem;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.loader.AlbumCountListener;
import com.velviro.gadget.mypt.loader.AlbumListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.LocalThumbnailListener;
import com.velviro.gadget.mypt.util.ViewUtils;

/**
 * Lists local albums; tapping one opens its item grid, and the button switches to
 * ShareNeosFolderActivity.
 */
public class ShareLocalFolderActivity extends ListActivity
  implements AlbumListener, AlbumCountListener, LocalThumbnailListener
{
  /**
   * Parallel arrays of type and id, so they must keep the same length and order.
   */
  static final int[] headerItemGroupTypes = { 3 };
  static final String[] headerItemGroupIds = { "AllItemList" };
  int shareServiceType;
  ListView listView;
  AlbumListAdapter adapter;
  int localAlbumCount;
  boolean activityLaunching;

  BitmapDrawable getThumbnail(LocalItem localItem)
  {
    return ItemRepository.getThumbnail(localItem);
  }

  ItemGroup getAlbum(int paramInt)
  {
    // Positions past the albums loaded so far give null.
    return paramInt < this.localAlbumCount ? ItemRepository.getLocalAlbum(paramInt) : null;
  }

  LocalItem getAlbumCover(ItemGroup localAlbum)
  {
    return ItemRepository.getLocalItem(localAlbum, 0);
  }

  void setupList()
  {
    this.listView.setAdapter(this.adapter);
    // The bottom bar is GONE (8) when the service type is 0 and VISIBLE (0) otherwise.
    findViewById(R.id.bottom).setVisibility((this.shareServiceType == 0) ? 8 : 0);
  }

  @Override
  public void onAlbumCountLoaded(ImageLoader imageLoader, int paramInt)
  {
    this.localAlbumCount = this.adapter.getCount();
  }

  @Override
  public void onAlbumsChanged(ImageLoader paramImageLoader, int paramInt1, int paramInt2, int paramInt3)
  {
    // Albums known so far is the batch start plus its size. A batch of zero ends the load and sets
    // the adapter count from paramInt1; otherwise the visible rows are redrawn.
    this.localAlbumCount = (paramInt2 + paramInt3);
    if (paramInt3 == 0)
      adapter.setAlbumCount(paramInt1);
    else
      refreshVisibleItems();
  }

  @Override
  public void onItemCountLoaded(ImageLoader paramImageLoader, ItemGroup album,
      boolean fromPreview, int paramInt3)
  {}

  @Override
  public void onItemsChanged(ImageLoader paramImageLoader, ItemGroup album,
      boolean fromPreview, int paramInt3, int paramInt4)
  {
    int begin = this.listView.getFirstVisiblePosition();
    int end = this.listView.getLastVisiblePosition();
    for (int i = begin; i <= end; i++)
    {
      View localView = this.listView.getChildAt(i - begin);
      AlbumRowHolder localAlbumRowHolder = (AlbumRowHolder)localView.getTag();
      // Rows with no album yet, or showing another album, are left alone.
      if ((localAlbumRowHolder.album == null) || (album.getId() != localAlbumRowHolder.album.getId()))
        continue;
      adapter.getView(i, localView, null);
    }
  }

  @Override
  public void onThumbnailLoaded(ImageLoader paramImageLoader, LocalItem paramLocalItem, int paramInt, BitmapDrawable paramBitmapDrawable)
  {
    if (paramInt == -3)
      ItemRepository.clearCache();
    int begin = this.listView.getFirstVisiblePosition();
    int end = this.listView.getLastVisiblePosition();
    for (int i = begin; i <= end; i++)
    {
      View localView = this.listView.getChildAt(i - begin);
      if (!paramLocalItem.equals(((AlbumRowHolder)localView.getTag()).coverItem))
        continue;
      adapter.getView(i, localView, null);
    }
  }

  void loadAlbums()
  {
    // Reset to 0 before loading, so getAlbum gives null until albums arrive.
    localAlbumCount = 0;
    ImageLoader.getInstance().loadAlbums(this);
  }

  void loadAlbumItems(ItemGroup localAlbum)
  {
    ImageLoader.getInstance().loadItems(localAlbum, false, this);
  }

  void requestThumbnail(LocalItem paramLocalItem)
  {
    ImageLoader.getInstance().loadThumbnail(paramLocalItem, this);
  }

  void refreshVisibleItems()
  {
    int begin = listView.getFirstVisiblePosition();
    int end = listView.getLastVisiblePosition();
    for (int i = begin; i <= end; i++)
    {
      View localView = listView.getChildAt(i - begin);
      adapter.getView(i, localView, null);
    }
  }

  void clearVisibleThumbnails()
  {
    int begin = listView.getFirstVisiblePosition();
    int end = listView.getLastVisiblePosition();
    for (int i = begin; i <= end; i++)
    {
      ((AlbumRowHolder)listView.getChildAt(i - begin).getTag()).imageView.setImageDrawable(null);
    }
  }

  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    activityLaunching = false;
    // When the child screen finished with RESULT_OK, this screen closes too; any other result
    // keeps it open.
    if ((paramInt1 == 1) && (paramInt2 == -1))
      finish();
  }

  public void onBackButtonClick(View paramView)
  {
    onBackPressed();
  }

  public void onBackPressed()
  {
    super.onBackPressed();
    overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
  }

  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.share_local_folder);
    shareServiceType = getIntent().getIntExtra("EXTRA_SHARE_SERVICE_TYPE", 0);
    listView = getListView();
    adapter = new AlbumListAdapter(this);
    // The adapter count is never negative, so -1 makes the first onResume always load the albums.
    localAlbumCount = -1;
    setupList();
    if (paramBundle == null)
      return;
    // Both are restored from their saved values; onResume reloads only when the adapter count differs
    // from localAlbumCount.
    adapter.setAlbumCount(paramBundle.getInt("STATE_KEY_LOCAL_ALBUM_COUNT"));
    localAlbumCount = paramBundle.getInt("STATE_KEY_LOADED_ALBUM_COUNT");
  }

  protected void onDestroy()
  {
    super.onDestroy();
    this.listView.setAdapter(null);
    this.adapter = null;
    ViewUtils.releaseViews(findViewById(R.id.root));
  }

  protected void onListItemClick(ListView paramListView, View paramView, int paramInt, long paramLong)
  {
    Intent localIntent = new Intent(this, ShareLocalAlbumActivity.class);
    localIntent.putExtra("EXTRA_SHARE_SERVICE_TYPE", shareServiceType);
    // The list position is used as the local album index.
    localIntent.putExtra("EXTRA_LOCAL_ALBUM_INDEX", paramInt);
    localIntent.putExtra("EXTRA_SHARE_PACKAGE_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
    localIntent.putExtra("EXTRA_SHARE_ACTIVITY_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"));
    localIntent.putExtra("EXTRA_SHARE_APP_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_APP_NAME"));
    startActivityForResult(localIntent, 1);
  }

  public void onNeosButtonClick(View paramView)
  {
    Intent localIntent = new Intent(this, ShareNeosFolderActivity.class);
    localIntent.putExtra("EXTRA_SHARE_SERVICE_TYPE", shareServiceType);
    localIntent.putExtra("EXTRA_ITEM_GROUP_TYPE", 0);
    localIntent.putExtra("EXTRA_ITEM_GROUP_ID", "LibraryList");
    localIntent.putExtra("EXTRA_HEADER_ITEM_GROUP_TYPES", headerItemGroupTypes);
    localIntent.putExtra("EXTRA_HEADER_ITEM_GROUP_IDS", headerItemGroupIds);
    localIntent.putExtra("EXTRA_SHARE_PACKAGE_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
    localIntent.putExtra("EXTRA_SHARE_ACTIVITY_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"));
    localIntent.putExtra("EXTRA_SHARE_APP_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_APP_NAME"));
    // This screen is replaced rather than stacked, and the 0, 0 transition removes the animation.
    startActivity(localIntent);
    finish();
    overridePendingTransition(0, 0);
  }

  protected void onPause()
  {
    super.onPause();
    // Stops loader callbacks while the screen is not in the foreground.
    ImageLoader.getInstance().removeListener((ContentListener) this);
  }

  protected void onResume()
  {
    super.onResume();
    Analytics.trackPage(23);
    activityLaunching = false;
    if (adapter.getCount() != localAlbumCount)
      loadAlbums();
    refreshVisibleItems();
  }

  protected void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    paramBundle.putInt("STATE_KEY_LOCAL_ALBUM_COUNT", adapter.getCount());
    // The adapter count and localAlbumCount are saved under separate keys.
    paramBundle.putInt("STATE_KEY_LOADED_ALBUM_COUNT", localAlbumCount);
  }

  protected void onStop()
  {
    super.onStop();
    clearVisibleThumbnails();
  }

  public void startActivityForResult(Intent paramIntent, int paramInt)
  {
    // Ignores repeated taps while a launch is in progress or the screen is closing.
    if ((this.activityLaunching) || (isFinishing()))
      return;
    this.activityLaunching = true;
    super.startActivityForResult(paramIntent, paramInt);
  }
}
