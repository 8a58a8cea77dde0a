/*
 * Lets the user pick one item group for the home slide show and returns that group's id. The first
 * onResume, with needsLoad set, shows dialog 1 and calls loadAlbums. On success onAlbumLoaded
 * chains loadGroupItems for selectedGroupId, and onGroupItemsLoaded fills photoList and adopts the
 * group id the loader reports. Thumbnails are requested one group at a time with at most four
 * outstanding, counted by pendingLoads, and each callback binds the matching visible row. List
 * positions are shifted by the header view and by the fixed groups before they index photoList.
 * onCompleteButtonClick returns selectedGroupId under "EXTRA_ITEM_GROUP_ID" with RESULT_OK.
 */
package com.velviro.gadget.mypt.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.model.item.ItemGroup;
import com.velviro.gadget.mypt.loader.AlbumListLoadListener;
import com.velviro.gadget.mypt.loader.ContentListener;
import com.velviro.gadget.mypt.loader.ImageLoader;
import com.velviro.gadget.mypt.loader.LoadListener;
import com.velviro.gadget.mypt.loader.ItemGroupThumbnailListener;
import com.velviro.gadget.mypt.data.ItemRepository;
import com.velviro.gadget.mypt.support.AccountListener;
import com.velviro.gadget.mypt.support.SessionManager;
import com.velviro.gadget.mypt.util.DialogHelper;
import com.velviro.gadget.mypt.util.ItemSelection;
import com.velviro.gadget.mypt.util.ViewUtils;

/**
 * スライドショーの設定画面
 */
public class HomeSlideShowSettingActivity extends ListActivity implements AccountListener, LoadListener,
        ItemGroupThumbnailListener, AlbumListLoadListener {

    // フィールド (アダプター) ***************************************************************************************//

    /**
     * 写真リストのアダプター
     */
    PhotoListAdapter adapter;

    // フィールド ****************************************************************************************************//

    /**
     * 選択中のグループ
     */
    String selectedGroupId;

    /**
     * カスタム写真リスト全アイテム
     */
    ItemSelection photoList;

    /**
     * ロード数
     */
    int pendingLoads;

    /**
     * ロード必要フラグ
     */
    boolean needsLoad;

    // アクティビティオーバーライド **********************************************************************************//

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The selected id starts from the intent extra and may later be replaced by a row click or
        // by the loader's reported id.
        super.onCreate(savedInstanceState);
        // レイアウトをセット
        setContentView(R.layout.home_slide_show_setting);

        // インテントから値を取得
        selectedGroupId = getIntent().getStringExtra("EXTRA_ITEM_GROUP_ID");

        // 写真リストのアダプターを作成
        adapter = new PhotoListAdapter(this);

        // 写真全リストを作成
        photoList = new ItemSelection(ItemRepository.getGroups());

        // 写真リストロード
        needsLoad = true;

        // 写真リストを初期化
        initList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // needsLoad is cleared only in onGroupItemsLoaded when there is something to show, so a
        // failed or empty load is retried on every resume.
        if (needsLoad && !isFinishing()) {
            // 写真リストを取得
            loadPhotoList();
        }

        // アカウント切替え状態を監視対象に登録
        SessionManager.addListener(this);

        // Rebinds the visible rows on return, since onStop cleared their images.
        refreshVisibleItems();
    }

    @Override
    protected void onPause() {
        // pendingLoads is reset together with removing the loader listener, so after a resume the
        // limit of four starts again from zero.
        super.onPause();
        // リスナーを停止
        ImageLoader.getInstance().removeListener(this);
        // サムネイルロード数をリセット
        pendingLoads = 0;
        // 監視対象から外す
        SessionManager.removeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // ダイアログを閉じる
        DialogHelper.dismissDialog(1, this);
        DialogHelper.dismissDialog(304, this);
        DialogHelper.dismissDialog(321, this);
        DialogHelper.dismissDialog(308, this);
        DialogHelper.dismissDialog(320, this);

        // All dialogs except 323 are dismissed before super saves state, so the framework does not
        // record them as showing.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Drops the drawables of visible rows while the screen is stopped; refreshVisibleItems in
        // onResume binds them again.
        clearVisibleImages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is detached before the view tree under R.id.root is released.
        setListAdapter(null);

        // 全Viewに貼りついている参照を解放
        ViewUtils.releaseViews(findViewById(R.id.root));
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.scroll_horizontally_close_enter, R.anim.scroll_horizontally_close_exit);
    }

    // ダイアログインターフェース ***********************************************************************************//

    @Override
    protected Dialog onCreateDialog(final int which, final Bundle args) {
        Dialog ret = null;

        switch (which) {
            case 1: // 読み込み中
                ret = DialogHelper.createDialog(which, this);
                break;
            case 304:
            case 308:
            case 320:
            case 321:
                // The error dialogs 304, 308, 320 and 321 share one SettingErrorListener; dialog 1
                // has none.
                ret = DialogHelper.createDialog(which, this, new SettingErrorListener(this));
                break;
            case 323:
                ret = DialogHelper.createDialog(which, this, new ReloginSplashListener(this), new DialogNegativeListener(this));
                break;
            default:
                break;
        }

        return ret;
    }

    // 抽象インターフェース ****************************************************************************************//

    @Override
    public void onAlbumLoadProgress(final ImageLoader loader, final ItemGroup group, final int progress, final int total) {
    }

    @Override
    public void onAlbumLoaded(final ImageLoader loader, final ItemGroup group, final int result) {
        // Each failure branch closes the loading dialog 1 first. The success branch leaves it
        // open, because loadGroup continues the load and onGroupItemsLoaded closes it.
        switch (result) {
            case -9:
                DialogHelper.dismissDialog(1, this);
                DialogHelper.showDialog(321, this);
                break;
            case -2:
                DialogHelper.dismissDialog(1, this);
                DialogHelper.showDialog(304, this);
                break;
            case 0: // 成功
                // 選択グループの情報を取得
                loadGroup();
                break;
            case 16:
                DialogHelper.dismissDialog(1, this);
                DialogHelper.showDialog(323, this);
                break;
            default:
                DialogHelper.dismissDialog(1, this);
                DialogHelper.showDialog(308, this);
                break;
        }
    }

    @Override
    public void onThumbnailLoaded(final ImageLoader loader, final ItemGroup group, final boolean shouldRetry,
            final int result, final BitmapDrawable thumbnail) {
        // ロード数を減らす
        pendingLoads--;

        // pendingLoads is lowered for every result, which frees a slot for requestThumbnail. A -3
        // result also clears the repository cache.
        if (result == -3) {
            // キャッシュをクリア
            ItemRepository.clearCache();
        }

        // For result -2 no row is updated.
        if (result != -2) {
            final int first = getListView().getFirstVisiblePosition();
            final int last = getListView().getLastVisiblePosition();

            // Starting at max(first, header count) skips the header row, which has no
            // ThumbnailHolder tag. getChildAt counts from the first visible row. Example: 1
            // header, first=0, last=5 gives p=1..5, child index 1..5 and adapter position 0..4.
            for (int p = Math.max(first, getListView().getHeaderViewsCount()); p <= last; ++p) {
                final View view = getListView().getChildAt(p - first);
                // Stops at the first visible row whose holder shows the loaded group.
                if (group.equals(((ThumbnailHolder) view.getTag()).group)) {
                    // 画像をセット
                    adapter.bindView(p - getListView().getHeaderViewsCount(), view, thumbnail);
                    break;
                }
            }

            // 可視範囲を更新
            refreshVisibleItems();
        }
    }

    @Override
    public void onGroupItemsLoaded(final ImageLoader loader, final String groupId, final int result,
            final int[] indices, final String loadedGroupId) {
        DialogHelper.dismissDialog(1, this);
        // The list is rebuilt from the repository's groups before the loader's indices are applied
        // to it.
        photoList.reload(ItemRepository.getGroups());
        photoList.setIndices(indices);
        // The selection becomes the id the loader reports, which replaces the one that was
        // requested.
        this.selectedGroupId = loadedGroupId;
        // Dialog 320 appears only when both the custom list and the fixed groups are empty;
        // needsLoad then stays true.
        if (photoList.getCount() == 0 && adapter.getFixedGroupCount() == 0) {
            // 表示できるグループがない
            DialogHelper.showDialog(320, this);
        } else {
            needsLoad = false;
            setAdapterSelection(photoList.getCount());
        }
    }

    // AccountListener ***********************************************************************************************//

    @Override
    public void onDataChanged(boolean doSync) {
        // When doSync is false nothing is redrawn.
        if (doSync) {
            // データが変更されていた場合、写真リストを更新
            adapter.notifyDataSetChanged();
        }
    }

    // クリックイベントリスナー *************************************************************************************//

    /**
     * 完了をクリック
     *
     * @param view 完了Button
     */
    public void onCompleteButtonClick(final View view) {
        // グループIDを返して終了
        final Intent intent = new Intent().putExtra("EXTRA_ITEM_GROUP_ID", selectedGroupId);
        // If no load or click changed it, this is still the id that came in with the intent.
        setResult(RESULT_OK, intent);

        // 終了
        finish();
    }

    // ListActivityオーバーライド ************************************************************************************//

    @Override
    protected void onListItemClick(final ListView listEntity, final View view, final int position, final long id) {
        // グループを選択
        selectedGroupId = ((ItemGroup) adapter.getItem(position - listEntity.getHeaderViewsCount())).getId();
        // Converts the list position to an adapter index by subtracting the header: with 1 header,
        // a tap at position 3 reads adapter item 2. The rows are then redrawn.
        adapter.notifyDataSetChanged();
    }

    // ユーティリティメソッド ****************************************************************************************//

    /**
     * サムネイルをロード
     *
     * @param group グループ
     */
    void requestThumbnail(final ItemGroup group) {
        // 同時にロードする数を制限
        if (pendingLoads < 4) {
            // Requests beyond the limit are dropped, not queued: with four pending, a fifth call
            // does nothing until a callback lowers pendingLoads.
            final ImageLoader loader = ImageLoader.getInstance();
            loader.loadThumbnail(group, false, this);

            // Counted only when a request is actually sent, matching the single decrement in
            // onThumbnailLoaded.
            pendingLoads++;
        }
    }

    /**
     * サムネイルを取得
     *
     * @param group グループ
     * @return サムネイル
     */
    BitmapDrawable loadThumbnail(final ItemGroup group) {
        return ItemRepository.getThumbnail(group, false);
    }

    /**
     * リスト位置のグループを取得
     *
     * @param position リスト位置
     * @return グループ
     */
    ItemGroup getItemAt(final int position) {
        // Fixed groups come first in the adapter, so their count is subtracted: with 2 fixed
        // groups, position 5 maps to photoList index 3.
        return photoList.getItem(position - adapter.getFixedGroupCount());
    }

    /**
     * 可視範囲のアイテムの表示を更新
     */
    void refreshVisibleItems() {
        final int first = getListView().getFirstVisiblePosition();
        final int last = getListView().getLastVisiblePosition();

        for (int p = Math.max(first, getListView().getHeaderViewsCount()); p <= last; ++p) {
            // Uses the same header skip and child index arithmetic as onThumbnailLoaded.
            adapter.bindView(p - getListView().getHeaderViewsCount(), getListView().getChildAt(p - first), null);

        }
    }

    /**
     * 可視グループのサムネイルをクリア
     */
    void clearVisibleImages() {
        int first = getListView().getFirstVisiblePosition();
        int last = getListView().getLastVisiblePosition();

        for (int p = Math.max(first, getListView().getHeaderViewsCount()); p <= last; ++p) {
            final View view = getListView().getChildAt(p - first);
            // The cast needs every non-header visible row to carry a ThumbnailHolder tag.
            final ThumbnailHolder holder = (ThumbnailHolder) view.getTag();

            holder.thumbnailView.setImageDrawable(null);
        }
    }

    /**
     * スプラッシュ画面への遷移 (データ削除)
     */
    void goToSplash() {
        // スプラッシュへ遷移
        startActivity(new Intent(this, SplashActivity.class)
                // 最前面のアクティビティを利用
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // データ削除を指定
                .putExtra("EXTRA_DELETE_DATA", true));
        // 遷移アニメーションなし
        overridePendingTransition(0, 0);
    }

    /**
     * 写真リストを取得
     */
    void loadPhotoList() {
        // ロード中ダイアログを表示
        DialogHelper.showDialog(1, this);

        // グループ一覧の取得を開始
        ImageLoader loader = ImageLoader.getInstance();
        // The result arrives in onAlbumLoaded.
        loader.loadAlbums(ItemRepository.getGroups(), this);
    }

    /**
     * 選択しているアイテムをロード
     */
    void loadGroup() {
        // 非同期処理を実行
        final ImageLoader loader = ImageLoader.getInstance();
        // Called only from the success branch of onAlbumLoaded; the result arrives in
        // onGroupItemsLoaded.
        loader.loadGroupItems(selectedGroupId, this);
    }

    /**
     * 写真リストの初期化
     */
    void initList() {
        // ヘッダーの詳細txtを追加
        TextView descriptionHeader = (TextView) getLayoutInflater().inflate(R.layout.setting_header, null);
        descriptionHeader.setText(R.string.home_slide_show_setting_description);
        // Added before setListAdapter and marked not selectable. This is the header row that the
        // position arithmetic elsewhere subtracts.
        getListView().addHeaderView(descriptionHeader, null, false);

        // Fixed groups are added when private mode is off or the repository is not ready; they are
        // left out only when both private mode is on and the repository is ready.
        if (!ItemRepository.getAppSettings().isPrivateModeEnabled() || !ItemRepository.isReady()) {
            // 固定のグループを追加
            adapter.setFixedGroups(ItemRepository.getFixedGroups());
        }

        // アダプターを設定
        setListAdapter(adapter);
    }

    /**
     * 選択されているアルバムの位置を再設定
     */
    void setAdapterSelection(final int selectedPosition) {
        // アルバムの選択設定
        adapter.setSelectedPosition(selectedPosition);
    }

}
