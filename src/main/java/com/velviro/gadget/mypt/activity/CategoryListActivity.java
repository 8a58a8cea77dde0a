/*
 * Shows a fixed list of four category entries and, on a tap, opens either AlbumGridActivity (type
 * 18) or CategoryActivity (types 19 to 21). The intent extras come from the parallel static arrays
 * itemGroupTypes and itemGroupIds, indexed by list position. Only one launch can be in flight at a
 * time. The framework's startActivity passes through the overridden startActivityForResult, which
 * sets launchPending and drops further launches. onResume clears launchPending once this screen is
 * visible again.
 */
package com.velviro.gadget.mypt.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.util.ViewUtils;

public class CategoryListActivity extends ListActivity {
   private boolean launchPending;

   /**
    * Maps a group type to the page id sent to CategoryActivity. For example, 20 gives 11, and any
    * type other than 19, 20 or 21 gives -1. onListItemClick only calls it for 19 to 21, so -1
    * never reaches that intent.
    */
   private int getPageId(int itemGroupType) {
      int pageId = -1;
      switch (itemGroupType) {
         case 19:
            pageId = 10;
            break;
         case 20:
            pageId = 11;
            break;
         case 21:
            pageId = 12;
            break;
      }
      return pageId;
   }

   //----- Property -----
   public CategoryListAdapter getCategoryAdapter() {
      // Casts whatever adapter the superclass holds, so anything set through setListAdapter must
      // be a CategoryListAdapter. Null, as left by onDestroy, passes the cast.
      return (CategoryListAdapter)super.getListAdapter();
   }
   
   //----- Override
   public ListAdapter getListAdapter() {
      return getCategoryAdapter();
   }
   
   //----- Event Listener -----
   public void onBackButtonClick(View view) {
      onBackPressed();
   }
   
   //----- Override -----
   public void onBackPressed() {
      super.onBackPressed();
      
      overridePendingTransition(R.anim.scroll_horizontally_close_enter,
              R.anim.scroll_horizontally_close_exit);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.category_list);

      this.setListAdapter(new CategoryListAdapter(this));
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Drops the adapter before the view tree is released, so the list no longer references it.
      this.setListAdapter(null);
      ViewUtils.releaseViews(this.findViewById(R.id.root));
   }
   
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      // Position indexes both static arrays, so they must stay the same length and order. For
      // example, position 2 gives type 20 and id "UploadDateGroupList", which leads to
      // CategoryActivity with page id 11. Position 0 gives type 18, which opens the grid with
      // parent type 17 and page id 7.
      switch (itemGroupTypes[position]) {
         case 18:
            Intent gridIntent = new Intent(this, AlbumGridActivity.class);
            gridIntent.putExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 17);
            gridIntent.putExtra("EXTRA_PARENT_ITEM_GROUP_ID", "CategoryList");
            gridIntent.putExtra("EXTRA_ITEM_GROUP_TYPE",
                  itemGroupTypes[position]);
            gridIntent.putExtra("EXTRA_ITEM_GROUP_ID",
                  itemGroupIds[position]);
            gridIntent.putExtra("EXTRA_PAGE_ID", 7);
            startActivity(gridIntent);
            break;
         case 19:
         case 20:
         case 21:
            Intent step1Intent = new Intent(this, CategoryActivity.class);
            step1Intent.putExtra("EXTRA_ITEM_GROUP_TYPE",
                  itemGroupTypes[position]);
            step1Intent.putExtra("EXTRA_ITEM_GROUP_ID",
                  itemGroupIds[position]);
            step1Intent.putExtra("EXTRA_PAGE_ID",
                  getPageId(itemGroupTypes[position]));
            startActivity(step1Intent);
            break;
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      Analytics.trackPage(6);
      // Reopens the launch gate when the user returns here, so a later tap can start a new screen.
      launchPending = false;
   }

   // ----- Static -----
   static final int[] itemGroupTypes = {18, 19, 20, 21};
   
   /**
    * Holds one id per entry of itemGroupTypes, at the same index.
    */
   static final String[] itemGroupIds = {
         "UnalbumedItemList",
         "ShotDateGroupList",
         "UploadDateGroupList",
         "ModelGroupList"
   };
   
   // ----- Override -----
   @Override
   public void startActivityForResult(Intent intent, int requestCode) {
      // Once a launch is in progress, later calls are ignored until onResume resets the flag. This
      // stops a double tap from opening two screens.
      if (launchPending) {
         return;
      }
      if (isFinishing()) {
         return;
      } else {
         launchPending = true;
      }
      super.startActivityForResult(intent, requestCode);
   }
}
