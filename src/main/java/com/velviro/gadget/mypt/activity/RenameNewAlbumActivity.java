/*
 * Lets the user name a new album before it is added. onCreate loads the group stored under type 10
 * and id "NewAlbum" and fills the field with its name. saveAlbumName writes the typed name back
 * through DataManager.putItemGroup and returns the group's type and id to the caller. No network
 * call is made here.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.DataManager;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.util.ViewUtils;

public class RenameNewAlbumActivity extends Activity {

    private ItemGroup album;

    private EditText nameEditText;

    private View.OnKeyListener keyListener = new AlbumNameKeyListener(this);

    private TextWatcher textWatcher = new AlbumNameWatcher(this);

    FrameLayout saveButton;

    // ビュー

    final void saveAlbumName() {

        ViewUtils.hideSoftKeyboard(nameEditText);

        // The name is stored exactly as typed, an empty string included, before the result is
        // built.
        album.setName(nameEditText.getText().toString());

        DataManager.putItemGroup(album);

        Intent resultIntent = new Intent();
        // Type and id are read from the stored group, so the caller receives whatever values that
        // group holds.
        resultIntent.putExtra("EXTRA_ITEM_GROUP_TYPE", album.getType());
        resultIntent.putExtra("EXTRA_ITEM_GROUP_ID", album.getId());
        setResult(RESULT_OK, resultIntent);
        finish();

    }

    // コールバック

    public void onSaveButtonClick(View v) {

        saveAlbumName();

    }

    // オーバーライド

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    public void onCancelButtonClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rename_new_album);

        // This must return a group with a non-null name, since its name and length are read just
        // below.
        album = DataManager.getItemGroup(10, "NewAlbum");

        nameEditText = (EditText) findViewById(R.id.text);

        nameEditText.setText(album.getName());
        nameEditText.setSelection(album.getName().length());
        nameEditText.setOnKeyListener(keyListener);
        nameEditText.addTextChangedListener(textWatcher);

        saveButton = (FrameLayout) findViewById(R.id.save);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

}
