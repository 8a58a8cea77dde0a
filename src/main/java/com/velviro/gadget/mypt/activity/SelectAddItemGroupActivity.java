/*
 * Lists two entries, the album root and the folder root, and reacts to taps on entries of type 8
 * or 7. Each tap checks room for one entry, maintenance and network, then starts
 * AddItemGroupActivity with request code 1 or 2. A RESULT_OK from that child becomes EXTRA_MODE 0
 * or 1 in this activity's own result, and then this activity finishes. isLaunching blocks a second
 * launch until the child returns or this activity resumes.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

public class SelectAddItemGroupActivity extends ListActivity {

    /**
     * Set when a launch starts; onActivityResult and onResume clear it so the next tap can launch
     * again.
     */
    private boolean isLaunching;

    // ビュー

    public ItemGroupListAdapter getGroupAdapter() {
        // Casts the adapter set in onCreate; getListAdapter is routed here too, and both return
        // null once onDestroy clears the adapter.
        return (ItemGroupListAdapter) super.getListAdapter();
    }

    @Override
    public ListAdapter getListAdapter() {
        return getGroupAdapter();
    }

    // オーバーライド

    /**
     * アクティビティの実行結果を処理します。<br>
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared before the checks, so a cancelled child or an unknown request code still frees
        // the guard.
        isLaunching = false;

        if (requestCode == 1 || requestCode == 2) {

            if (resultCode == RESULT_OK) {

                Intent resultIntent = new Intent();
                // Request 1 maps to mode 0 and request 2 to mode 1, the same modes onListItemClick
                // puts in the launch intent.
                resultIntent.putExtra("EXTRA_MODE", requestCode == 1 ? 0 : 1);
                // A cancelled child leaves this activity open so another entry can be picked.
                setResult(resultCode, resultIntent);
                finish();

            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the vertical close animation replaces the default; the cancel button
        // takes the same path.
        overridePendingTransition(R.anim.scroll_vertically_close_enter, R.anim.scroll_vertically_close_exit);
    }

    public void onCancelButtonClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_add_item_group);

        // アダプタ設定

        ItemGroup[] appliList = new ItemGroup[]{
                ItemRepository.getAlbumRoot(),
                ItemRepository.getFolderRoot(),
        };

        // A fixed two-entry array, so position 0 is the album root and position 1 the folder root.
        setListAdapter(new ItemGroupListAdapter(this, this, appliList));

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        // Only 217, 218, 304 and 321 build a dialog; any other id returns null.
        switch (id) {
            case 217:
            case 218:
            case 304:
            case 321:
                dialog = DialogHelper.createDialog(id, this);
                break;
        }

        return dialog;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is detached before the view tree under root is released.
        setListAdapter(null);
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ItemGroup itemGroup = (ItemGroup) getGroupAdapter().getItem(position);

        // Each type checks in this order: room for one more entry, maintenance, then network.
        // Types other than 8 and 7 do nothing.
        if (itemGroup.getType() == 8) {

            // The type 8 branch asks the library for room for one item; the type 7 branch asks the
            // root folder.
            if (!ItemRepository.getLibrary().canAddItems(1)) {
                DialogHelper.showDialog(218, this);
            } else if (ItemRepository.getAccountState().isUnderMaintenance()) {
                DialogHelper.showDialog(321, this);
            } else if (!SessionManager.isNetworkAvailable()) {
                DialogHelper.showDialog(304, this);
            } else {
                Intent intent = new Intent(this, AddItemGroupActivity.class);
                intent.putExtra("EXTRA_MODE", 0);
                // 13 is the value RenameItemGroupActivity treats as album in isAlbumType.
                intent.putExtra("EXTRA_ITEM_GROUP_TYPE", 13);
                startActivityForResult(intent, 1);
            }

        } else if (itemGroup.getType() == 7) {

            if (!ItemRepository.getRootFolder().canAddItems(1)) {
                DialogHelper.showDialog(217, this);
            } else if (ItemRepository.getAccountState().isUnderMaintenance()) {
                DialogHelper.showDialog(321, this);
            } else if (!SessionManager.isNetworkAvailable()) {
                DialogHelper.showDialog(304, this);
            } else {
                Intent intent = new Intent(this, AddItemGroupActivity.class);
                intent.putExtra("EXTRA_MODE", 1);
                startActivityForResult(intent, 2);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isLaunching = false;
    }

    /**
     * アクティビティを開始します。<br>
     * 二重起動を防ぐため、起動中または終了処理中はアクティビティを開始しません。
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Both onListItemClick branches pass through here, so a second quick tap is dropped while
        // the first launch is pending.
        if (!isLaunching && !isFinishing()) {
            isLaunching = true;
            super.startActivityForResult(intent, requestCode);
        }
    }

}
