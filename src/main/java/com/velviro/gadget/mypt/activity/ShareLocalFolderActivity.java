/*
 * Lists the device's local albums for sharing and opens the chosen album's grid, or switches to
 * ShareNeosFolderActivity. Albums load asynchronously. loadAlbums resets localAlbumCount, and
 * onAlbumsChanged advances it batch by batch and sets the adapter size when a batch of zero ends
 * the load. onAlbumCountLoaded then settles it to the adapter count. onResume compares the two
 * counts to decide whether to reload, and both are saved and restored across recreation. Each
 * loader callback redraws by rebinding visible rows through the adapter's getView.
 */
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

public class ShareLocalFolderActivity extends ListActivity
  implements AlbumListener, AlbumCountListener, LocalThumbnailListener
{
  /**
   * These are parallel arrays: entry i of the types pairs with entry i of the ids, so both must
   * keep the same length and order.
   */
  static final int[] headerItemGroupTypes = { 3 };
  static final String[] headerItemGroupIds = { "AllItemList" };
  int shareServiceType;
  ListView listView;
  AlbumListAdapter adapter;
  /**
   * Albums loaded so far; getAlbum returns null at or past it. It is -1 after onCreate and 0 while
   * a load starts.
   */
  int localAlbumCount;
  boolean activityLaunching;

  BitmapDrawable getThumbnail(LocalItem localItem)
  {
    return ItemRepository.getThumbnail(localItem);
  }

  ItemGroup getAlbum(int index)
  {
    return index < this.localAlbumCount ? ItemRepository.getLocalAlbum(index) : null;
  }

  LocalItem getAlbumCover(ItemGroup localAlbum)
  {
    // The first item of an album serves as its cover.
    return ItemRepository.getLocalItem(localAlbum, 0);
  }

  void setupList()
  {
    this.listView.setAdapter(this.adapter);
    // 8 and 0 are View.GONE and View.VISIBLE, so the bottom bar is hidden only when
    // shareServiceType is 0.
    findViewById(R.id.bottom).setVisibility((this.shareServiceType == 0) ? 8 : 0);
  }

  @Override
  public void onAlbumCountLoaded(ImageLoader imageLoader, int result)
  {
    // Matching the adapter count here makes the next onResume skip reloading.
    this.localAlbumCount = this.adapter.getCount();
  }

  @Override
  public void onAlbumsChanged(ImageLoader loader, int total, int start, int count)
  {
    // Albums known so far is the batch start plus its size. A batch of zero ends the load and sets
    // the adapter count from total; otherwise the visible rows are redrawn.
    this.localAlbumCount = (start + count);
    if (count == 0)
      adapter.setAlbumCount(total);
    else
      refreshVisibleItems();
  }

  @Override
  public void onItemCountLoaded(ImageLoader loader, ItemGroup album,
      boolean fromPreview, int result)
  {}

  @Override
  public void onItemsChanged(ImageLoader loader, ItemGroup album,
      boolean fromPreview, int start, int count)
  {
    int begin = this.listView.getFirstVisiblePosition();
    int end = this.listView.getLastVisiblePosition();
    for (int i = begin; i <= end; i++)
    {
      View rowView = this.listView.getChildAt(i - begin);
      AlbumRowHolder holder = (AlbumRowHolder)rowView.getTag();
      // Rows with no bound album are skipped; the others are rebound only when their album id
      // equals that of the group that changed.
      if ((holder.album == null) || (album.getId() != holder.album.getId()))
        continue;
      adapter.getView(i, rowView, null);
    }
  }

  @Override
  public void onThumbnailLoaded(ImageLoader loader, LocalItem item, int result, BitmapDrawable thumbnail)
  {
    if (result == -3)
      ItemRepository.clearCache();
    int begin = this.listView.getFirstVisiblePosition();
    int end = this.listView.getLastVisiblePosition();
    for (int i = begin; i <= end; i++)
    {
      View rowView = this.listView.getChildAt(i - begin);
      // Only rows whose cover is the loaded item are rebound; no request counter is kept on this
      // screen.
      if (!item.equals(((AlbumRowHolder)rowView.getTag()).coverItem))
        continue;
      adapter.getView(i, rowView, null);
    }
  }

  void loadAlbums()
  {
    // Reset first, so getAlbum returns null for every index until the first batch arrives.
    localAlbumCount = 0;
    ImageLoader.getInstance().loadAlbums(this);
  }

  void loadAlbumItems(ItemGroup localAlbum)
  {
    ImageLoader.getInstance().loadItems(localAlbum, false, this);
  }

  void requestThumbnail(LocalItem item)
  {
    ImageLoader.getInstance().loadThumbnail(item, this);
  }

  void refreshVisibleItems()
  {
    int begin = listView.getFirstVisiblePosition();
    int end = listView.getLastVisiblePosition();
    for (int i = begin; i <= end; i++)
    {
      // Child views are indexed relative to the first visible row.
      View rowView = listView.getChildAt(i - begin);
      adapter.getView(i, rowView, null);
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

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    activityLaunching = false;
    // The album screen returns -1 (RESULT_OK) after a successful share, so this list closes too;
    // other results leave it open.
    if ((requestCode == 1) && (resultCode == -1))
      finish();
  }

  public void onBackButtonClick(View view)
  {
    onBackPressed();
  }

  public void onBackPressed()
  {
    super.onBackPressed();
    overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.share_local_folder);
    shareServiceType = getIntent().getIntExtra("EXTRA_SHARE_SERVICE_TYPE", 0);
    listView = getListView();
    adapter = new AlbumListAdapter(this);
    // -1 cannot match an item count, so the first onResume after a fresh start always begins a
    // load.
    localAlbumCount = -1;
    setupList();
    if (savedInstanceState == null)
      return;
    // Both are restored from their saved values; onResume reloads only when the adapter count differs
    // from localAlbumCount.
    adapter.setAlbumCount(savedInstanceState.getInt("STATE_KEY_LOCAL_ALBUM_COUNT"));
    localAlbumCount = savedInstanceState.getInt("STATE_KEY_LOADED_ALBUM_COUNT");
  }

  protected void onDestroy()
  {
    super.onDestroy();
    this.listView.setAdapter(null);
    this.adapter = null;
    ViewUtils.releaseViews(findViewById(R.id.root));
  }

  protected void onListItemClick(ListView list, View view, int position, long id)
  {
    Intent intent = new Intent(this, ShareLocalAlbumActivity.class);
    intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", shareServiceType);
    // The list position is used directly as the local album index.
    intent.putExtra("EXTRA_LOCAL_ALBUM_INDEX", position);
    intent.putExtra("EXTRA_SHARE_PACKAGE_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
    intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"));
    intent.putExtra("EXTRA_SHARE_APP_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_APP_NAME"));
    startActivityForResult(intent, 1);
  }

  public void onNeosButtonClick(View view)
  {
    Intent intent = new Intent(this, ShareNeosFolderActivity.class);
    intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", shareServiceType);
    // Opens the library list at its root, with the AllItemList header described by the two static
    // arrays.
    intent.putExtra("EXTRA_ITEM_GROUP_TYPE", 0);
    intent.putExtra("EXTRA_ITEM_GROUP_ID", "LibraryList");
    intent.putExtra("EXTRA_HEADER_ITEM_GROUP_TYPES", headerItemGroupTypes);
    intent.putExtra("EXTRA_HEADER_ITEM_GROUP_IDS", headerItemGroupIds);
    intent.putExtra("EXTRA_SHARE_PACKAGE_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
    intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"));
    intent.putExtra("EXTRA_SHARE_APP_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_APP_NAME"));
    startActivity(intent);
    finish();
    // Zero animations make the switch to the replacement screen appear in place.
    overridePendingTransition(0, 0);
  }

  protected void onPause()
  {
    super.onPause();
    ImageLoader.getInstance().removeListener(this);
  }

  protected void onResume()
  {
    super.onResume();
    // A page view is logged on every resume, not only the first.
    Analytics.trackPage(23);
    activityLaunching = false;
    // After recreation this reloads only if the saved pair of counts differed.
    if (adapter.getCount() != localAlbumCount)
      loadAlbums();
    refreshVisibleItems();
  }

  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("STATE_KEY_LOCAL_ALBUM_COUNT", adapter.getCount());
    // The adapter count and localAlbumCount are saved under separate keys.
    outState.putInt("STATE_KEY_LOADED_ALBUM_COUNT", localAlbumCount);
  }

  protected void onStop()
  {
    super.onStop();
    // Thumbnails are cleared from visible rows while stopped, and onResume rebinds them.
    clearVisibleThumbnails();
  }

  public void startActivityForResult(Intent intent, int requestCode)
  {
    // Quick repeated taps open one album screen, because onActivityResult or onResume must clear
    // the flag first.
    if ((this.activityLaunching) || (isFinishing()))
      return;
    this.activityLaunching = true;
    super.startActivityForResult(intent, requestCode);
  }
}
