/*
 * Lets the user edit the tag of one item, found through the EXTRA_ITEM_ID extra, and sends the
 * change through the shared ImageLoader. onSaveButtonClick checks maintenance and connectivity,
 * then shows dialog 20 and starts editTag with this activity as the listener. onEditTagResult
 * dismisses dialog 20 and either returns the new tag with RESULT_OK or shows a dialog chosen by
 * the result code. onPause cancels any pending edit.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.ItemTagListener;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

public class EditItemTagActivity extends Activity implements ItemTagListener {

    /**
     * Loaded in onCreate before setUpEditor reads its tag, and passed unchanged to editTag.
     */
    private Item item;

    private EditText tagEditText;

    private void setUpEditor() {
        setContentView(R.layout.edit_item_tag);
        fitWidthToScreen();
        tagEditText = (EditText) findViewById(R.id.edit_tag);
        tagEditText.setText(item.getTag());
        // Places the cursor after the existing tag text.
        tagEditText.setSelection(tagEditText.getText().length());
        tagEditText.setOnKeyListener(ViewUtils.createKeyListener());
    }

    /**
     * Uses the smaller screen side so the width is the same in either orientation, minus both
     * margins: a 1080x1920 display with 16 px margins gives 1080-32 = 1048 px. The field's layout
     * params must be MarginLayoutParams for the cast to hold.
     */
    private void fitWidthToScreen() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        View editText = findViewById(R.id.edit_tag);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) editText.getLayoutParams();
        layoutParams.width = width - (layoutParams.leftMargin + layoutParams.rightMargin);
        editText.setLayoutParams(layoutParams);
    }

    /**
     * Restarts at SplashActivity, clearing activities above it and asking it to delete data, with
     * no transition animation.
     */
    final void returnToSplash() {
        startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                "EXTRA_DELETE_DATA", true));
        overridePendingTransition(0, 0);
    }

    @Override
    public void onEditTagResult(ImageLoader imageLoader, Item item, String newTag, int resultCode) {
        DialogHelper.dismissDialog(20, this);
        // Code 0 returns the new tag in EXTRA_RETURN_EDIT_TAG and closes the screen. Codes -2, -9
        // and 16 get their own dialogs, and any other code shows dialog 308, leaving the editor
        // open for another try.
        switch (resultCode) {
            case 0:
                setResult(RESULT_OK, new Intent().putExtra("EXTRA_RETURN_EDIT_TAG", newTag));
                finish();
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            default:
                DialogHelper.showDialog(308, this);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    public void onBackButtonClick(View v) {
        // Routing through onBackPressed makes the button and the back key close the screen the
        // same way.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 画像IDを保持
        item = ItemRepository.getItem(getIntent().getStringExtra("EXTRA_ITEM_ID"));
        setUpEditor();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case 20:
            case 304:
            case 308:
            case 321:
                dialog = DialogHelper.createDialog(id, this);
                break;
            case 323:
                dialog = DialogHelper.createDialog(id, this, new EditTagReloginListener(this),
                        new DialogNegativeListener(this));
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.getInstance().cancel(this);
    }

    public void onSaveButtonClick(View v) {
        // Taps are ignored once the screen is finishing. Maintenance is checked before
        // connectivity, so dialog 321 wins over 304, and the tag is sent only when both checks
        // pass.
        if (isFinishing()) {
            return;
        }
        ViewUtils.hideSoftKeyboard(tagEditText);
        if (ItemRepository.getAccountState().isUnderMaintenance()) {
            DialogHelper.showDialog(321, this);
        } else if (!SessionManager.isOnline()) {
            DialogHelper.showDialog(304, this);
        } else {
            DialogHelper.showDialog(20, this);
            ImageLoader.getInstance().editTag(item, tagEditText.getText().toString(), this);
            Analytics.trackEvent(19);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dismisses these dialogs before super saves state; dialog 323 is not among them.
        DialogHelper.dismissDialog(20, this);
        DialogHelper.dismissDialog(304, this);
        DialogHelper.dismissDialog(321, this);
        DialogHelper.dismissDialog(308, this);
        super.onSaveInstanceState(outState);
    }

}
