/*
 * Maps layout resource IDs and root-view tags to data-binding classes for eight layouts, four of
 * which also have a sw600dp or land variant. A static SparseIntArray turns a resource ID into a
 * local constant from 1 to 8. getDataBinder switches on that constant, then picks the binding
 * class by the exact tag string on the root view. getLayoutId goes the other way, from a tag to
 * the resource ID, and convertBrIdToString turns a binding variable ID into its name.
 * collectDependencies returns the base adapters mapper from the databinding library. Every table
 * is filled once in a static initializer and only read afterward.
 */
package com.velviro.gadget.mypt;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.velviro.gadget.mypt.databinding.DialogSelectAlbumBindingImpl;
import com.velviro.gadget.mypt.databinding.FragmentAlbumAndRackBindingImpl;
import com.velviro.gadget.mypt.databinding.FragmentAlbumInRackBindingImpl;
import com.velviro.gadget.mypt.databinding.FragmentAlbumListRowAlbumBindingImpl;
import com.velviro.gadget.mypt.databinding.FragmentAlbumListRowAlbumBindingSw600dpImpl;
import com.velviro.gadget.mypt.databinding.FragmentAlbumListRowBoxBindingImpl;
import com.velviro.gadget.mypt.databinding.FragmentAlbumListRowBoxBindingSw600dpImpl;
import com.velviro.gadget.mypt.databinding.FragmentCompleteShareUrlBindingImpl;
import com.velviro.gadget.mypt.databinding.FragmentCompleteShareUrlBindingLandImpl;
import com.velviro.gadget.mypt.databinding.FragmentSelectAlbumListRowBindingImpl;
import com.velviro.gadget.mypt.databinding.FragmentUploadedPhotosAlbumListBindingImpl;
import com.velviro.gadget.mypt.databinding.FragmentUploadedPhotosAlbumListBindingSw600dpImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * The constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can only
   * mean "not one of these layouts".
   */
  private static final int LAYOUT_DIALOGSELECTALBUM = 1;

  private static final int LAYOUT_FRAGMENTALBUMANDRACK = 2;

  private static final int LAYOUT_FRAGMENTALBUMINRACK = 3;

  private static final int LAYOUT_FRAGMENTALBUMLISTROWALBUM = 4;

  private static final int LAYOUT_FRAGMENTALBUMLISTROWBOX = 5;

  private static final int LAYOUT_FRAGMENTCOMPLETESHAREURL = 6;

  private static final int LAYOUT_FRAGMENTSELECTALBUMLISTROW = 7;

  private static final int LAYOUT_FRAGMENTUPLOADEDPHOTOSALBUMLIST = 8;

  /**
   * Keys are R.layout IDs and values are the local constants; the capacity of 8 matches the eight
   * puts below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(8);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_select_album, LAYOUT_DIALOGSELECTALBUM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_album_and_rack, LAYOUT_FRAGMENTALBUMANDRACK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_album_in_rack, LAYOUT_FRAGMENTALBUMINRACK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_album_list_row_album, LAYOUT_FRAGMENTALBUMLISTROWALBUM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_album_list_row_box, LAYOUT_FRAGMENTALBUMLISTROWBOX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_complete_share_url, LAYOUT_FRAGMENTCOMPLETESHAREURL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_select_album_list_row, LAYOUT_FRAGMENTSELECTALBUMLISTROW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_uploaded_photos_album_list, LAYOUT_FRAGMENTUPLOADEDPHOTOSALBUMLIST);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout ID missing from the table yields 0, which skips the switch and returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root view must carry a tag, because the tag picks the variant class; a null tag fails
      // at once with a RuntimeException instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Within each case the tag picks the configuration variant. For example,
      // "layout-sw600dp/fragment_album_list_row_album_0" builds the Sw600dp class and
      // "layout/fragment_album_list_row_album_0" builds the default class. A tag matching none of
      // a case's strings throws IllegalArgumentException with the tag in the message.
      switch(localizedLayoutId) {
        case  LAYOUT_DIALOGSELECTALBUM: {
          if("layout/dialog_select_album_0".equals(tag)) {
            return new DialogSelectAlbumBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_select_album is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTALBUMANDRACK: {
          if("layout/fragment_album_and_rack_0".equals(tag)) {
            return new FragmentAlbumAndRackBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_album_and_rack is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTALBUMINRACK: {
          if("layout/fragment_album_in_rack_0".equals(tag)) {
            return new FragmentAlbumInRackBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_album_in_rack is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTALBUMLISTROWALBUM: {
          if("layout/fragment_album_list_row_album_0".equals(tag)) {
            return new FragmentAlbumListRowAlbumBindingImpl(component, view);
          }
          if("layout-sw600dp/fragment_album_list_row_album_0".equals(tag)) {
            return new FragmentAlbumListRowAlbumBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_album_list_row_album is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTALBUMLISTROWBOX: {
          if("layout-sw600dp/fragment_album_list_row_box_0".equals(tag)) {
            return new FragmentAlbumListRowBoxBindingSw600dpImpl(component, view);
          }
          if("layout/fragment_album_list_row_box_0".equals(tag)) {
            return new FragmentAlbumListRowBoxBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_album_list_row_box is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCOMPLETESHAREURL: {
          if("layout/fragment_complete_share_url_0".equals(tag)) {
            return new FragmentCompleteShareUrlBindingImpl(component, view);
          }
          if("layout-land/fragment_complete_share_url_0".equals(tag)) {
            return new FragmentCompleteShareUrlBindingLandImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_complete_share_url is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSELECTALBUMLISTROW: {
          if("layout/fragment_select_album_list_row_0".equals(tag)) {
            return new FragmentSelectAlbumListRowBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_select_album_list_row is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTUPLOADEDPHOTOSALBUMLIST: {
          if("layout-sw600dp/fragment_uploaded_photos_album_list_0".equals(tag)) {
            return new FragmentUploadedPhotosAlbumListBindingSw600dpImpl(component, view);
          }
          if("layout/fragment_uploaded_photos_album_list_0".equals(tag)) {
            return new FragmentUploadedPhotosAlbumListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_uploaded_photos_album_list is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for an unknown layout ID, since each of the eight cases either returns or
    // throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    // For a known layout only views[0] is checked; a null tag throws, and otherwise the method
    // returns null, because no case here builds a binding from several root views.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0, the same value as an unknown tag.
    if (tag == null) {
      return 0;
    }
    // Several tags map to one ID. Both "layout/fragment_complete_share_url_0" and
    // "layout-land/fragment_complete_share_url_0" give R.layout.fragment_complete_share_url.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any ID other than 0 or 1, since SparseArray.get returns null for a missing
    // key.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single mapper added.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Binding variable IDs to names: 0 is "_all" and 1 is "viewModel".
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Twelve tags: one default per layout (8) plus the four sw600dp or land variants.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(12);

    static {
      sKeys.put("layout/dialog_select_album_0", R.layout.dialog_select_album);
      sKeys.put("layout/fragment_album_and_rack_0", R.layout.fragment_album_and_rack);
      sKeys.put("layout/fragment_album_in_rack_0", R.layout.fragment_album_in_rack);
      sKeys.put("layout/fragment_album_list_row_album_0", R.layout.fragment_album_list_row_album);
      sKeys.put("layout-sw600dp/fragment_album_list_row_album_0", R.layout.fragment_album_list_row_album);
      sKeys.put("layout-sw600dp/fragment_album_list_row_box_0", R.layout.fragment_album_list_row_box);
      sKeys.put("layout/fragment_album_list_row_box_0", R.layout.fragment_album_list_row_box);
      sKeys.put("layout/fragment_complete_share_url_0", R.layout.fragment_complete_share_url);
      sKeys.put("layout-land/fragment_complete_share_url_0", R.layout.fragment_complete_share_url);
      sKeys.put("layout/fragment_select_album_list_row_0", R.layout.fragment_select_album_list_row);
      sKeys.put("layout-sw600dp/fragment_uploaded_photos_album_list_0", R.layout.fragment_uploaded_photos_album_list);
      sKeys.put("layout/fragment_uploaded_photos_album_list_0", R.layout.fragment_uploaded_photos_album_list);
    }
  }
}
