/*
 * Lets the user edit one item's title and toggle a flag, then saves both through the shared
 * ImageLoader and returns the new title to the caller. onCreate looks up the item by the
 * "EXTRA_ITEM_ID" extra, builds the views, and sets titleEditFlag either from the item or from the
 * saved state. onSaveButtonClick first checks maintenance and session state, then shows dialog 20
 * and calls saveTitle with this activity as listener. The save result arrives later in
 * onTitleSaved: on 0 the title goes back under EXTRA_RETURN_EDIT_TITLE with RESULT_OK, and any
 * other result shows a dialog. setUseEditName keeps titleEditFlag and the selected state of
 * useFilenameView equal.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.analytics.Analytics;
import com.velviro.gadget.mypt.model.item.Item;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.EditTitleListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ViewUtils;

/**
 * アイテムのタイトル編集
 */
public class EditItemTitleActivity extends Activity implements EditTitleListener {

    // 定数 **********************************************************************************************************//

    /**
     * IntentExtra key
     */
    public static final String EXTRA_RETURN_EDIT_TITLE = "EXTRA_RETURN_EDIT_TITLE";

    /**
     * key
     */
    private static final String STATE_KEY_IS_USE_EDIT_NAME = "STATE_KEY_IS_USE_EDIT_NAME";
    /**
     * Bundle key for autoCheckOn, paired with the key above for titleEditFlag; both are written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_KEY_IS_AUTO_CHECK_ON = "STATE_KEY_IS_AUTO_CHECK_ON";

    // フィールド (View) *********************************************************************************************//

    /**
     * アイテムタイトル編集文字列
     */
    private EditText titleEdit;

    /**
     * ファイル名使用の切り替えView
     */
    private TextView useFilenameView;

    /**
     * タイトル入力の監視
     */
    private TextWatcher titleWatcher = new TitleTextWatcher(this);

    // フィールド ****************************************************************************************************//

    /**
     * アイテム
     */
    private Item item;

    /**
     * アイテムタイトル編集フラグ
     */
    private boolean titleEditFlag;

    /**
     * アイテムタイトル自動編集フラグ
     */
    boolean autoCheckOn;

    // アクティビティオーバーライド **********************************************************************************//

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The order below matters: initViews reads item.getTitle(), so the item must be fetched
        // first, and setUseEditName touches useFilenameView, so it can only run after initViews.
        super.onCreate(savedInstanceState);

        // アイテムを取得
        item = ItemRepository.getItem(getIntent().getStringExtra("EXTRA_ITEM_ID"));

        // レイアウト設定
        initViews();

        // On a fresh start the flag comes from the item. On recreation it comes from the bundle,
        // so a toggle made before a rotation is kept instead of being reset to the item's value.
        if (savedInstanceState == null) {
            // アイテムタイトル自動編集フラグを初期化
            autoCheckOn = true;

            // アイテムタイトル編集文字列フラグを初期化
            setUseEditName(item.isUseEditName());
        } else {
            // アイテムタイトル編集フラグの状態を読み込む
            titleEditFlag = savedInstanceState.getBoolean(STATE_KEY_IS_USE_EDIT_NAME);
            // アイテムタイトル自動編集フラグの状態を読み込む
            autoCheckOn = savedInstanceState.getBoolean(STATE_KEY_IS_AUTO_CHECK_ON);
            // アイテムタイトル編集文字列フラグを初期化
            setUseEditName(titleEditFlag);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and frees references held by the view tree under R.id.root.
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes this activity from the shared loader's listeners while it is paused.
        ImageLoader.getInstance().removeListener(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // ダイアログを閉じる
        DialogHelper.dismissDialog(20, this);
        DialogHelper.dismissDialog(321, this);
        DialogHelper.dismissDialog(304, this);
        DialogHelper.dismissDialog(308, this);

        // The dismissals above run before super saves state, so the framework does not record
        // dialogs 20, 321, 304 or 308 as showing; dialog 323 is not dismissed here.
        super.onSaveInstanceState(outState);
        // アイテムタイトル編集フラグの状態を書き込む
        outState.putBoolean(STATE_KEY_IS_USE_EDIT_NAME, titleEditFlag);
        // アイテムタイトル自動編集フラグの状態を書き込む
        outState.putBoolean(STATE_KEY_IS_AUTO_CHECK_ON, autoCheckOn);
    }

    // アクティビティアニメーションオーバーライド ********************************************************************//

    @Override
    public void finish() {
        super.finish();
        // Placed in finish() so every exit path, back arrow or successful save, plays the same
        // closing animation.
        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    // ダイアログインターフェース ***********************************************************************************//

    @Override
    protected Dialog onCreateDialog(final int which, final Bundle args) {
        // Stays null for any id not listed, so only these five ids produce a dialog.
        Dialog ret = null;

        switch (which) {
            case 20: // 保存中
            case 304:
            case 308:
            case 321:
                ret = DialogHelper.createDialog(which, this);
                break;
            case 323:
                // Dialog 323 is the only one here built with button listeners: a relogin listener
                // and a negative listener, both bound to this activity.
                ret = DialogHelper.createDialog(which, this, new EditTitleReloginListener(this), new DialogNegativeListener(this));
                break;
            default:
                break;
        }

        return ret;
    }

    // 抽象インターフェース ****************************************************************************************//

    @Override
    public void onTitleSaved(final ImageLoader loader, final Item item, final String title, final boolean saveAsFilename, final int result) {
        // 保存中ダイアログを閉じる
        DialogHelper.dismissDialog(20, this);

        // Results -9 and -2 open the same dialogs (321, 304) as the maintenance and session checks
        // in onSaveButtonClick. 16 opens the relogin dialog 323, and any other nonzero value falls
        // back to 308.
        switch (result) {
            case -9:
                DialogHelper.showDialog(321, this);
                break;
            case -2:
                DialogHelper.showDialog(304, this);
                break;
            case 0: // 成功
                // 編集後のタイトルを返して終了
                final Intent intent = new Intent().putExtra(EXTRA_RETURN_EDIT_TITLE, title);
                // The returned title is the one the loader passes back, which is the text sent in
                // onSaveButtonClick.
                setResult(RESULT_OK, intent);

                // 終了
                finish();
                break;
            case 16:
                DialogHelper.showDialog(323, this);
                break;
            default:
                DialogHelper.showDialog(308, this);
                break;
        }
    }

    // クリックイベントリスナー *************************************************************************************//

    /**
     * バックボタンをクリック
     *
     * @param view バックボタンView
     */
    public void onBackButtonClick(final View view) {
        // Goes through onBackPressed so the on-screen back arrow acts like the hardware key. No
        // result is set, so the caller receives the default RESULT_CANCELED.
        onBackPressed();
    }

    /**
     * チェックボタンをクリック
     *
     * @param view チェックボタンView
     */
    public void onCheckButtonClick(final View view) {
        if (!isFinishing()) {
            // autoCheckOn is cleared only when the flag is switched from on to off. Example:
            // autoCheckOn=true, flag=true; the first click gives autoCheckOn=false, flag=false,
            // and later clicks only toggle the flag. If the flag starts false, the first click
            // sets it true and autoCheckOn stays true.
            if (autoCheckOn && titleEditFlag) {
                // 自動編集フラグをオフ
                autoCheckOn = false;
            }

            // 編集フラグを切り替え
            titleEditFlag = !titleEditFlag;
            // Goes through setUseEditName instead of assigning the field alone, so the view's
            // selected state follows the new value.
            setUseEditName(titleEditFlag);
        }
    }

    /**
     * アイテムタイトルを保存をクリック
     *
     * @param view アイテムタイトルを保存ボタンView
     */
    public void onSaveButtonClick(final View view) {
        if (!isFinishing()) {
            // ソフトキーボードを閉じる
            ViewUtils.hideSoftKeyboard(titleEdit);

            // 保存
            if (ItemRepository.getAccountState().isUnderMaintenance()) {
                // Maintenance is checked before the session; in either failure case no save
                // request is sent and the activity stays open.
                DialogHelper.showDialog(321, this);
            } else if (!SessionManager.isAvailable()) {
                DialogHelper.showDialog(304, this);
            } else {
                // 保存中ダイアログを表示
                DialogHelper.showDialog(20, this);

                // タイトルの保存を開始
                ImageLoader loader = ImageLoader.getInstance();
                // Sends the current text and flag. The loader reports back to onTitleSaved on this
                // activity, which closes dialog 20.
                loader.saveTitle(item, titleEdit.getText().toString(), titleEditFlag, this);

                // The event is tracked when the request is sent, not when it succeeds.
                Analytics.trackEvent(20);
            }
        }
    }

    // ユーティリティメソッド ****************************************************************************************//

    private void initViews() {
        // レイアウト設定
        setContentView(R.layout.edit_item_title);
        // Needs setContentView first, because it looks up views by id.
        adjustLayoutWidths();

        titleEdit = (EditText) findViewById(R.id.edit_title);
        titleEdit.setText(item.getTitle());
        // Puts the cursor after the existing title so typing appends to it.
        titleEdit.setSelection(titleEdit.getText().length());
        titleEdit.setOnKeyListener(ViewUtils.createKeyListener());
        titleEdit.addTextChangedListener(titleWatcher);

        useFilenameView = (TextView) findViewById(R.id.use_filename);
    }

    /**
     * アイテムタイトル編集フラグの状態をViewに設定
     *
     * @param isEdit アイテムタイトル編集フラグ状態
     */
    final void setUseEditName(final boolean isEdit) {
        // The view's selected state is the only on-screen sign of the flag; updating it and the
        // field together keeps the two from drifting apart.
        useFilenameView.setSelected(isEdit);
        titleEditFlag = isEdit;
    }

    /**
     * レイアウトパラメータを設定
     */
    private void adjustLayoutWidths() {
        // ディスプレイの短い方の幅を基準にする
        final int width = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);

        // タイトル編集エディットの幅を設定
        View view = findViewById(R.id.edit_title);
        // Using the shorter display side gives the same widths in both orientations; for example
        // 1080x1920 gives width 1080 whether the device is upright or turned.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The edit box spans the short side minus its own margins: with width 1080 and margins
        // 32+32, params.width becomes 1016.
        params.width = width - (params.leftMargin + params.rightMargin);
        view.setLayoutParams(params);

        // ファイル名使用Viewの幅を設定
        view = findViewById(R.id.use_filename);
        ViewGroup.LayoutParams filenameParams = view.getLayoutParams();
        // The toggle view gets two thirds of the short side: 1080 / 1.5 = 720.
        filenameParams.width = (int) (width / 1.5);
        view.setLayoutParams(filenameParams);
    }

    /**
     * スプラッシュ画面への遷移 (データ削除)
     */
    final void goToSplash() {
        // スプラッシュへ遷移
        startActivity(new Intent(this, SplashActivity.class)
                // 最前面のアクティビティを利用
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // データ削除を指定
                .putExtra("EXTRA_DELETE_DATA", true));
        // 遷移アニメーションなし
        overridePendingTransition(0, 0);
    }

}
