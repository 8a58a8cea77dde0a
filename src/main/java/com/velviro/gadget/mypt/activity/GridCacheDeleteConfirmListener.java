package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;

import com.velviro.gadget.mypt.util.DialogHelper;

/**
 * OK on AlbumGridActivity's question (211) about the album kept on the device: the action asked
 * for goes on (1 read the group again, 2 change the sort, 3 ask how to delete).
 */
final class GridCacheDeleteConfirmListener implements DialogInterface.OnClickListener {

    private final AlbumGridActivity activity;
    private final int actionType;

    GridCacheDeleteConfirmListener(AlbumGridActivity activity, int actionType) {
        this.activity = activity;
        this.actionType = actionType;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (actionType) {
            case 1:
                activity.reload();
                break;
            case 2:
                activity.openSortActivity();
                break;
            case 3:
                DialogHelper.showDialog(activity.itemGroup.isAlbum() ? 109 : 108, activity);
                break;
        }
    }
}
