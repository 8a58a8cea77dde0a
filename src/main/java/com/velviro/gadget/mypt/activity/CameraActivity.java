/*
 * Takes one photo with the system camera into a new cache file named from the capture date. The
 * file then goes to ShareManagerActivity for upload, or an error dialog is shown when
 * UploadServiceHelper reports no capacity. cameraState and the saved Bundle keep the same path and
 * date across recreation. If the activity was recreated before the camera returned a result, the
 * next resume shows dialog 319.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;

import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.util.DialogHelper;

import app.util2.CacheStore;
import app.util2.UploadServiceHelper;

import java.io.File;
import java.util.Date;

public class CameraActivity extends Activity {
    
    private Date captureDate;
    private String imagePath;
    // -1: camera not returned yet, 0: result received, 1: state saved while the camera was open
    private int cameraState = -1;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        if (instance == null) {
            captureDate = new Date();
            imagePath = CacheStore.newImageFile(captureDate, 0, false).getPath();
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // The output extra makes the camera write the full image to imagePath rather than
            // return a thumbnail.
            intent.putExtra("output", Uri.fromFile(new File(imagePath)));
            startActivityForResult(intent, 1);
        } else {
            captureDate = (Date)instance.getSerializable("STATE_KEY_DATE");
            imagePath = instance.getString("STATE_KEY_LOCAL_ITEM_ID");
            cameraState = instance.getInt("STATE_KEY_CAMERA_STARTED");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackPage(38);
        // onActivityResult runs before onResume, so a returned result has already set the state to
        // 0; only a recreation that got no camera result shows this dialog.
        if (cameraState == 1) {
            cameraState = 0;
            DialogHelper.showDialog(319, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a still-open camera is marked; a state of 0 is saved unchanged.
        if (cameraState == -1) {
            cameraState = 1;
        }
        outState.putSerializable("STATE_KEY_DATE", captureDate);
        outState.putString("STATE_KEY_LOCAL_ITEM_ID", imagePath);
        outState.putInt("STATE_KEY_CAMERA_STARTED", cameraState);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case 219:
            case 319:
                dialog = DialogHelper.createDialog(id, this, new SettingErrorListener(this));
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {                
        if (requestCode != 1) {
            return;
        } else {
            cameraState = 0;
        }

        // A cancelled or failed capture just closes the activity and skips the media scan below.
        if (resultCode != RESULT_OK) {
            finish();
        } else {
            if (UploadServiceHelper.hasCapacity()) {
                Intent i = new Intent(this, ShareManagerActivity.class);
                i.putExtra("EXTRA_SHARE_SERVICE_TYPE", -1);
                i.putExtra("EXTRA_ITEM_GROUP_TYPE", 3);
                i.putExtra("EXTRA_ITEM_GROUP_ID", "AllItemList");
                i.putExtra("EXTRA_LOCAL_ITEM_ID_LIST", new String[]{imagePath});
                i.putExtra("EXTRA_ALLOW_DUPLICATE_UPLOAD", true);
                startActivity(i);
                // Closes this activity so going back from the share screen does not return here.
                finish();
            } else {
                // Without capacity the activity stays open and shows dialog 219 instead of
                // starting the share screen.
                DialogHelper.showDialog(219, this);
            }
            // Add this photo to Media Gallery
            MediaScannerConnection.scanFile(this, new String[]{imagePath}, null, null);
        }
    }
}
