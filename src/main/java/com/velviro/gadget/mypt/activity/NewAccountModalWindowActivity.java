/*
 * Hosts a modal sign-up screen that on tablets replaces the normal window with a boxed layout and
 * rebuilds the action bar and options menu from ordinary views. On phones the activity keeps the
 * platform content area and action bar. On tablets, setupTabletLayout inflates the layout and
 * builds a TabletActionBar over the title block and a FakeMenu over up to four slot views in the
 * bottom block. When the options menu is created, the fragment in the content container is asked,
 * one posted Runnable later, to fill the FakeMenu. Clicks on the slot buttons are routed back to
 * that same fragment's onOptionsItemSelected.
 */
package com.velviro.gadget.mypt.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;

import java.util.ArrayList;

/**
 * NEW ACCOUNT のモーダルウィンドウ画面
 */
public abstract class NewAccountModalWindowActivity extends AppCompatActivity {

    /** コンテナ */
    private View mTabletContainer;

    /** モーダルウィンドウ */
    private View mWindow;

    /** タブレット用メニュー */
    private TabletActionBar mActionBar;
    /**
     * Receives the items the content fragment adds on tablets; null on phones, so every use sits
     * behind an mIsTablet check.
     */
    private FakeMenu mMenu;
    /**
     * Created in setupTabletLayout, so like the fake menu it exists only on tablets; it defers
     * menu refreshes to a later message-queue turn.
     */
    private Handler mMenuHandler;
    /**
     * The fragment whose menu currently fills mMenu; the refresh task and click listener act only
     * while the container still holds this fragment.
     */
    private Fragment mMenuFragment;

    /** Orientation */
    private int mOrientation;

    /** タブレットかどうか */
    private boolean mIsTablet;

    /**
     * Runs only when the platform hands the configuration change to the activity instead of
     * recreating it; a change that keeps the orientation does nothing here.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Orientation が変わっていたら
        if (mOrientation != config.orientation) {
            mOrientation = config.orientation;

            if (mIsTablet) {
                // Re-inflating replaces the container, window, action bar, fake menu and handler,
                // so the padding is set again from the top and bottom dimen resources, which may
                // have per-orientation values.
                setupTabletLayout();
                mTabletContainer.setPadding(
                        mTabletContainer.getPaddingLeft(),
                        getResources().getDimensionPixelSize(R.dimen.modal_window_padding_top),
                        mTabletContainer.getPaddingRight(),
                        getResources().getDimensionPixelSize(R.dimen.modal_window_padding_bottom)
                );
                // -1 is MATCH_PARENT, which undoes any height a subclass set through
                // setWindowHeight before the rotation.
                mWindow.getLayoutParams().height = -1;
                mWindow.requestLayout();
            }
        }
    }

    /**
     * The overlay feature must be requested before super.onCreate and before any content view is
     * set, or the window rejects the request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ActionBar をオーバーレイ表示
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        // タブレットかどうかを取得
        mIsTablet = getResources().getBoolean(R.bool.is_tablet);

        // Orientation
        mOrientation = getResources().getConfiguration().orientation;

        // タブレットの場合
        if (mIsTablet) {
            // Tablets get their layout here, so subclasses calling getContentId or
            // getSupportActionBar after super.onCreate see the tablet views; phones leave
            // setContentView to the subclass.
            setupTabletLayout();
        }
    }

    /**
     * On tablets, tears down the previous fragment's menu, empties the slot views and, if the
     * current fragment declares a menu, schedules it to fill mMenu; the real menu is left to super
     * and later emptied by onCreatePanelMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // タブレットの場合
        if (mIsTablet) {

            // Fragmentが含まれているか
            if (mMenuFragment != null && mMenuFragment.hasOptionsMenu()) {
                // コンテンツの破棄
                mMenuFragment.onDestroyOptionsMenu();
            }

            // Menuの破棄
            mMenu.clear();

            // 新たにFragmentを取得
            Fragment fragment = getSupportFragmentManager().findFragmentById(getContentId());
            if (fragment != null && fragment.hasOptionsMenu()) {
                // Removing before posting keeps at most one refresh pending, so repeated menu
                // invalidations fill the slots once rather than adding items past the four slots.
                mMenuHandler.removeCallbacks(menuRefreshTask);
                mMenuHandler.post(menuRefreshTask);
            }

            // Stored even when null or menu-less, so a later call only destroys the menu of a
            // fragment that really has one.
            mMenuFragment = fragment;
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * On tablets the platform options panel is emptied after super fills it, so menu items appear
     * only in the fake slot buttons and never twice.
     */
    @Override
    public boolean onCreatePanelMenu(final int featureId, final Menu menu) {

        final boolean result = super.onCreatePanelMenu(featureId, menu);

        // タブレットで、OPTIONS_PANELの場合は、Menuが無いから常に空にさせる
        if (mIsTablet && featureId == Window.FEATURE_OPTIONS_PANEL && menu != null) {
            menu.clear();
        }

        return result;
    }

    @Override
    protected void onPause() {
        // A refresh still pending when the activity pauses is dropped; the next
        // onCreateOptionsMenu posts a fresh one.
        super.onPause();

        if (mIsTablet) {
            mMenuHandler.removeCallbacks(menuRefreshTask);
        }
    }

    /**
     * コンテンツ Id を返す
     * @return コンテンツ Id
     */
    protected final int getContentId() {
        // Subclasses should add their fragment to this id: the container inside the modal layout
        // on tablets, the platform content frame on phones.
        return mIsTablet ? R.id.content : android.R.id.content;
    }

    /**
     * Sets the height of the tablet's modal window (a LayoutParams height such as MATCH_PARENT or
     * WRAP_CONTENT). Phones have no such window, so nothing changes there.
     */
    protected final void setWindowHeight(int height) {
        // Skipping an unchanged height avoids a needless layout pass; e.g. asking for -1 right
        // after setupTabletLayout changes nothing.
        if (mIsTablet && mWindow.getLayoutParams().height != height) {
            mWindow.getLayoutParams().height = height;
            mWindow.requestLayout();
        }
    }

    @Override
    public ActionBar getSupportActionBar() {
        // Callers get the header-backed fake on tablets; it is null until setupTabletLayout has
        // run in onCreate.
        return mIsTablet ? mActionBar : super.getSupportActionBar();
    }

    /**
     * タブレットレイアウト
     */
    private void setupTabletLayout() {
        // コンテントビューをセット
        setContentView(R.layout.activity_new_account_modal_window);

        // コンテナ
        mTabletContainer = findViewById(R.id.root);

        // モーダルウィンドウ
        mWindow = findViewById(R.id.window);
        // Starts the window at MATCH_PARENT (-1); setupTabletLayout then reaches the real bar
        // through super, since this class's getSupportActionBar would return the not-yet-built
        // fake.
        mWindow.getLayoutParams().height = -1;

        // 標準のアクションバーを隠す
        super.getSupportActionBar().hide();

        // ダミーActionBarを生成
        mActionBar = new TabletActionBar(findViewById(R.id.title_block));

        // メニュー操作を再現
        final ArrayList<TextView> ui = new ArrayList();
        // List order fixes slot order: the first item added takes button1, the second button2, the
        // third button3 and the fourth text1.
        ui.add((TextView) findViewById(android.R.id.button1));
        ui.add((TextView) findViewById(android.R.id.button2));
        ui.add((TextView) findViewById(android.R.id.button3));
        ui.add((TextView) findViewById(android.R.id.text1));
        ui.trimToSize();
        // The bottom block is passed as the cover whose visibility tracks the slot views.
        mMenu = new FakeMenu(this, ui, mMenuClickListener, findViewById(R.id.bottom_block));
        // Bound to the thread that runs setupTabletLayout, which is the UI thread during onCreate
        // and configuration changes.
        mMenuHandler = new Handler();
    }

    /**
     * Menu を更新するタスク
     */
    private final Runnable menuRefreshTask = new Runnable() {
        // Runs one message later than onCreateOptionsMenu and rebuilds the fragment's items into
        // the fake menu, then lets it adjust them in onPrepareOptionsMenu.
        @Override
        public void run() {
            // コンテンツ取得
            Fragment fragment = getSupportFragmentManager().findFragmentById(getContentId());
            // If the container now holds a different fragment, the stale refresh is ignored.
            if (fragment != null && fragment.equals(mMenuFragment)) {
                fragment.onCreateOptionsMenu(mMenu, getMenuInflater());
                fragment.onPrepareOptionsMenu(mMenu);
            }
        }
    };

    /**
     * メニューボタン押下時のリスナ
     */
    private final View.OnClickListener mMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // コンテンツ取得
            Fragment fragment = getSupportFragmentManager().findFragmentById(getContentId());
            // Maps the clicked slot view back to its item and hands it to the fragment as if
            // chosen from the real menu.
            if (fragment != null && fragment.equals(mMenuFragment)) {
                fragment.onOptionsItemSelected(mMenu.getItemForView(v));
            }
        }
    };

    /**
     * Menuの操作を再現
     */
    private static class FakeMenu implements Menu {

        /**
         * Menu backed by a fixed list of slot views: each added item takes the next free view and
         * keeps its title, enabled and visible state in that view.
         */
        private final Context mContext;
        private final ArrayList<MenuItem> mMenuItems;
        private final ArrayList<TextView> mUI;
        private final View.OnClickListener mMenuListener;
        private final View mCover;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param ui UIコンポーネント
         * @param menuListener Menuのリスナ
         * @param cover 背景ビュー
         */
        public FakeMenu(final Context context, final ArrayList<TextView> ui, final View.OnClickListener menuListener, final View cover) {
            mMenuItems = new ArrayList();
            mContext = context;
            mUI = ui;
            mMenuListener = menuListener;
            mCover = cover;
        }

        /**
         * コンテキストを返す
         * @return コンテキスト
         */
        public Context getContext() {
            return mContext;
        }

        @Override
        public MenuItem add(int titleRes) {
            // Items added without ids get group 0 and item 0, so findItem(0) returns the first of
            // them.
            return add(0, 0, 0, titleRes);
        }

        @Override
        public MenuItem add(int groupId, int itemId, int order, int titleRes) {
            return add(groupId, itemId, order, mContext.getString(titleRes));
        }

        @Override
        public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
            // The slot is chosen by the current item count, so after three items the next add uses
            // index 3 (text1); a fifth add indexes past the four views and ArrayList.get throws
            // IndexOutOfBoundsException.
            TextView ui = mUI.get(mMenuItems.size());
            // Only Button slots forward clicks; a non-Button slot shows its title but gets a null
            // listener and never reaches the fragment.
            View.OnClickListener listener = (ui instanceof Button) ? mMenuListener : null;
            FakeMenuItem item = new FakeMenuItem(this, groupId, itemId, title, ui, listener);
            mMenuItems.add(item);
            return item;
        }

        @Override
        public MenuItem add(CharSequence title) {
            return add(0, 0, 0, title);
        }

        @Override
        public SubMenu addSubMenu(int titleRes) {
            // Submenus are not supported; all four overloads return null, so callers must handle a
            // missing SubMenu.
            return null;
        }

        @Override
        public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
            return null;
        }

        @Override
        public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
            return null;
        }

        @Override
        public SubMenu addSubMenu(CharSequence title) {
            return null;
        }

        @Override
        public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
            // No intent-based items are ever added; the return reports zero added.
            return 0;
        }

        /**
         * UIコンポーネントからMenuItemを返す
         * @param ui UIコンポーネント
         * @return MenuItem
         */
        public MenuItem getItemForView(final View ui) {
            // indexOf gives the slot position, which equals the item position because add fills
            // slots in order; a view not in the list gives -1 and get throws.
            return mMenuItems.get(mUI.indexOf(ui));
        }

        /**
         * メニューボタンの表示・非表示処理
         * @param ui ボタン
         * @param isVisible 表示状態
         */
        public void setButtonVisible(final TextView ui, final boolean isVisible) {
            // ボタン表示・非表示
            ui.setVisibility(isVisible ? View.VISIBLE : View.GONE);

            // 何れかのボタンが生きていれば表示
            boolean show = false;
            for (int i = 1; i < mUI.size(); ++i) {
                if (mUI.get(i).getVisibility() == View.VISIBLE) {
                    show = true;
                    break;
                }
            }
            // The cover follows the slot views, so clear and each item's setVisible keep the
            // bottom block in step without a separate call.
            mCover.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        /**
         * Resets every slot to empty, hidden and listener-free, then forgets the items so the next
         * add starts again at the first slot. Items added later stay hidden until the fragment
         * calls setVisible(true), because add does not touch visibility.
         */
        @Override
        public void clear() {
            // 背景は非表示に
            mCover.setVisibility(View.GONE);

            // ボタンを非表示・背景破棄に
            for (final TextView ui : mUI) {
                ui.setText(null);
                setButtonVisible(ui, false);
                if (ui instanceof Button) {
                    ui.setOnClickListener(null);
                }
            }
            // 参照を削除
            mMenuItems.clear();
        }

        @Override
        public void close() {
        }

        @Override
        public MenuItem findItem(int itemId) {
            // Linear scan; with duplicate ids the earliest added item wins, and an unknown id
            // gives null.
            for (final MenuItem item : mMenuItems) {
                if (itemId == item.getItemId()) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public MenuItem getItem(int index) {
            // Index follows add order; an index at or beyond size() throws.
            return mMenuItems.get(index);
        }

        @Override
        public boolean hasVisibleItems() {
            // Always false, even when slot views are showing.
            return false;
        }

        @Override
        public boolean isShortcutKey(int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public boolean performIdentifierAction(int id, int flags) {
            return false;
        }

        @Override
        public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
            return false;
        }

        @Override
        public void removeGroup(int groupId) {
        }

        @Override
        public void removeItem(int id) {
        }

        @Override
        public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        }

        @Override
        public void setGroupEnabled(int group, boolean enabled) {
            // Applies to every item in the group; group ids come from add, where the short
            // overloads use 0.
            for (final MenuItem item : mMenuItems) {
                if (group == item.getGroupId()) {
                    item.setEnabled(enabled);
                }
            }
        }

        @Override
        public void setGroupVisible(int group, boolean visible) {
            for (final MenuItem item : mMenuItems) {
                if (group == item.getGroupId()) {
                    item.setVisible(visible);
                }
            }
        }

        @Override
        public void setQwertyMode(boolean isQwerty) {
        }

        @Override
        public int size() {
            return mMenuItems.size();
        }
    }

    /**
     * Menuの操作を実行するためのクラス
     */
    private static class FakeMenuItem implements MenuItem {

        /**
         * Holds no title, enabled or visible state of its own; each getter reads the slot view, so
         * the view is the single source of truth.
         */
        private final FakeMenu mMenu;
        private final int mItemId;
        private final int mGroupId;
        private final TextView mUI;

        /**
         * コンストラクタ
         * @param menu 保管先メニュー
         * @param groupId グループId
         * @param itemId Id
         * @param title タイトル
         * @param ui UIコンポーネント
         * @param menuListener Menuリスナ
         */
        public FakeMenuItem(final FakeMenu menu, final int groupId, final int itemId, final CharSequence title, final TextView ui, final View.OnClickListener menuListener) {
            mMenu = menu;
            mGroupId = groupId;
            mItemId = itemId;
            mUI = ui;

            // Writes the title straight into the slot view; getTitle later reads it back from that
            // view.
            setTitle(title);

            // A null listener clears any click handler left on the view, which is how non-Button
            // slots stay inert.
            mUI.setOnClickListener(menuListener);
        }

        @Override
        public boolean collapseActionView() {
            return false;
        }

        @Override
        public boolean expandActionView() {
            return false;
        }

        @Override
        public ActionProvider getActionProvider() {
            return null;
        }

        @Override
        public View getActionView() {
            return null;
        }

        @Override
        public char getAlphabeticShortcut() {
            return 0;
        }

        @Override
        public int getGroupId() {
            return mGroupId;
        }

        @Override
        public Drawable getIcon() {
            return null;
        }

        @Override
        public Intent getIntent() {
            return null;
        }

        @Override
        public int getItemId() {
            return mItemId;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        @Override
        public char getNumericShortcut() {
            return 0;
        }

        @Override
        public int getOrder() {
            return 0;
        }

        @Override
        public SubMenu getSubMenu() {
            return null;
        }

        @Override
        public CharSequence getTitle() {
            // Returns the view's current text, so a title changed on the view directly is reported
            // here.
            return mUI.getText();
        }

        @Override
        public CharSequence getTitleCondensed() {
            return null;
        }

        @Override
        public boolean hasSubMenu() {
            return false;
        }

        @Override
        public boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public boolean isCheckable() {
            return false;
        }

        @Override
        public boolean isChecked() {
            return false;
        }

        @Override
        public boolean isEnabled() {
            // Enabled state is the view's; setEnabled below writes it there.
            return mUI.isEnabled();
        }

        @Override
        public boolean isVisible() {
            // INVISIBLE and GONE both count as not visible.
            return mUI.getVisibility() == View.VISIBLE;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider provider) {
            return this;
        }

        @Override
        public MenuItem setActionView(int resId) {
            return this;
        }

        @Override
        public MenuItem setActionView(View view) {
            return this;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar) {
            return this;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            return this;
        }

        @Override
        public MenuItem setChecked(boolean checked) {
            return this;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            // A disabled Button stops delivering clicks, so the fragment never sees a selection
            // for it.
            mUI.setEnabled(enabled);
            return this;
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            return this;
        }

        @Override
        public MenuItem setIcon(Drawable icon) {
            return this;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            return this;
        }

        @Override
        public MenuItem setNumericShortcut(char numericChar) {
            return this;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
            return this;
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
            return this;
        }

        @Override
        public MenuItem setShortcut(char numericChar, char alphaChar) {
            return this;
        }

        @Override
        public void setShowAsAction(int actionEnum) {
        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            return this;
        }

        @Override
        public MenuItem setTitle(int title) {
            // Resolves the string through the owning menu's context, then follows the CharSequence
            // path.
            return setTitle(mMenu.getContext().getString(title));
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            mUI.setText(title);
            return this;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            return this;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            // Routed through the menu so the bottom cover updates together with the slot.
            mMenu.setButtonVisible(mUI, visible);
            return this;
        }
    }


    /**
     * ActionBar のアクセス
     */
    private static class TabletActionBar extends ActionBar {

        /**
         * Action bar over the modal's title block: title, background, height and show/hide act on
         * the header and its title view; tabs, navigation, icons and custom views are ignored and
         * their getters return null or 0.
         */
        private final View mHeader;
        private final TextView mTitle;


        /**
         * コンストラクタ
         * @param header ヘッダー
         */
        public TabletActionBar(final View header) {
            mHeader = header;
            // The title view is looked up once, so the header passed in must contain R.id.title.
            mTitle = (TextView)mHeader.findViewById(R.id.title);
        }

        @Override
        public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
        }

        @Override
        public void addTab(Tab tab) {
        }

        @Override
        public void addTab(Tab tab, int position) {
        }

        @Override
        public void addTab(Tab tab, int position, boolean setSelected) {
        }

        @Override
        public void addTab(Tab tab, boolean setSelected) {
        }

        @Override
        public View getCustomView() {
            return null;
        }

        @Override
        public int getDisplayOptions() {
            return 0;
        }

        @Override
        public int getHeight() {
            // Reports the laid-out header height, which is 0 before the first layout pass.
            return mHeader.getHeight();
        }

        @Override
        public int getNavigationItemCount() {
            return 0;
        }

        @Override
        public int getNavigationMode() {
            return 0;
        }

        @Override
        public int getSelectedNavigationIndex() {
            return 0;
        }

        @Override
        public Tab getSelectedTab() {
            return null;
        }

        @Override
        public CharSequence getSubtitle() {
            return null;
        }

        @Override
        public Tab getTabAt(int index) {
            return null;
        }

        @Override
        public int getTabCount() {
            return 0;
        }

        @Override
        public CharSequence getTitle() {
            // Title calls read and write the header's text view, never the hidden platform bar.
            return mTitle.getText();
        }

        @Override
        public void hide() {
            // GONE frees the header's space, and isShowing then reports false.
            mHeader.setVisibility(View.GONE);
        }

        @Override
        public boolean isShowing() {
            return mHeader.getVisibility() == View.VISIBLE;
        }

        @Override
        public Tab newTab() {
            return null;
        }

        @Override
        public void removeAllTabs() {
        }

        @Override
        public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
        }

        @Override
        public void removeTab(Tab tab) {
        }

        @Override
        public void removeTabAt(int position) {
        }

        @Override
        public void selectTab(Tab tab) {
        }

        @Override
        public void setBackgroundDrawable(Drawable d) {
            // Applies the drawable to the header view itself.
            mHeader.setBackgroundDrawable(d);
        }

        @Override
        public void setCustomView(int resId) {
        }

        @Override
        public void setCustomView(View view) {
        }

        @Override
        public void setCustomView(View view, LayoutParams layoutParams) {
        }

        @Override
        public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        }

        @Override
        public void setDisplayOptions(int options) {
        }

        @Override
        public void setDisplayOptions(int options, int mask) {
        }

        @Override
        public void setDisplayShowCustomEnabled(boolean showCustom) {
        }

        @Override
        public void setDisplayShowHomeEnabled(boolean showHome) {
        }

        @Override
        public void setDisplayShowTitleEnabled(boolean showTitle) {
        }

        @Override
        public void setDisplayUseLogoEnabled(boolean useLogo) {
        }

        @Override
        public void setIcon(int resId) {
        }

        @Override
        public void setIcon(Drawable icon) {
        }

        @Override
        public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) {
        }

        @Override
        public void setLogo(int resId) {
        }

        @Override
        public void setLogo(Drawable logo) {
        }

        @Override
        public void setNavigationMode(int mode) {
        }

        @Override
        public void setSelectedNavigationItem(int position) {
        }

        @Override
        public void setSubtitle(int resId) {
        }

        @Override
        public void setSubtitle(CharSequence subtitle) {
        }

        @Override
        public void setTitle(int resId) {
            mTitle.setText(resId);
        }

        @Override
        public void setTitle(CharSequence title) {
            mTitle.setText(title);
        }

        @Override
        public void show() {
            mHeader.setVisibility(View.VISIBLE);
        }
    }
}
