/*
 * Shows one local album's items as a grid and lets the user pick up to 100 positions before
 * handing them to the share screen. Items and thumbnails arrive through ImageLoader callbacks.
 * hasReadItemCount tracks how many positions can be bound, and pendingThumbnailRequests caps
 * thumbnail loads in flight. Each callback redraws by calling the adapter's getView on the
 * existing visible cells rather than notifying the data set. The selection and the read count
 * survive recreation through saved state, and a successful share closes this screen with the same
 * result.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.activity.view.ShareAlbumTopView;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.model.item.LocalItem;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.loader.AlbumListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.LocalThumbnailListener;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

import java.util.ArrayList;

public class ShareLocalAlbumActivity extends Activity
  implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AlbumListener, LocalThumbnailListener
{
  int shareServiceType;
  ItemGroup localAlbum;
  GridView gridView;
  ShareAlbumTopView topView;
  ItemGridAdapter adapter;
  /**
   * Holds boxed Integer positions; it is sent as a Serializable extra and saved with
   * putIntegerArrayList, so it must contain only Integers.
   */
  ArrayList selectedIndexes;
  /**
   * Leading positions whose items are loaded; getItem returns null at or past it, and clicks there
   * are ignored.
   */
  int hasReadItemCount;
  int pendingThumbnailRequests;
  boolean activityLaunching;

  BitmapDrawable getThumbnail(LocalItem localItem)
  {
    return ItemRepository.getThumbnail(localItem);
  }

  LocalItem getItem(int position)
  {
    return position < this.hasReadItemCount ? ItemRepository.getLocalItem(localAlbum, position) : null;
  }

  void setupGrid()
  {
    this.topView.setup(this.shareServiceType);
    this.topView.setSelectedItemCount(selectedIndexes.size());
    // The adapter and the click listeners are installed once; later calls from
    // onConfigurationChanged only refresh the top bar and the column count.
    if (this.gridView.getAdapter() == null)
    {
      // cell size: 4 columns by 6 rows in portrait, 6 by 4 in landscape
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      // Example: a 1080x1920 portrait screen gives min((1080-50)/4, (1920-50)/6) = min(257, 311) =
      // 257 pixels per cell.
      int width =
        (getResources().getConfiguration().orientation == 1) ?
          Math.min((displayMetrics.widthPixels - 50) / 4,
              (displayMetrics.heightPixels - 50) / 6) :
          Math.min((displayMetrics.widthPixels - 50) / 6,
              (displayMetrics.heightPixels - 50) / 4);
      this.adapter.setItemSize(width);
      this.gridView.setAdapter(this.adapter);
    }
    if (this.gridView.getOnItemClickListener() == null)
    {
      this.gridView.setOnItemClickListener(this);
      this.gridView.setOnItemLongClickListener(this);
    }
    // The first visible position is taken before the column count changes and restored after it,
    // so a rotation keeps the same items in view.
    int first = this.gridView.getFirstVisiblePosition();
    this.gridView.setNumColumns((getResources().getConfiguration().orientation == 1) ?
      4 : 6);
    gridView.setSelection(first);
  }

  @Override
  public void onItemCountLoaded(ImageLoader loader, ItemGroup album, boolean fromPreview, int result)
  {
    // Once the count is known, every position up to the album size is treated as readable.
    this.hasReadItemCount = album.getItemCount();
  }

  @Override
  public void onItemsChanged(ImageLoader loader, ItemGroup album, boolean fromPreview, int start, int count)
  {
    // Positions below start + count become bindable. A count of 0 sets the adapter size from the
    // album total. Otherwise the grid redraws only when the batch's first or last position is on
    // screen: with cells 0..23 visible, batch 20..29 redraws and batch 30..39 does not.
    this.hasReadItemCount = (start + count);
    if (count == 0)
      adapter.setItemCount(album.getItemCount());
    else if (((this.gridView.getFirstVisiblePosition() <= start) &&
        (start <= this.gridView.getLastVisiblePosition()))
        || ((this.gridView.getFirstVisiblePosition() <= start + count - 1) &&
        (start + count - 1 <= this.gridView.getLastVisiblePosition())))
      refreshVisibleItems();
  }

  @Override
  public void onThumbnailLoaded(ImageLoader loader, LocalItem item, int result, BitmapDrawable thumbnail)
  {
    // Each callback frees one of the slots taken in requestThumbnail.
    this.pendingThumbnailRequests -= 1;
    // A result of -3 empties the repository cache before any cell is redrawn.
    if (result == -3)
      ItemRepository.clearCache();
    int begin = this.gridView.getFirstVisiblePosition();
    int end = this.gridView.getLastVisiblePosition();
    for (int i = begin; i <= end; i++)
    {
      // Child views are indexed from the first visible position, hence i - begin.
      View cellView = this.gridView.getChildAt(i - begin);
      if (!item.equals(((ItemViewHolder)cellView.getTag()).item))
        continue;
      this.adapter.getView(i, cellView, null);
    }
    // After the matching cell, every visible cell is rebound, including the one just updated.
    refreshVisibleItems();
  }

  void loadItems()
  {
    ImageLoader.getInstance().loadItems(localAlbum, true, this);
  }

  // at most four thumbnail requests are in flight at a time
  void requestThumbnail(LocalItem item)
  {
    // Requests past the cap are dropped, not queued, and the counter rises only when a request is
    // actually issued.
    if (this.pendingThumbnailRequests < 4)
    {
      ImageLoader.getInstance().loadThumbnail(item, this);
      this.pendingThumbnailRequests += 1;
    }
  }

  void refreshVisibleItems()
  {
    int begin = this.gridView.getFirstVisiblePosition();
    int end = this.gridView.getLastVisiblePosition();
    for (int i = begin; i <= end; i++)
    {
      View cellView = this.gridView.getChildAt(i - begin);
      this.adapter.getView(i, cellView, null);
    }
  }

  void clearVisibleThumbnails()
  {
    int begin = this.gridView.getFirstVisiblePosition();
    int end = this.gridView.getLastVisiblePosition();
    for (int i = begin; i <= end; i++)
    {
      ((ItemViewHolder)this.gridView.getChildAt(i - begin).getTag()).imageView.setImageDrawable(null);
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Every returning result clears the launch guard so that the share button works again.
    this.activityLaunching = false;
    switch (requestCode)
    {
      case 1:
        // -1 is RESULT_OK: the same result is passed back and this screen closes. A result of 3
        // clears the selection and redraws it, and any other result changes nothing.
        if (resultCode == -1)
        {
          setResult(resultCode);
          finish();
        }
        else
        {
          if (resultCode != 3)
            return;
          this.selectedIndexes.clear();
          this.topView.setSelectedItemCount(this.selectedIndexes.size());
          this.adapter.notifyDataSetChanged();
        }
      default:
        return;
    }
  }

  public void onBackButtonClick(View view)
  {
    onBackPressed();
  }

  public void onBackPressed()
  {
    super.onBackPressed();
    overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    setupGrid();
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.share_local_album);
    this.shareServiceType = getIntent().getIntExtra("EXTRA_SHARE_SERVICE_TYPE", 0);
    this.localAlbum = ItemRepository.getLocalAlbum(getIntent().getIntExtra("EXTRA_LOCAL_ALBUM_INDEX", 0));
    this.gridView = ((GridView)findViewById(R.id.grid));
    this.topView = ((ShareAlbumTopView)findViewById(R.id.top));
    this.adapter = new ItemGridAdapter(this, localAlbum.getItemCount());
    this.selectedIndexes = new ArrayList();
    if (savedInstanceState != null)
    {
      // Saved state replaces the empty list created just above.
      this.selectedIndexes = savedInstanceState.getIntegerArrayList("STATE_KEY_SELECTED_INDEX_LIST");
      this.hasReadItemCount = savedInstanceState.getInt("STATE_KEY_HAS_READ_ITEM_COUNT");
    }
    setupGrid();
  }

  protected Dialog onCreateDialog(int id, Bundle args)
  {
    Dialog dialog = null;
    switch(id)
    {
      case 224:
        dialog = DialogHelper.createDialog(id, this);
        break;
      default:
        break;
    }
    return dialog;
  }

  protected void onDestroy()
  {
    super.onDestroy();
    this.gridView.setAdapter(null);
    // The adapter is detached and dropped before the views are released.
    this.adapter = null;
    ViewUtils.releaseViews(findViewById(R.id.root));
  }

  public void onItemClick(AdapterView parent, View view, int itemIndex, long id)
  {
    if (getItem(itemIndex) == null)
      return;
    boolean selectionChanged = true;
    // Integer.valueOf makes remove pick remove(Object), so the position is deleted by value rather
    // than the element at that index.
    if (selectedIndexes.contains(itemIndex))
      selectedIndexes.remove(Integer.valueOf(itemIndex));
    else if (selectedIndexes.size() < 100)
      selectedIndexes.add(Integer.valueOf(itemIndex));
    else {
      DialogHelper.showDialog(224, this);
      selectionChanged = false;
    }
    if (selectionChanged) {
      this.topView.setSelectedItemCount(selectedIndexes.size());
      refreshVisibleItems();
    }
  }

  public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
  {
    // Returning true consumes long presses so that they do nothing.
    return true;
  }

  protected void onPause()
  {
    super.onPause();
    ImageLoader.getInstance().removeListener(this);
    // The counter is zeroed together with the listener removal, so thumbnail requests after
    // resuming start from four free slots.
    this.pendingThumbnailRequests = 0;
  }

  protected void onResume()
  {
    super.onResume();
    this.activityLaunching = false;
    // Loading resumes only while some positions are still unread.
    if (hasReadItemCount < localAlbum.getItemCount())
      loadItems();
    refreshVisibleItems();
  }

  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putIntegerArrayList("STATE_KEY_SELECTED_INDEX_LIST", selectedIndexes);
    outState.putInt("STATE_KEY_HAS_READ_ITEM_COUNT", hasReadItemCount);
  }

  public void onShareButtonClick(View view)
  {
    Intent intent = new Intent(this, ShareManagerActivity.class);
    intent.putExtra("EXTRA_SHARE_SERVICE_TYPE", shareServiceType);
    intent.putExtra("EXTRA_SELECTED_ITEMS", selectedIndexes);
    intent.putExtra("EXTRA_LOCAL_ALBUM_INDEX",
        getIntent().getIntExtra("EXTRA_LOCAL_ALBUM_INDEX", 0));
    intent.putExtra("EXTRA_SHARE_PACKAGE_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_PACKAGE_NAME"));
    intent.putExtra("EXTRA_SHARE_ACTIVITY_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_ACTIVITY_NAME"));
    intent.putExtra("EXTRA_SHARE_APP_NAME",
        getIntent().getStringExtra("EXTRA_SHARE_APP_NAME"));
    startActivityForResult(intent, 1);
  }

  protected void onStart()
  {
    super.onStart();
    refreshVisibleItems();
  }

  protected void onStop()
  {
    super.onStop();
    // Thumbnails are dropped from visible cells while stopped, and onStart rebinds them.
    clearVisibleThumbnails();
  }

  public void startActivityForResult(Intent intent, int requestCode)
  {
    // The flag blocks a second launch until onActivityResult or onResume clears it, so a double
    // tap on share opens one screen.
    if ((this.activityLaunching) || (isFinishing()))
      return;
    this.activityLaunching = true;
    super.startActivityForResult(intent, requestCode);
  }
}
