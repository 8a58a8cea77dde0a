/*
 * Presents a choice between two rows, the album row (type 0) and the item row (type 1) with a name
 * field, and returns that choice to the caller. setupViews reads counts, names and which row to
 * disable from the launching intent. The checked row comes from the intent or from saved state.
 * Row clicks update selectedType and both check marks, and OK packs the field's text and
 * selectedType into the result. A configuration change rebuilds the layout in place, so setupViews
 * runs again against new views.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.util.ViewUtils;

public class ShareItemSettingActivity extends Activity
{
  /**
   * Zero means the album row and any other value checks the item row; -1 arrives when the intent
   * lacks EXTRA_SELECTED_ROW.
   */
  private int selectedType = 0;
  String albumName;
  EditText imageNameEditText;
  /**
   * One watcher is shared by successive layouts, so it must be detached from the old field before
   * setupViews attaches it to the new one.
   */
  private TextWatcher textWatcher = new ImageNameWatcher(this);

  public void finish()
  {
    super.finish();
    overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
  }

  public void onAlbumClick(View view)
  {
    // Clicks that land after finish() has been requested are ignored, so the selection cannot
    // change while the screen closes.
    if (isFinishing())
      return;
    this.selectedType = 0;
    ((CheckedTextView)findViewById(R.id.check_album)).setChecked(true);
    ((CheckedTextView)findViewById(R.id.check_image)).setChecked(false);
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    ViewUtils.hideSoftKeyboard(this.imageNameEditText);
    this.imageNameEditText.removeTextChangedListener(this.textWatcher);
    // The new field is filled from albumName by setupViews; text typed into the discarded field is
    // not copied over here.
    setContentView(R.layout.share_item_setting);
    setupViews(this.albumName);
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.share_item_setting);
    if (savedInstanceState == null)
    {
      // On a fresh start the row comes from the intent; the default -1 makes setupViews check the
      // item row.
      this.selectedType = getIntent().getIntExtra("EXTRA_SELECTED_ROW", -1);
      setupViews(getIntent().getStringExtra("EXTRA_NEW_ALBUM_NAME"));
    }
    else
    {
      this.selectedType = savedInstanceState.getInt("STATE_KEY_POSITION");
      setupViews(savedInstanceState.getString("STATE_KEY_ALBUM_NAME"));
    }
  }

  protected void onDestroy()
  {
    super.onDestroy();
    ViewUtils.releaseViews(findViewById(R.id.root));
  }

  public void onImageClick(View view)
  {
    if (isFinishing())
      return;
    this.selectedType = 1;
    ((CheckedTextView)findViewById(R.id.check_album)).setChecked(false);
    ((CheckedTextView)findViewById(R.id.check_image)).setChecked(true);
  }

  public void onOkButtonClick(View view)
  {
    if (isFinishing())
      return;
    Intent data = new Intent();
    // The field is read even when the item row is disabled, so the result carries its text in
    // every case, possibly empty.
    String newAlbumName = ((EditText)findViewById(R.id.editText_image01)).getText().toString();
    data.putExtra("EXTRA_NEW_ALBUM_NAME", newAlbumName);
    // This is 0 after an album click, 1 after an item click, or the initial value if no row was
    // clicked.
    data.putExtra("EXTRA_POSITION", this.selectedType);
    setResult(RESULT_OK, data);
    finish();
  }

  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("STATE_KEY_POSITION", this.selectedType);
    outState.putString("STATE_KEY_ALBUM_NAME", this.albumName);
  }

  private void setupViews(String newAlbum)
  {
    boolean disabled;
    this.imageNameEditText = ((EditText)findViewById(R.id.editText_image01));
    this.imageNameEditText.addTextChangedListener(this.textWatcher);
    TextView albumRowText = (TextView)findViewById(R.id.text_album01);
    Object[] albumRowArgs = new Object[2];
    albumRowArgs[0] = getString(R.string.share_setting_item_type_album);
    // The album label combines the type name with the album item count, which falls back to 0 when
    // the extra is absent.
    albumRowArgs[1] = Integer.valueOf(getIntent().getIntExtra("EXTRA_SELECTED_ALBUM_ITEM_COUNT", 0));
    albumRowText.setText(getString(R.string.format_string_and_parenthesized_integer,
        albumRowArgs));

    // EXTRA_DISABLED_ROW names the row to grey out: 0 disables the album row and leaves its quoted
    // name unset, 1 disables the item row, and -1 (absent) disables neither.
    disabled = getIntent().getIntExtra("EXTRA_DISABLED_ROW", -1) == 0;
    if (disabled)
    {
      findViewById(R.id.layout_album).setEnabled(false);
      findViewById(R.id.text_album01).setEnabled(false);
      findViewById(R.id.text_album02).setEnabled(false);
    }
    else
    {
      TextView albumNameText = (TextView)findViewById(R.id.text_album02);
      Object[] albumNameArgs = new Object[1];
      albumNameArgs[0] = getIntent().getStringExtra("EXTRA_SELECTED_ALBUM_NAME");
      albumNameText.setText(getString(R.string.format_quoted_string, albumNameArgs));
    }
    TextView imageRowText = (TextView)findViewById(R.id.text_image01);
    Object[] imageRowArgs = new Object[2];
    imageRowArgs[0] = getString(R.string.share_setting_item_type_item);
    imageRowArgs[1] = Integer.valueOf(getIntent().getIntExtra("EXTRA_SELECTED_ITEM_COUNT", 0));
    imageRowText.setText(getString(R.string.format_string_and_parenthesized_integer, imageRowArgs));

    if (getIntent().getIntExtra("EXTRA_DISABLED_ROW", -1) == 1)
    {
      findViewById(R.id.text_image01).setEnabled(false);
      this.imageNameEditText.setEnabled(false);
      findViewById(R.id.layout_image).setEnabled(false);
    }
    else
    {

      // A null or empty name leaves the field as inflated instead of writing an empty string into
      // it.
      if (!TextUtils.isEmpty(newAlbum))
        this.imageNameEditText.setText(newAlbum);
      this.imageNameEditText.setOnKeyListener(ViewUtils.createKeyListener());
    }
    ((CheckedTextView)findViewById(R.id.check_album)).setChecked(selectedType == 0);
    ((CheckedTextView)findViewById(R.id.check_image)).setChecked((selectedType != 0));
  }
}
