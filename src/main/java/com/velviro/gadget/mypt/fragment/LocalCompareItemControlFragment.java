/*
 * Shows two pages of one cached group side by side and compares them: a source and a destination
 * LocalCompareItemFragment, each paired with a LocalCompareItemInfoFragment panel that starts
 * hidden. onCreate loads the group and restores the index and link flag, onCreateView adds or
 * reuses the children and wires a one-entry dropdown menu per side, and onResume pushes the link
 * flag into both children and starts the toolbar action mode. While linked zoom is on, touches,
 * double taps and matrix changes on one page are forwarded to the other page. Opening or closing a
 * panel resizes that page's container and refreshes the toolbar, and ending the action mode
 * returns the source page's current index as the activity result and finishes the activity.
 */
package com.velviro.gadget.mypt.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.view.DropDownListView;
import com.velviro.gadget.mypt.view.LocalItemPageView;

import app.util2.ScreenUtil;

import app.model2.MediaItem;
import app.model2.MediaObject;

/**
 * Registers itself as the panel, compare and matrix listener of every child it manages, so each
 * callback first works out which side the event came from.
 */
public class LocalCompareItemControlFragment extends Fragment
        implements LocalItemInfoFragment.OnItemInfoListener,
        LocalCompareItemFragment.OnItemCompareListener,
        LocalCompareItemFragment.OnMatrixChangeListener {

    /**
     * Fragment引数
     */
    public static final String ARGUMENT_ITEM_INDEX = "ARGUMENT_ITEM_INDEX";
    /**
     * The group type and id are read by DataCache.loadList in onCreate, while the parent pair is
     * only handed on to each newly created LocalCompareItemFragment in addChild.
     */
    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_PARENT_ITEM_GROUP_TYPE = "ARGUMENT_PARENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_PARENT_ITEM_GROUP_ID = "ARGUMENT_PARENT_ITEM_GROUP_ID";

    /**
     * Bundle引数
     */
    public static final String BUNDLE_ITEM_INDEX = "ItemIndex";

    /**
     * 状態保存用キー
     */
    private static final String STATE_KEY_ITEM_INDEX = "STATE_KEY_ITEM_INDEX";
    /**
     * Only the start index and the link flag survive recreation; the child fragments are found
     * again through the fragment manager by container id.
     */
    private static final String STATE_KEY_IS_DUAL_ZOOM_VISIBLE = "STATE_KEY_IS_DUAL_ZOOM_VISIBLE";

    /**
     * MENU-ID
     */
    public static final long MENU_ID_DETAIL_INFO = 1L;

    /**
     * 元画像、先画像の識別用ID
     */
    private static final int ITEM_ID_SRC = 1;
    /**
     * Passed to setItemInfoListener in addChild and received back in onItemInfoOpenEnd and
     * onItemInfoCloseEnd to tell which side's panel finished animating.
     */
    private static final int ITEM_ID_DST = 2;

    /**
     * Loaded once per onCreate; its flags and key are copied into every child, and its width value
     * bounds the destination index chosen in addChild.
     */
    private MediaObject mGroup;
    /**
     * Index the source page opens at; the destination page is derived from it as the next item, or
     * the previous one at the end.
     */
    private int mIndex;
    /**
     * Linked zoom flag; read by the touch forwarders, the toolbar menu and setMenuVisibility, and
     * written only through setDualZoomVisible.
     */
    private boolean mIsDualZoomVisible;

    /**
     * Set in addChild, either found in the parent fragment manager or newly created; the listener
     * callbacks compare incoming items against mSrcItem to pick a side.
     */
    private LocalCompareItemFragment mSrcItem;
    private LocalCompareItemFragment mDstItem;
    private LocalCompareItemInfoFragment mSrcItemInfo;
    private LocalCompareItemInfoFragment mDstItemInfo;

    // ツールバー
    private ActionMode mActionMode;
    /**
     * Page containers whose padding and width or height are changed when the matching panel opens
     * or closes.
     */
    private View mSrcItemView;
    private View mDstItemView;

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // 画面回転時に再構成
        getParentFragmentManager().beginTransaction()
                .detach(this)
                .attach(this)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // グループ情報を取得
        mGroup = DataCache.loadList(
                getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE),
                getArguments().getString(ARGUMENT_ITEM_GROUP_ID));

        // 状態の復元
        if (savedInstanceState != null) {
            // A missing key falls back to the current field value, which is still the Java default
            // (0 or false) at this point.
            mIndex = savedInstanceState.getInt(STATE_KEY_ITEM_INDEX, mIndex);
            mIsDualZoomVisible = savedInstanceState.getBoolean(STATE_KEY_IS_DUAL_ZOOM_VISIBLE, mIsDualZoomVisible);
        } else {
            // Without an index argument the source page starts at item 0, and linked zoom always
            // starts off on a fresh launch.
            mIndex = getArguments().getInt(ARGUMENT_ITEM_INDEX, 0);
            mIsDualZoomVisible = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_compare, container, false);

        // 画像(ズーム, パンニング用)
        mSrcItemView = v.findViewById(R.id.layout_src_item);
        mDstItemView = v.findViewById(R.id.layout_dst_item);

        // 子Fragment
        addChild();

        // オプションメニュー
        createOptionsMenu(v);

        return v;
    }

    @Override
    public void onDoubleTap(LocalCompareItemFragment item, MotionEvent e) {

        // Any item not equal to mSrcItem is treated as the destination side.
        boolean isSrc = mSrcItem.equals(item);

        // Outside linked mode the event stays with the page that received it; inside it, the other
        // page scales from the same event.
        if (mIsDualZoomVisible) {
            // ズームロック中
            (isSrc ? mDstItem : mSrcItem).onDualScale(e);
        }
    }

    @Override
    public void onItemInfoCloseEnd(int id) {

        // Undoes onItemInfoOpenEnd: the container goes back to MATCH_PARENT on the axis that was
        // shrunk, with the hide padding placed at the bottom in landscape and at left and right in
        // portrait.
        int sizeMenuHide = (int) getResources().getDimension(R.dimen.compare_options_menu_hide_size);

        if (id == ITEM_ID_SRC) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // QuickInfo非表示
                mSrcItemView.setPadding(0, 0, 0, sizeMenuHide);
                mSrcItemView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // QuickInfo非表示
                mSrcItemView.setPadding(sizeMenuHide, 0, sizeMenuHide, 0);
                mSrcItemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // メニューを表示
            ((DropDownListView) getView().findViewById(R.id.menu_src)).setVisibility(View.VISIBLE);

        } else if (id == ITEM_ID_DST) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // QuickInfo非表示
                mDstItemView.setPadding(0, 0, 0, sizeMenuHide);
                mDstItemView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // QuickInfo非表示
                mDstItemView.setPadding(sizeMenuHide, 0, sizeMenuHide, 0);
                mDstItemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // メニューを表示
            ((DropDownListView) getView().findViewById(R.id.menu_dst)).setVisibility(View.VISIBLE);
        }

        // Invalidating reruns onPrepareActionMode and so refreshLockItem, which brings the lock
        // items back once neither panel is shown.
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    @Override
    public void onItemInfoOpenEnd(int id) {

        int sizeMenuShow = (int) getResources().getDimension(R.dimen.compare_options_menu_show_size);

        if (id == ITEM_ID_SRC) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // QuickInfo表示
                mSrcItemView.setPadding(0, 0, 0, sizeMenuShow);
                // Example: with a screen height of 1080 the page container becomes 540 pixels high
                // while the panel is open.
                mSrcItemView.getLayoutParams().height = ScreenUtil.getScreenHeight() / 2;
            } else {
                // QuickInfo表示
                mSrcItemView.setPadding(sizeMenuShow, 0, sizeMenuShow, 0);
                // The division is done in integers before the float multiply, so a width of 1081
                // gives 1081 / 5 = 216, then 216 * 3.0 = 648.
                mSrcItemView.getLayoutParams().width = (int) (ScreenUtil.getScreenWidth() / 5 * 3.0F);
            }

            // メニュー非表示
            ((DropDownListView) getView().findViewById(R.id.menu_src)).setVisibility(View.GONE);

        } else if (id == ITEM_ID_DST) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // QuickInfo表示
                mDstItemView.setPadding(0, 0, 0, sizeMenuShow);
                mDstItemView.getLayoutParams().height = ScreenUtil.getScreenHeight() / 2;
            } else {
                // QuickInfo表示
                mDstItemView.setPadding(sizeMenuShow, 0, sizeMenuShow, 0);
                mDstItemView.getLayoutParams().width = (int) (ScreenUtil.getScreenWidth() / 5 * 3.0F);
            }

            // メニュー非表示
            ((DropDownListView) getView().findViewById(R.id.menu_dst)).setVisibility(View.GONE);
        }

        // Makes refreshLockItem hide both lock items now that a panel is open.
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    @Override
    public void onMatrixChange(LocalCompareItemFragment item, Matrix matrix, int type, int width, int height, int margin) {

        boolean isSrc = mSrcItem.equals(item);

        // もう一方の画像へマトリクスを反映
        (isSrc ? mDstItem : mSrcItem).setLimitMatrix(matrix, type, width, height, margin);
    }

    @Override
    public void onPageSelected(LocalCompareItemFragment item) {

        boolean isSrc = mSrcItem.equals(item);

        saveItemInfoIfNeeded(
                isSrc ? mSrcItem : mDstItem,
                isSrc ? mSrcItemInfo : mDstItemInfo
        );
    }

    @Override
    public void onPageUpdated(LocalCompareItemFragment item, boolean visible) {

        boolean isSrc = mSrcItem.equals(item);

        LocalCompareItemFragment localItem = isSrc ? mSrcItem : mDstItem;
        LocalCompareItemInfoFragment localItemInfo = isSrc ? mSrcItemInfo : mDstItemInfo;

        // QuickInfo表示中なら情報を更新
        if (visible && !localItemInfo.isHidden()) {
            updateItemInfo(localItem, localItemInfo);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 縮尺感リンクモードの設定
        setDualZoomVisible(mIsDualZoomVisible);
        setOnMatrixChangeListener(mIsDualZoomVisible ? this : null);
        // On later resumes the toolbar already exists and is only invalidated.
        startActionMode();

        // QuickInfoの再設定
        mSrcItemInfo.setDirection(getResources().getString(R.string.compare_item_info_direction));
        mDstItemInfo.setDirection(getResources().getString(R.string.compare_item_info_direction));

        // A panel still shown after recreation gets the open layout again and is redisplayed with
        // 0L, where the menu path passes 200L.
        if (mSrcItemInfo != null && !mSrcItemInfo.isHidden()) {
            onItemInfoOpenEnd(ITEM_ID_SRC);
            mSrcItemInfo.showItemInfo(0L);
        }

        if (mDstItemInfo != null && !mDstItemInfo.isHidden()) {
            onItemInfoOpenEnd(ITEM_ID_DST);
            mDstItemInfo.showItemInfo(0L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 状態の保存
        outState.putInt(STATE_KEY_ITEM_INDEX, mIndex);
        outState.putBoolean(STATE_KEY_IS_DUAL_ZOOM_VISIBLE, mIsDualZoomVisible);
    }

    @Override
    public void onTouchEvent(LocalCompareItemFragment item, MotionEvent e) {

        boolean isSrc = mSrcItem.equals(item);

        // In linked mode the other page moves along with the event via onDualMove.
        if (mIsDualZoomVisible) {
            // ズームロック中
            (isSrc ? mDstItem : mSrcItem).onDualMove(e);
        }
    }

    /**
     * 子Fragmentを追加する
     */
    private void addChild() {

        // 子Fragment(元)
        if ((mSrcItem = (LocalCompareItemFragment) getParentFragmentManager().findFragmentById(R.id.layout_src_item)) == null) {
            // A new source page opens at mIndex with the group's own flags and key; a fragment
            // found by container id is reused, and its target is reset to this instance in either
            // branch.
            mSrcItem = LocalCompareItemFragment.newInstance(
                    getArguments().getInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE),
                    getArguments().getString(ARGUMENT_PARENT_ITEM_GROUP_ID),
                    // マスターの内容をそのまま設定
                    mGroup.getFlags(), mGroup.getKey(), mIndex
            );
            mSrcItem.setTargetFragment(this, 0);
            getParentFragmentManager().beginTransaction()
                    .add(R.id.layout_src_item, mSrcItem)
                    .commit();
        } else {
            mSrcItem.setTargetFragment(this, 0);
        }
        // Re-registered on every call so a reused child reports to the current instance.
        mSrcItem.setOnItemCompareListener(this);
        // QuickInfo(元)
        if ((mSrcItemInfo = (LocalCompareItemInfoFragment) getParentFragmentManager().findFragmentById(R.id.item_info_src)) == null) {
            // マスターの内容をそのまま設定
            mSrcItemInfo = LocalCompareItemInfoFragment.newInstance(mGroup.getFlags(), mGroup.getKey());
            // New panels are added hidden in the same transaction; only the detail menu entry
            // shows them.
            getParentFragmentManager().beginTransaction()
                    .add(R.id.item_info_src, mSrcItemInfo)
                    .hide(mSrcItemInfo)
                    .commit();
        }
        // The side id is stored with the listener so the panel's open and close callbacks can
        // identify it.
        mSrcItemInfo.setItemInfoListener(this, ITEM_ID_SRC);
        mSrcItemInfo.setTargetFragment(this, 0);

        // 子Fragment(先)
        if ((mDstItem = (LocalCompareItemFragment) getParentFragmentManager().findFragmentById(R.id.layout_dst_item)) == null) {
            // 元が最後の項目だった場合は直前を選択
            int index = mIndex + 1 >= mGroup.getWidthValue() ? mIndex - 1 : mIndex + 1;
            mDstItem = LocalCompareItemFragment.newInstance(
                    getArguments().getInt(ARGUMENT_PARENT_ITEM_GROUP_TYPE),
                    getArguments().getString(ARGUMENT_PARENT_ITEM_GROUP_ID),
                    // マスターの内容をそのまま設定
                    mGroup.getFlags(), mGroup.getKey(), index
            );
            mDstItem.setTargetFragment(this, 0);
            getParentFragmentManager().beginTransaction()
                    .add(R.id.layout_dst_item, mDstItem)
                    .commit();
        } else {
            mDstItem.setTargetFragment(this, 0);
        }
        mDstItem.setOnItemCompareListener(this);
        // QuickInfo(先)
        if ((mDstItemInfo = (LocalCompareItemInfoFragment) getParentFragmentManager().findFragmentById(R.id.item_info_dst)) == null) {
            // マスターの内容をそのまま設定
            mDstItemInfo = LocalCompareItemInfoFragment.newInstance(mGroup.getFlags(), mGroup.getKey());
            getParentFragmentManager().beginTransaction()
                    .add(R.id.item_info_dst, mDstItemInfo)
                    .hide(mDstItemInfo)
                    .commit();
        }
        mDstItemInfo.setItemInfoListener(this, ITEM_ID_DST);
        mDstItemInfo.setTargetFragment(this, 0);
    }

    /**
     * オプションメニューを作成する
     */
    private void createOptionsMenu(View v) {

        // Each side's click hides that menu, then routes the row id together with that side's page
        // and panel to onOptionsItemSelected.
        DropDownListView srcMenu = (DropDownListView) v.findViewById(R.id.menu_src);
        createOptionsMenuAdapter(srcMenu);
        srcMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                srcMenu.setVisibility(View.INVISIBLE);
                onOptionsItemSelected(id, ITEM_ID_SRC, mSrcItem, mSrcItemInfo);
            }
        });

        DropDownListView dstMenu = (DropDownListView) v.findViewById(R.id.menu_dst);
        createOptionsMenuAdapter(dstMenu);
        dstMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dstMenu.setVisibility(View.INVISIBLE);
                onOptionsItemSelected(id, ITEM_ID_DST, mDstItem, mDstItemInfo);
            }
        });
    }

    /**
     * オプションメニューのアダプタを作成する
     */
    private void createOptionsMenuAdapter(DropDownListView menu) {

        if (menu != null) {
            // An adapter already set on the view is kept; otherwise the single-entry overflow
            // adapter is created.
            if ((OverFlowDropDownAdapter) menu.getAdapter() == null) {
                OverFlowDropDownAdapter adapter = new OverFlowDropDownAdapter(getActivity(), android.R.layout.simple_list_item_1);
                menu.setAdapter(adapter);
            }
        }
    }

    /**
     * オプションメニュー
     */
    private void onOptionsItemSelected(long itemId, int id, LocalCompareItemFragment item, LocalItemInfoFragment itemInfo) {

        // The adapter returns this id for every row, so any click on a dropdown opens the detail
        // panel.
        if (itemId == MENU_ID_DETAIL_INFO) {

            // QuickInfo表示
            getParentFragmentManager().beginTransaction()
                    .show(itemInfo)
                    .commit();

            // アニメーション表示
            itemInfo.showItemInfo(200L);

            // 情報を表示
            updateItemInfo(item, itemInfo);
        }
    }

    /**
     * ズーム状態をリセットする
     */
    private void resetScale() {

        // Called when linking turns on so both pages start the shared zoom from their reset state.
        mSrcItem.getView().resetZoom();
        mDstItem.getView().resetZoom();
    }

    private void saveItemInfoIfNeeded(LocalCompareItemFragment localItem, LocalItemInfoFragment localItemInfo) {

        LocalItemPageView localItemPageView = (LocalItemPageView) localItem.getView();

        if (localItemPageView != null) {
            localItemPageView.getItem();
        }
    }

    /**
     * 縮尺感リンクモードを設定する
     */
    private void setDualZoomVisible(boolean isVisible) {

        // Stored before the children are updated so the forwarders, toolbar and saved state all
        // read the new value.
        mIsDualZoomVisible = isVisible;

        mSrcItem.setDualZoomVisible(isVisible);
        mDstItem.setDualZoomVisible(isVisible);
    }

    /**
     * オーバーフローメニューの表示を設定する
     */
    private void setMenuVisibility() {

        // Called from refreshLockItem, so every toolbar refresh also syncs the dropdowns.
        View srcMenu = (DropDownListView) getView().findViewById(R.id.menu_src);
        View dstMenu = (DropDownListView) getView().findViewById(R.id.menu_dst);

        // Linked mode uses INVISIBLE, keeping the menus' space; otherwise a menu is VISIBLE when
        // its panel is hidden and GONE when the panel is shown.
        if (mIsDualZoomVisible) {
            // 縮尺感リンクモード中は一時表示を切る
            srcMenu.setVisibility(View.INVISIBLE);
            dstMenu.setVisibility(View.INVISIBLE);
        } else {
            // QuickInfo表示・非表示で切り替え
            srcMenu.setVisibility(mSrcItemInfo.isHidden() ? View.VISIBLE : View.GONE);
            dstMenu.setVisibility(mDstItemInfo.isHidden() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * マトリクス変更リスナーを設定する (リンク有無で切替)
     */
    private void setOnMatrixChangeListener(LocalCompareItemFragment.OnMatrixChangeListener l) {

        mSrcItem.setOnMatrixChangeListener(l);
        mDstItem.setOnMatrixChangeListener(l);

        // Unlinking also drops any limit matrix that one page had pushed onto the other.
        if (l == null) {
            mSrcItem.clearLimitMatrix();
            mDstItem.clearLimitMatrix();
        }
    }

    /**
     * ツールバーを表示する
     */
    private void startActionMode() {

        // Keeps repeated onResume calls from starting a second action mode.
        if (mActionMode != null) {
            mActionMode.invalidate();
            return;
        }

        // ツールバースタート処理
        mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
                mode.setTitle(getString(R.string.compare));
                mode.getMenuInflater().inflate(R.menu.compare_cab, menu);
                // Sets the lock items as soon as the menu is inflated, before any prepare pass.
                refreshLockItem(menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                refreshLockItem(menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    // Turning linking on stores the flag, registers the matrix listener, resets
                    // both zooms and invalidates to swap the lock items; a repeated tap while
                    // already linked does nothing.
                    case R.id.action_dual_lock_on: // 有効
                        if (!mIsDualZoomVisible) {
                            // 縮尺感リンクモード ON
                            setDualZoomVisible(true);
                            setOnMatrixChangeListener(LocalCompareItemControlFragment.this);
                            resetScale();
                            mActionMode.invalidate();
                        }
                        return true;
                    // Turning linking off clears the listener and with it both limit matrices; the
                    // current zoom of each page is left as is.
                    case R.id.action_dual_lock_off: // 無効
                        if (mIsDualZoomVisible) {
                            // 縮尺感リンクモード OFF
                            setDualZoomVisible(false);
                            setOnMatrixChangeListener(null);
                            mActionMode.invalidate();
                        }
                        return true;
                    default:
                        break;
                }
                // Unhandled items return false so other handlers can process them.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Ending the toolbar ends the whole screen: the source page's current index is
                // returned under BUNDLE_ITEM_INDEX with RESULT_OK before the activity finishes.
                mActionMode = null;
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt(BUNDLE_ITEM_INDEX, mSrcItem.getCurrentIndex());
                data.putExtras(bundle);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }

            /**
             * ロックメニューを設定する
             */
            private void refreshLockItem(Menu menu) {

                // Linked mode shows only the off item; unlinked mode shows only the on item,
                // unless either panel is open, in which case both items are hidden.
                MenuItem onMenu = menu.findItem(R.id.action_dual_lock_on);
                MenuItem offMenu = menu.findItem(R.id.action_dual_lock_off);

                if (mIsDualZoomVisible) {
                    // リンクON
                    onMenu.setVisible(false);
                    offMenu.setVisible(true);
                } else {
                    // リンクOFF
                    // デフォルトアイコンを表示
                    onMenu.setVisible(true);
                    offMenu.setVisible(false);
                    if (!mSrcItemInfo.isHidden()) {
                        // 元 * QuickInfo表示中は非表示
                        onMenu.setVisible(false);
                        offMenu.setVisible(false);
                    }
                    if (!mDstItemInfo.isHidden()) {
                        // 先 * QuickInfo表示中は非表示
                        onMenu.setVisible(false);
                        offMenu.setVisible(false);
                    }
                }

                // Keeps the dropdown menus in step with the lock state and the panels on every
                // prepare.
                setMenuVisibility();
            }
        });
    }

    /**
     * QuickInfoを更新する
     */
    private void updateItemInfo(LocalCompareItemFragment item, LocalItemInfoFragment itemInfo) {

        // A page without a view yet counts as having no item, and the panel is cleared.
        LocalItemPageView itemPageView = (LocalItemPageView) item.getView();
        MediaItem mediaItem = itemPageView != null ? itemPageView.getItem() : null;

        if (mediaItem == null) {
            itemInfo.clearItemInfo();
        } else {
            // The panel is refilled from the item's own flags and key, not the group's.
            itemInfo.setItemInfo(mediaItem.getFlags(), mediaItem.getKey());
        }
    }

    /**
     * Overflow menu with a single entry whose text is the detail_info string.
     */
    private static class OverFlowDropDownAdapter extends ArrayAdapter<String> {

        public OverFlowDropDownAdapter(Context context, int layout) {
            super(context, layout, new String[] { context.getString(R.string.detail_info) });
        }

        /**
         * Returns the same id for every position, so rows are told apart only by the menu they
         * belong to.
         */
        @Override
        public long getItemId(int position) {
            // 詳細情報を表示する
            return MENU_ID_DETAIL_INFO;
        }
    }
}
