/*
 * Shows one photo collection, chosen by the intent extras, in a single fragment that fills the
 * content area. createFragment maps the item group type to a fragment: folders get an album tab
 * fragment, albums, shared albums and several item-list view types get a MyPhotoAllFragment, and
 * list-style category types get a CategoryFragment. Each small getter reads one extra fresh from
 * the intent on every call. On recreation the restored fragment is reused, and it is always
 * flagged as the current page. Releasing Back marks an open action mode's ActionModeInfo tag as
 * canceled.
 */
package com.velviro.gadget.mypt.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.view.ActionMode;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.fragment.ActionModeInfo;
import com.velviro.gadget.mypt.fragment.CategoryFragment;
import com.velviro.gadget.mypt.fragment.MyPhotoAllFragment;
import com.velviro.gadget.mypt.fragment.TabFragment;
import com.velviro.gadget.mypt.fragment.UploadedPhotosAlbumTabFragment;

import album.model.AlbumList;

public class MyPhotoAlbumActivity extends ChildActivity {

    private ActionMode actionMode;

    /**
     * The checks run in order, so the explicit comparisons win over the ordinal switch. For
     * example, a type equal to Album's ordinal never reaches the switch. Returns null when no
     * branch matches.
     */
    private TabFragment createFragment() {
        if (getItemGroupType() == AlbumList.ViewType.Folder.ordinal()) {
            return UploadedPhotosAlbumTabFragment.newInstance(getParentItemGroupType(), getParentItemGroupId(),
                getItemGroupType(), getItemGroupId());
        }
        else if (getItemGroupType() == AlbumList.ViewType.Album.ordinal()) {
            // A parent type of 65547 makes Folder the parent view type; any other parent type is
            // passed on as LibraryList.
            return MyPhotoAllFragment.newInstance(getParentItemGroupType() == 65547 ? AlbumList.ViewType.Folder :
                AlbumList.ViewType.LibraryList,
                getParentItemGroupId(), AlbumList.ViewType.Album, getItemGroupId(), getDestinationItemGroupType(), getDestinationItemGroupId(), getSendCategory(), getSendAction(),
                getSendLabel());
        }
        else if (getItemGroupType() == 65562) {
            // This shared-album path passes no send category, action or label, unlike the other
            // MyPhotoAllFragment calls.
            return MyPhotoAllFragment.newInstance(AlbumList.ViewType.SharedAlbumList, getParentItemGroupId(), AlbumList.ViewType.SharedAlbum, getItemGroupId(),
                getDestinationItemGroupType(), getDestinationItemGroupId());
        }
        else if (getItemGroupType() == 65539) {
            return MyPhotoAllFragment.newInstance(AlbumList.ViewType.LibraryList, getParentItemGroupId(), AlbumList.ViewType.AllItems, getItemGroupId(),
                getDestinationItemGroupType(), getDestinationItemGroupId(), getSendCategory(), getSendAction(), getSendLabel());
        }
        // A type with no matching ViewType skips the switch and reaches the final null return. The
        // parent type inside the cases is converted the same way but passed on without a null
        // check.
        final AlbumList.ViewType viewType = AlbumList.ViewType.fromOrdinal(getItemGroupType());
        if (viewType != null) {
            switch (viewType) {
                // These item-list types open a MyPhotoAllFragment that receives the destination
                // and send extras.
                case AllItems:
                case SnapBridge:
                case LatestUpload:
                case UnfindAlbumItems:
                case ShotDate:
                case NonshotDate:
                case Camera:
                case Rating:
                case Tag:
                    return MyPhotoAllFragment.newInstance(AlbumList.ViewType.fromOrdinal(getParentItemGroupType()), getParentItemGroupId(), viewType, getItemGroupId(),
                        getDestinationItemGroupType(), getDestinationItemGroupId(), getSendCategory(), getSendAction(), getSendLabel());
                // These list types open a CategoryFragment, which receives the item group value
                // but no destination or send extras.
                case ShotDateList:
                case ShotYearDateList:
                case ShotYearMonthDateList:
                case NonshotDateList:
                case NonshotYearDateList:
                case NonshotYearMonthDateList:
                case CameraList:
                case TagList:
                case RatingList:
                    return CategoryFragment.newInstance(AlbumList.ViewType.fromOrdinal(getParentItemGroupType()), getParentItemGroupId(), viewType, getItemGroupId(),
                        getItemGroupValue());
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Each getter reads the intent on every call. String extras are null when absent; the int
     * extras default to 0.
     */
    private String getDestinationItemGroupId() {
        return getIntent().getStringExtra("EXTRA_DESTINATION_ITEM_GROUP_ID");
    }

    private int getDestinationItemGroupType() {
        return getIntent().getIntExtra("EXTRA_DESTINATION_ITEM_GROUP_TYPE", 0);
    }

    private String getItemGroupId() {
        return getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID");
    }

    private int getItemGroupType() {
        return getIntent().getIntExtra("EXTRA_ITEM_GROUP_TYPE", 0);
    }

    private String getItemGroupValue() {
        return getIntent().getStringExtra("EXTRA_ITEM_GROUP_VALUE");
    }

    private String getParentItemGroupId() {
        return getIntent().getStringExtra("EXTRA_PARENT_ITEM_GROUP_ID");
    }

    private int getParentItemGroupType() {
        return getIntent().getIntExtra("EXTRA_PARENT_ITEM_GROUP_TYPE", 0);
    }

    private String getSendAction() {
        return getIntent().getStringExtra("EXTRA_SEND_ACTION");
    }

    private String getSendCategory() {
        return getIntent().getStringExtra("EXTRA_SEND_CATEGORY");
    }

    private String getSendLabel() {
        return getIntent().getStringExtra("EXTRA_SEND_LABEL");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (actionMode != null && actionMode.getTag() instanceof ActionModeInfo) {
                ((ActionModeInfo) actionMode.getTag()).setCanceled(true);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup by container id finds a fragment restored after recreation, so createFragment
        // runs only when the container is still empty.
        TabFragment fragment = (TabFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = createFragment();
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment)
                .commit();
        }
        // Called on both paths, because this activity shows a single page and has no pager adapter
        // to set the flag.
        fragment.setCurrentPage(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the application-wide flag every time the activity returns to the foreground.
        MyptApplication.setFlag(false);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        actionMode = null;

    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        actionMode = mode;
    }
}
