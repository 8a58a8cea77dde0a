package app.util2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.activity.LocalTopActivity;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.GroupAlbum;

import album.model.AlbumList;

/**
 * Steps the photo list screens share.
 */
public class FragmentHelper {

    /** Request code of the storage permission request. */
    public static final int REQUEST_CODE_STORAGE = 1;

    /**
     * True when the account holds at least one item on the service, by the all-items count the
     * last AllItemsTask stored.
     */
    public static boolean hasMediaItems() {
        GroupAlbum allItems = DataCache.getCacheStore().getGroupAlbum(AlbumList.ItemKind.AllItemList.getValue());
        return allItems != null && allItems.getItemCount() > 0;
    }

    /**
     * The "upload now" step: opens the device photos (LocalTopActivity) when the storage
     * permissions (by API level, as the home menu checks them) are granted, else asks for them.
     */
    public static void requestStoragePermission(Fragment fragment) {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_MEDIA_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            fragment.startActivity(new Intent(fragment.requireContext(), LocalTopActivity.class));
        } else {
            fragment.requestPermissions(permissions, REQUEST_CODE_STORAGE);
        }
    }

    /** Shows the dialog of a numeric error code (-2 offline, -9 suspended, server codes). */
    public static void showErrorDialog(Fragment fragment, int errorCode) {
        if (fragment.isAdded()) {
            ErrorDialogs.showErrorDialogForCode(fragment.getContext(), fragment.getParentFragmentManager(), errorCode);
        }
    }
}
