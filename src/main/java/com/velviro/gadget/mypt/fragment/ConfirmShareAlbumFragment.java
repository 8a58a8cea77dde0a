/*
 * Collects sharing options for either an existing album or a set of selected items, then publishes
 * them through a chain of asynchronous RequestDispatcher calls and hands the resulting URLs to
 * CompleteShareUrlFragment. onCreate reads the arguments and existing ShareSettings into small
 * index holders and matching mode fields, and onCreateView builds one row per option from them.
 * Dialog callbacks keep each row's text, index and mode in step. Tapping share may first rename
 * the album; share() then takes one of three paths, each ending in a short-URL request. While a
 * request runs, canClickAllView and a full-height guard view block touches.
 */
package com.velviro.gadget.mypt.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.Album;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ThumbUrl;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.InputShareCreditNameDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.InputSharePasswordDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectShareDesignDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectShareInitDispDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectShareLayoutDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectSharePeriodDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.SelectShareSizeDialogFragment;
import com.velviro.gadget.mypt.view.ShareSwitch;

import api.nis.RequestDispatcher;
import api.request.BaseListItem;

import album.model.AlbumList;
import album.model.PhotoItem;

import app.model.ApiResult;
import app.model.ShareSettings;
import app.model2.MediaObject;
import app.nis.request.ApiTask;
import app.nis.request.ImageLoadTask;
import app.util2.ActionModeStyler;
import app.util2.ErrorDialogs;
import app.util2.InputMethodUtil;
import app.util2.ScreenUtil;
import app.util2.TextTrimmer;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers as the listener for every option dialog and for each RequestDispatcher callback, so
 * all results arrive here on the fragment and update its fields directly.
 */
public class ConfirmShareAlbumFragment extends Fragment implements
        SelectShareSizeDialogFragment.OnSelectShareSizeDialogListener,
        SelectShareLayoutDialogFragment.OnSelectShareLayoutDialogListener,
        SelectShareDesignDialogFragment.OnSelectShareDesignDialogListener,
        SelectShareInitDispDialogFragment.OnShareInitDispDialogListener,
        SelectSharePeriodDialogFragment.OnSelectSharePeriodDialogListener,
        InputSharePasswordDialogFragment.OnInputSharePasswordListener,
        InputShareCreditNameDialogFragment.OnInputShareCreditNameListener,
        RequestDispatcher.ShareAlbumListener,
        RequestDispatcher.ShareItemListener,
        RequestDispatcher.AddItemGroupListener,
        RequestDispatcher.AlbumAddListener,
        RequestDispatcher.ShortUrlListener,
        RequestDispatcher.RenameItemGroupListener {

    /**
     * Host of the whole form; its measured height is copied onto viewGuard once the layout
     * settles.
     */
    private ScrollView scrollView;
    /**
     * One-shot listener created in onResume and removed in onPause in case it never fired.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    /**
     * Overlay that swallows touches whenever canClickAllView is false; see setViewGuardLayout.
     */
    private View viewGuard;
    /**
     * The posted-photos flags select the path where the form is never shown and sharing starts as
     * soon as the fragment resumes.
     */
    private static final String ARGUMENT_POSTED_PHOTOS_ALBUM = "ARGUMENT_POSTED_PHOTOS_ALBUM";
    private static final String ARGUMENT_POSTED_PHOTOS = "ARGUMENT_POSTED_PHOTOS";
    /**
     * Saved-state keys hold list indices rather than mode values; onCreate converts the indices
     * back into modes.
     */
    private static final String STATE_KEY_CURRENT_INDEX = "STATE_KEY_CURRENT_INDEX";
    private static final String STATE_KEY_PASSWORD = "STATE_KEY_PASSWORD";
    private static final String STATE_KEY_CREDIT_NAME = "STATE_KEY_CREDIT_NAME";
    private static final String STATE_KEY_INIT_DISP = "STATE_KEY_INIT_DISP";
    private static final String STATE_KEY_PERIOD_INDEX = "STATE_KEY_PERIOD_INDEX";
    private static final String STATE_KEY_LAYOUT_INDEX = "STATE_KEY_LAYOUT_INDEX";
    private static final String STATE_KEY_DESIGN_INDEX = "STATE_KEY_DESIGN_INDEX";
    /**
     * Dialog request codes and REQUEST_CODE_START_SHARE_APP are matched on separate channels, so
     * both being 1 does not clash.
     */
    private static final int REQUEST_CODE_DIALOG_PROGRESS = 1;
    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 2;
    private static final int REQUEST_CODE_DIALOG_IMAGE_SIZE = 4;
    private static final int REQUEST_CODE_DIALOG_PASSWORD = 5;
    private static final int REQUEST_CODE_DIALOG_LAYOUT = 7;
    private static final int REQUEST_CODE_DIALOG_DESIGN = 8;
    private static final int REQUEST_CODE_DIALOG_INIT_DISP = 9;
    private static final int REQUEST_CODE_DIALOG_SHARE_PERIOD= 10;
    private static final int REQUEST_CODE_DIALOG_CREDIT_NAME= 11;
    private static final int REQUEST_CODE_START_SHARE_APP = 1;
    /**
     * The progress dialog is shown and dismissed by this tag, so each dismissal finds it without
     * holding a reference.
     */
    private static final String TAG_PROGRESS = "TAG_PROGRESS";
    private EditText mAlbumName;
    private ImageView mImage;
    private AlbumList album;
    private TextView mLayoutText;
    private ImageView mDesignView;
    private TextView mDesignText;
    private TextView mInitDispTitle;
    private TextView mGpsLogInfoTitle;
    private ShareSwitch mCameraSettingSwitch;
    private Switch mGpsLogInfoSwitch;
    private TextView mInitDispText;
    private View mInitDispBlock;
    private TextView mImageSize;
    private TextView mExistsPassword;
    private TextView mExistsCreditName;
    private TextView mExpireSettingText;
    private Switch mMapInfoSwitch;
    /**
     * Set once the selected items have been placed in a newly created album, so later share and
     * error calls use addedAlbumId instead of the original album key.
     */
    private boolean addedAlbumFlg = false;
    private String addedAlbumId;
    /**
     * Mirrors the camera-setting switch and is passed to the size dialog when it opens.
     */
    private boolean photoInfoFlg;
    private boolean mInitDispFlg;
    /**
     * Prevents a second thumbnail request while one is pending; the image callbacks clear it.
     */
    private boolean mRequestingGetItemGroup;
    /**
     * True only after onCreate restored saved indices, which stops the set*Layout methods from
     * overwriting them with defaults for unshared albums.
     */
    private boolean mStateRestored;
    /**
     * Carries the 50 ms share-button retries; onPause clears every pending message on it.
     */
    private Handler handler = new Handler();
    /**
     * Null means an existing album is shared; otherwise these items are first collected into a new
     * album, after which the field is set to null.
     */
    private String[] mItemIds;
    /**
     * Resolution code sent as the share source, such as "1024_768"; it is derived from the
     * selected size label.
     */
    private String mResolutionType = null;
    /**
     * False only while the selected size label is the no-download entry.
     */
    private boolean mDownloadable = true;
    private String mPassword;
    private String mCreditName;
    /**
     * Shared touch gate: false blocks the guard overlay while a share request or a share-button
     * press is in progress.
     */
    private boolean canClickAllView;
    /**
     * The three mode fields hold the ShareSettings values matching the current layout, design and
     * period indices and are copied into mShareInfo by getShareInfo.
     */
    private Integer mLayout;
    private Integer mDesign;
    private Integer mExpireSetting;
    /**
     * Settings object read at start, filled by getShareInfo before each request and passed on to
     * the completion fragment.
     */
    private ShareSettings mShareInfo;
    private ShareLayoutInfo mShareLayoutInfo;
    private ShareDesignInfo mShareDesignInfo;
    private ShareInitDispInfo mShareInitDispInfo;
    private ShareImageSizeInfo mShareImageSizeInfo;
    private SharePeriodInfo mSharePeriodInfo;
    /**
     * Long URL from the share call; kept until the short-URL request returns so both can be handed
     * on together.
     */
    private String mShareUrl;
    private String shareShortUrl;
    private View shareButton;
    /**
     * Held between onCreateOptionsMenu and onDestroyOptionsMenu so the share item can be enabled
     * as the album name changes.
     */
    private Menu mMenu;

    private static final String ARGUMENT_SHARE_INFO = "ARGUMENT_SHARE_INFO";
    private static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    private static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    private static final String ARGUMENT_ITEM_IDS = "ARGUMENT_ITEM_ID_LIST";

    /**
     * Bundle(3) only sets the initial capacity; the six entries stored here still fit because the
     * bundle grows.
     */
    public static ConfirmShareAlbumFragment newInstance(int itemGroupType, String itemGroupId, String[] itemIds,
                                                        boolean postPhotos, boolean postPhotosAlbum, ShareSettings shareInfo) {
        Bundle args = new Bundle(3);
        args.putInt(ARGUMENT_ITEM_GROUP_TYPE, itemGroupType);
        args.putString(ARGUMENT_ITEM_GROUP_ID, itemGroupId);
        args.putStringArray(ARGUMENT_ITEM_IDS, itemIds);
        args.putBoolean(ARGUMENT_POSTED_PHOTOS, postPhotos);
        args.putBoolean(ARGUMENT_POSTED_PHOTOS_ALBUM, postPhotosAlbum);
        args.putSerializable(ARGUMENT_SHARE_INFO, shareInfo);
        ConfirmShareAlbumFragment f = new ConfirmShareAlbumFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Builds state in a fixed order: mShareInfo must exist before the get*Info helpers run,
     * because they read it and, as a side effect, set mLayout, mDesign, mExpireSetting and
     * mResolutionType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);

        album = new AlbumList(AlbumList.ViewType.Album,
                DataCache.getCacheStore().getAlbum(getArguments().getString(ARGUMENT_ITEM_GROUP_ID)));
        mItemIds = getArguments().getStringArray(ARGUMENT_ITEM_IDS);
        // 共有設定情報を取得
        mShareInfo = (ShareSettings) getArguments().getSerializable(ARGUMENT_SHARE_INFO);
        // A missing argument becomes default settings, so later code can read mShareInfo without
        // null checks.
        if (mShareInfo == null) mShareInfo = new ShareSettings();
        // 初期化
        mShareLayoutInfo = getShareLayoutInfo(mItemIds, getResources().getStringArray(R.array.share_layout));
        // The typed array of colours is kept in ShareDesignInfo and read by forShareDesign each
        // time the design changes.
        mShareDesignInfo = getShareDesignInfo(mItemIds, getResources().getStringArray(R.array.share_design), getResources().obtainTypedArray(R.array.share_design_list));
        mShareImageSizeInfo = getShareImageSizeInfo(mItemIds);
        mSharePeriodInfo = getSharePeriodInfo(mItemIds, getResources().getStringArray(R.array.share_period));

        // Only an existing album starts with its stored password and credit name; selected items
        // always start with empty ones.
        mPassword = mItemIds == null ? mShareInfo.getNote() : "";
        mCreditName = mItemIds == null ? mShareInfo.getExtraText() : "";

        // Restored indices are turned back into modes with the same mappings the dialog callbacks
        // use; for example, design index 2 gives MODE_302, and period index 2 gives
        // DEFAULT_ALT_MODE.
        if (savedInstanceState != null) {
            mShareImageSizeInfo.mCurrentIndex = savedInstanceState.getInt(STATE_KEY_CURRENT_INDEX);
            mPassword = savedInstanceState.getString(STATE_KEY_PASSWORD);
            mCreditName = savedInstanceState.getString(STATE_KEY_CREDIT_NAME);
            mShareLayoutInfo.mCurrentIndex = savedInstanceState.getInt(STATE_KEY_LAYOUT_INDEX);
            mLayout = (mShareLayoutInfo.mCurrentIndex == 0) ? ShareSettings.ZERO_MODE : ShareSettings.ONE_MODE;
            int designIndex = savedInstanceState.getInt(STATE_KEY_DESIGN_INDEX);
            mShareDesignInfo.mCurrentIndex = designIndex;
            mDesign = designIndex == 0 ? ShareSettings.MODE_300 : (designIndex == 2 ? ShareSettings.MODE_302 : (designIndex == 3 ? ShareSettings.MODE_303 : ShareSettings.MODE_301));
            int periodIndex = savedInstanceState.getInt(STATE_KEY_PERIOD_INDEX);
            mSharePeriodInfo.mCurrentIndex = periodIndex;
            mExpireSetting = periodIndex == 1 ? ShareSettings.DEFAULT_MODE : (periodIndex == 2 ? ShareSettings.DEFAULT_ALT_MODE : ShareSettings.MODE_TWO);
            // Marks the indices as user state so the layout setters keep them.
            mStateRestored = true;
        }

        // When the album is not download-shared, getShareImageSizeInfo leaves the index at 6, so
        // the size labels must hold at least seven entries for this lookup.
        mResolutionType = getShareResolution(mShareImageSizeInfo.mStringArray[mShareImageSizeInfo.mCurrentIndex]);
    }

    /**
     * Rows are wired in this order because the camera-setting listener and the check below both
     * read mImageSize, which setImageSizeLayout assigns first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_confirm_share_album, container, false);

        AlbumList.ShareState shareState;
        // Selected items always go into a fresh album, so they are treated as not yet shared.
        if (mItemIds == null) {
            shareState = album.getShareState();
        } else {
            shareState = AlbumList.ShareState.NonShared;
        }
        scrollView = root.findViewById(R.id.confirm_share_album);
        // In posted-photos mode the scroll view keeps the visibility set in the layout, because
        // the form is skipped.
        if (!getArguments().getBoolean(ARGUMENT_POSTED_PHOTOS)) scrollView.setVisibility(View.VISIBLE);
        setAlbumNameLayout(root);
        setLayoutLayout(root, shareState);
        setDesignLayout(root, shareState);
        setExistsPasswordLayout(root, shareState);
        setImageSizeLayout(root, shareState);
        setLocationInfoLayout(root, shareState);
        setCameraSettingLayout(root, shareState);
        setSharePeriodLayout(root, shareState);
        setCreditNameLayout(root, shareState);
        setViewGuardLayout(root);
        // With camera info off, "original data" is not kept as the size: the selection moves to
        // index 1, with its label and resolution code updated to match, which is the same rule the
        // camera switch listener applies.
        if (mShareInfo != null && !mShareInfo.isAutoFlag() && mImageSize.getText().equals(getString(R.string.share_setting_image_size_original_data))) {
            mImageSize.setText(mShareImageSizeInfo.mStringArray[1]);
            mShareImageSizeInfo = new ShareImageSizeInfo(false, false, mShareImageSizeInfo.mStringArray, 1);
            mResolutionType = getShareResolution(mShareImageSizeInfo.mStringArray[1]);
        }

        return root;
    }

    /**
     * Runs each time the menu is prepared, so the share button's touch handling is attached again
     * after the menu is rebuilt.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        initializeShareButton();
    }

    /**
     * Detaches from the dispatcher so no request callback reaches a paused fragment, drops pending
     * share-button retries and closes the progress dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        RequestDispatcher.getInstance().removeListener(this);
        handler.removeCallbacksAndMessages(null);
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
        if (scrollView != null) {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }

    /**
     * In posted-photos mode, unless a "PostedPhotos" fragment is present, the action bar is hidden
     * and sharing starts with no form; otherwise the bar is set up and the thumbnail is fetched if
     * the cache had none.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getArguments().getBoolean(ARGUMENT_POSTED_PHOTOS) && getParentFragmentManager().findFragmentByTag("PostedPhotos") == null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            share();
        } else {
            if (!getArguments().getBoolean(ARGUMENT_POSTED_PHOTOS)) {
                setupActionBar(((AppCompatActivity) getActivity()).getSupportActionBar());
            }
            if (mImage.getDrawable() == null) {
                getImageAsync();
            }
        }
        // Runs once after layout: giving the guard the scroll view's height lets it cover the
        // whole form, then the listener removes itself.
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                viewGuard.getLayoutParams().height = scrollView.getHeight();
                viewGuard.requestLayout();
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        // Resuming always reopens the form to touches.
        canClickAllView = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.confirm_share_album, menu);
        mMenu = menu;
        // Applies the current name rule as soon as the menu exists.
        updateShareButtonEnabled();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        mMenu = null;
    }

    /**
     * Returning from the external share app ends the whole activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_START_SHARE_APP) {
            getActivity().finish();
        }
    }

    /**
     * Home finishes the activity; share first renames the album when the name was edited, and the
     * rename callback then calls share().
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;
            case R.id.action_share:
            {
                // Blocks the form until a callback reopens it.
                canClickAllView = false;
                hideSoftInput(mAlbumName);
                String last = null;
                if (album != null) last = album.getName();
                // The trimmed text is written back so the field, the rename request and
                // getShareInfo's message all see the same name.
                String input = TextTrimmer.trimSpaces(mAlbumName.getText().toString());
                mAlbumName.setText(input);
                // A null album name, or one equal to the trimmed input, needs no rename.
                if (last == null || last.equals(input)) {
                    share();
                } else {
                    BaseListItem albumGroup = BaseListItem.createForType(65548, album.getKey());
                    RequestDispatcher.getInstance().renameItemGroup(albumGroup, mAlbumName.getText().toString(), this);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSelectShareSize(SelectShareSizeDialogFragment dialog, int requestCode, String size, int index) {
        mImageSize.setText(size);
        mResolutionType = getShareResolution(size);
        mShareImageSizeInfo.mCurrentIndex = index;
    }

    @Override
    public void onInputSharePassword(InputSharePasswordDialogFragment dialog, int requestCode, String password) {
        // An empty or null password shows the switch as off.
        mExistsPassword.setText(!TextUtils.isEmpty(password) ? R.string.switch_on : R.string.switch_off);
        mPassword = password;
    }

    @Override
    public void onInputShareCreditName(InputShareCreditNameDialogFragment dialog, int requestCode, String creditName) {
        mExistsCreditName.setText(TextUtils.isEmpty(creditName) ? R.string.switch_off : R.string.switch_on);
        mCreditName = creditName;
    }

    @Override
    public void onSelectShareLayout(SelectShareLayoutDialogFragment dialog, int requestCode, String layout, int index) {
        mLayoutText.setText(layout);
        // Index 0 maps to ZERO_MODE and any other index to ONE_MODE, the same as
        // getShareLayoutInfo and the restore path.
        mLayout = (index == 0) ? ShareSettings.ZERO_MODE : ShareSettings.ONE_MODE;
        mShareLayoutInfo.mCurrentIndex = index;
    }

    @Override
    public void onSelectShareDesign(SelectShareDesignDialogFragment dialog, int requestCode, String design, int index) {
        Integer i;
        switch (index) {
            case 0:
                i = ShareSettings.MODE_300;
                break;
            case 2:
                i = ShareSettings.MODE_302;
                break;
            case 3:
                i = ShareSettings.MODE_303;
                break;
            default:
                i = ShareSettings.MODE_301;
                break;
        }
        mDesign = i;
        mShareDesignInfo.mCurrentIndex = index;
        mDesignText.setText(design);
        // Recolours the design sample to the colour at the new index.
        forShareDesign(mDesignView, mShareDesignInfo);
    }

    @Override
    public void onShareInitDisp(SelectShareInitDispDialogFragment dialog, int requestCode, String initDisp, int index) {
        mInitDispText.setText(initDisp);
        // Only index 1 turns the flag on.
        mInitDispFlg = index == 1;
        mShareInitDispInfo.mCurrentIndex = index;
    }

    @Override
    public void onSelectSharePeriod(SelectSharePeriodDialogFragment dialog, int requestCode, String period, int index) {
        mExpireSettingText.setText(period);
        // Index 1 gives DEFAULT_MODE, 2 gives DEFAULT_ALT_MODE and every other index gives
        // MODE_TWO; getSharePeriodInfo uses the inverse mapping.
        mExpireSetting = index == 1 ? ShareSettings.DEFAULT_MODE : (index == 2 ? ShareSettings.DEFAULT_ALT_MODE : ShareSettings.MODE_TWO);
        mSharePeriodInfo.mCurrentIndex = index;
    }

    private void updateShareButtonEnabled() {
        if (mMenu != null) {
            MenuItem menuItem = mMenu.findItem(R.id.action_share);
            menuItem.setEnabled(mAlbumName != null && !TextUtils.isEmpty(mAlbumName.getText()) && !mAlbumName.getText().toString().matches("[\\s\u3000]+"));
        }
    }

    /**
     * Shows progress, fills mShareInfo from the form, then posted photos go to shareItem, an album
     * goes to shareAlbum, and selected items first get a new album through addItemGroup.
     */
    private void share() {
        ProgressDialogFragment.newInstance(this, REQUEST_CODE_DIALOG_PROGRESS).show(getParentFragmentManager(), TAG_PROGRESS);
        mShareInfo = getShareInfo(mItemIds);
        if (getArguments().getBoolean(ARGUMENT_POSTED_PHOTOS)) {
            RequestDispatcher.getInstance().shareItem(mShareInfo, this);
        } else if (mItemIds == null) {
            mShareInfo.resetFormat();
            RequestDispatcher.getInstance().shareAlbum(mShareInfo, this);
        } else if (!addedAlbumFlg) {
            // The message, which getShareInfo just set to the album name field, names the new
            // album.
            RequestDispatcher.getInstance().addItemGroup(DataCache.getAddAlbumList(), mShareInfo.getMessage(), false, this);
        }
    }

    /**
     * Returns how long the matching auto-dismiss dialog stays up, so the activity can finish just
     * after it; -2 and 314 pick the same dialog kinds as showErrorDialog, and every other code
     * uses the network error.
     */
    private long getDelayMillis(int errorCode) {
        AutoDismissMessageDialogFragmentInfo fragmentInfo;
        switch (errorCode) {
            case -2:
                fragmentInfo = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE);
                break;
            case 314:
                fragmentInfo = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_CONTAINS_UNSHARABLE_ITEM);
                break;
            default:
                fragmentInfo = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK);
        }
        return fragmentInfo.getDelayMillis();
    }

    /**
     * String-code version of the same lookup; two different codes share the unsharable-item delay,
     * and unmatched codes fall back to the network error.
     */
    private long getDelayMillis(String errorCode) {
        AutoDismissMessageDialogFragmentInfo fragmentInfo;
        if (errorCode.equals("OFFLINE_ERROR")) {
            fragmentInfo = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE);
        } else if (errorCode.equals("NSERO01202")) {
            fragmentInfo = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_CONTAINS_UNSHARABLE_ITEM);
        } else if (errorCode.equals("NSERO01203")) {
            fragmentInfo = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_CONTAINS_UNSHARABLE_ITEM);
        } else if (errorCode.equals("NSERO01307")) {
            fragmentInfo = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_ALBUM_NOT_FOUND);
        } else {
            fragmentInfo = new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK);
        }
        return fragmentInfo.getDelayMillis();
    }

    /**
     * The mask equals the flags, so home, up and title are switched on and other display options
     * keep their state.
     */
    private void setupActionBar(ActionBar ab) {
        ab.show();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE
                , ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        ab.setTitle(R.string.share_setting);
        // Finds the toolbar under the activity's root view and tightens its start inset and title
        // text style.
        Toolbar toolbar = (Toolbar)ActionModeStyler.findToolbar((ViewGroup)getActivity().findViewById(android.R.id.content).getRootView());
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setTitleTextAppearance(getActivity(), R.style.ActionbarTitleTextSize);
    }

    /**
     * Loads one item's thumbnail, caches the drawable so getImage finds it next time, and shows
     * it; any non-success status leaves the image unchanged, and every bitmap result clears the
     * pending flag.
     */
    void getImageAsync(final PhotoItem item) {
        ImageLoadTask task = new ImageLoadTask(item, PhotoItem.ImageSize.Thumbnail);
        task.setCallback(new ImageLoadTask.BitmapListener() {
            @Override
            public void onResult(ApiResult.ResultCode responseStatus, Bitmap bitmap) {
                switch (responseStatus) {
                    case SUCCESS:
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        DataCache.cacheNisItemBitmap(item, drawable);
                        mImage.setImageDrawable(drawable);
                        break;
                }
                mRequestingGetItemGroup = false;
            }

            @Override
            public void onResult(ApiResult.ResultCode responseStatus, String message, NisAPIResponse result) {
                // Not implemented
            }
        });
        ImageLoadTask.enqueue(task);
    }

    /**
     * Album mode asks for the album's cover image, at position 0; item mode loads the first
     * selected item's thumbnail if the cache has that item.
     */
    private void getImageAsync() {
        if (mRequestingGetItemGroup) return;
        if (mItemIds == null) {
            ApiTask task = new ImageLoadTask(album, 0);
            task.setCallback(new ImageLoadTask.BitmapListener() {
                @Override
                public void onResult(ApiResult.ResultCode responseStatus, Bitmap bitmap) {
                    mRequestingGetItemGroup = false;
                    switch (responseStatus) {
                        case SUCCESS:
                            mImage.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
                            break;
                    }
                }

                @Override
                public void onResult(ApiResult.ResultCode responseStatus, String message, NisAPIResponse result) {
                    // Not implemented
                }
            });
            ApiTask.enqueue(task);
        } else {
            PhotoItem item = DataCache.getCacheStore().getItem(mItemIds[0]);
            if (item != null) getImageAsync(item);
        }
        // Set after enqueueing; the result callbacks clear it.
        mRequestingGetItemGroup = true;
    }

    /**
     * Synchronous cache lookup used while building the view; a null result makes onResume start an
     * async load.
     */
    private BitmapDrawable getImage() {
        BitmapDrawable image = null;
        if (mItemIds == null) {
            image = DataCache.getGroupBitmap(album, 0);
        } else {
            PhotoItem photoItem = DataCache.getCacheStore().getItem(mItemIds[0]);
            if (photoItem != null) image = DataCache.getNisItemBitmap(photoItem);
        }
        return image;
    }

    /**
     * Fills the thumbnail, name and count row; every edit of the name re-runs the share-button
     * rule.
     */
    private void setAlbumNameLayout(View root) {
        // フォトアルバムのサムネイル
        mImage = root.findViewById(R.id.image);
        mImage.setImageDrawable(getImage());
        // フォトアルバムの名前
        mAlbumName = root.findViewById(R.id.album_name);
        mAlbumName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                updateShareButtonEnabled();
            }
        });
        // Only album mode pre-fills the name, so item mode starts with share disabled until a name
        // is typed.
        if (mItemIds == null) {
            mAlbumName.setText(album.getName(), TextView.BufferType.NORMAL);
            int color = ContextCompat.getColor(getContext(), R.color.share_item_title_enable);
            mAlbumName.setTextColor(color);
        }
        // フォトアルバムの総数
        TextView itemsCount = root.findViewById(R.id.items_count);
        // Shows the album's item count, or the number of selected items.
        itemsCount.setText(String.valueOf(mItemIds == null ? album.getCount() : mItemIds.length));
    }

    /**
     * Clears the credit name unless the album is in one of the three shared states; the dialog
     * always opens with the current value.
     */
    private void setCreditNameLayout(View root, AlbumList.ShareState shareState) {
        // クレジット名入力
        mExistsCreditName = root.findViewById(R.id.credit);
        if (!(shareState == AlbumList.ShareState.Shared || shareState == AlbumList.ShareState.LimitedShared || shareState == AlbumList.ShareState.PostedShared)) {
            mCreditName = "";
        }
        mExistsCreditName.setText(TextUtils.isEmpty(mCreditName) ? R.string.switch_off : R.string.switch_on);
        root.findViewById(R.id.credit_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputShareCreditNameDialogFragment.newInstance(ConfirmShareAlbumFragment.this, REQUEST_CODE_DIALOG_CREDIT_NAME, mCreditName)
                        .show(getParentFragmentManager(), null);
            }
        });
    }

    /**
     * Camera info defaults to on; only an album already shared in one of the three shared states
     * takes its stored auto flag.
     */
    private void setCameraSettingLayout(View root, AlbumList.ShareState shareState) {
        // 撮影情報を共有
        mCameraSettingSwitch = root.findViewById(R.id.camera_setting);
        showTextToSwitch(mCameraSettingSwitch);
        photoInfoFlg = true;
        if (mItemIds == null && (shareState == AlbumList.ShareState.Shared
                || shareState == AlbumList.ShareState.LimitedShared
                || shareState == AlbumList.ShareState.PostedShared)) {
            mCameraSettingSwitch.setChecked(mShareInfo.isAutoFlag());
            photoInfoFlg = mShareInfo.isAutoFlag();
        } else {
            mCameraSettingSwitch.setChecked(true);
        }
        mCameraSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                photoInfoFlg = isChecked;
                // Turning camera info off while "original data" is selected drops the size to
                // index 1, updating label and resolution code; the rebuilt holder carries false
                // GPS flags.
                if (!isChecked && mImageSize.getText().equals(getString(R.string.share_setting_image_size_original_data))) {
                    mShareImageSizeInfo.mCurrentIndex = 1;
                    mImageSize.setText(mShareImageSizeInfo.mStringArray[mShareImageSizeInfo.mCurrentIndex]);
                    mShareImageSizeInfo = new ShareImageSizeInfo(false, false, mShareImageSizeInfo.mStringArray, mShareImageSizeInfo.mCurrentIndex);
                    mResolutionType = getShareResolution(mShareImageSizeInfo.mStringArray[mShareImageSizeInfo.mCurrentIndex]);
                }
            }
        });
    }

    /**
     * Saves indices and text fields; onCreate turns the indices back into mode values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_LAYOUT_INDEX, mShareLayoutInfo.mCurrentIndex);
        outState.putInt(STATE_KEY_DESIGN_INDEX, mShareDesignInfo.mCurrentIndex);
        outState.putString(STATE_KEY_PASSWORD, mPassword);
        outState.putInt(STATE_KEY_CURRENT_INDEX, mShareImageSizeInfo.mCurrentIndex);
        outState.putBoolean(STATE_KEY_INIT_DISP, mInitDispFlg);
        outState.putInt(STATE_KEY_PERIOD_INDEX, mSharePeriodInfo.mCurrentIndex);
        outState.putString(STATE_KEY_CREDIT_NAME, mCreditName);
    }

    private void changedLocationInfo(boolean isChecked) {
    }

    /**
     * Shows on/off text on the switch, with 30 px of padding around the thumb text.
     */
    @TargetApi(21)
    private void showTextToSwitch(Switch mySwitch) {
        mySwitch.setShowText(true);
        mySwitch.setThumbTextPadding(30);
    }

    /**
     * Starts from the stored hidden flag only for a Shared or LimitedShared album, otherwise
     * unchecked; then item content decides whether the switch is forced, locked or editable.
     */
    private void setLocationInfoLayout(View root, AlbumList.ShareState shareState) {
        mMapInfoSwitch = root.findViewById(R.id.map_info);
        showTextToSwitch(mMapInfoSwitch);
        if (mItemIds == null && (shareState == AlbumList.ShareState.Shared
                || shareState == AlbumList.ShareState.LimitedShared)) {
            mMapInfoSwitch.setChecked(mShareInfo.isHiddenFlag());
        } else {
            mMapInfoSwitch.setChecked(false);
        }

        // The NMS flag is true only when a located item is an NMS item, and that case always
        // forces the switch on.
        if (mShareImageSizeInfo.mContainsGpsNms) {
            // NMSを含む場合、常にオン
            mMapInfoSwitch.setChecked(true);
        } else if (mShareImageSizeInfo.mContainsGps || mItemIds == null) {
            // GPS情報を含む場合、またはアイテム指定がない場合
            if (shareState == AlbumList.ShareState.PostedShared) {
                // A posted-shared album cannot change this switch; its title turns grey.
                mMapInfoSwitch.setEnabled(false);
                TextView mapInfoTitle = root.findViewById(R.id.map_info_title);
                mapInfoTitle.setTextColor(Color.GRAY);
            } else {
                mMapInfoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        changedLocationInfo(isChecked);
                    }
                });
            }
        } else {
            // GPS情報を含まない場合、無効
            mMapInfoSwitch.setEnabled(false);
        }
    }

    /**
     * Returning true consumes the touch, so while canClickAllView is false nothing behind the
     * guard receives it; true lets touches pass through.
     */
    private void setViewGuardLayout(View root) {
        viewGuard = root.findViewById(R.id.view_guard);
        viewGuard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !canClickAllView;
            }
        });
    }

    /**
     * The design dialog always opens at the current index; the sample colour follows
     * mShareDesignInfo.
     */
    private void setDesignLayout(View root, AlbumList.ShareState shareState) {
        // 共有閲覧時デザイン
        root.findViewById(R.id.share_design_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectShareDesignDialogFragment.newInstance(ConfirmShareAlbumFragment.this, REQUEST_CODE_DIALOG_DESIGN, mShareDesignInfo.mStringArray, mShareDesignInfo.mCurrentIndex, mShareDesignInfo.mColorArray)
                        .show(getParentFragmentManager(), null);
            }
        });
        // Unless a saved state was restored, an album that is not yet shared starts with MODE_301, shown at index 1.
        if (!mStateRestored && shareState != AlbumList.ShareState.Shared && shareState != AlbumList.ShareState.LimitedShared && shareState != AlbumList.ShareState.PostedShared) {
            mDesign = ShareSettings.MODE_301;
            mShareDesignInfo.mCurrentIndex = 1;
        }
        mDesignText = root.findViewById(R.id.share_design);
        mDesignText.setText(mShareDesignInfo.mStringArray[mShareDesignInfo.mCurrentIndex]);
        mDesignView = root.findViewById(R.id.share_design_list);
        forShareDesign(mDesignView, mShareDesignInfo);
    }

    /**
     * A posted-shared album shows the password row greyed out with no click handler, so the stored
     * password is kept unchanged.
     */
    private void setExistsPasswordLayout(View root, AlbumList.ShareState shareState) {
        // パスワード入力
        mExistsPassword = root.findViewById(R.id.exists_password);
        if (shareState == AlbumList.ShareState.PostedShared) {
            TextView passwordTitle = root.findViewById(R.id.exists_password_title);
            passwordTitle.setTextColor(Color.GRAY);
            mExistsPassword.setTextColor(Color.GRAY);
        } else {
            if (!(shareState == AlbumList.ShareState.Shared || shareState == AlbumList.ShareState.LimitedShared)) {
                mPassword = "";
            }
            root.findViewById(R.id.exists_password_block).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputSharePasswordDialogFragment.newInstance(ConfirmShareAlbumFragment.this, REQUEST_CODE_DIALOG_PASSWORD, mPassword)
                            .show(getParentFragmentManager(), null);
                }
            });
        }
        mExistsPassword.setText(TextUtils.isEmpty(mPassword) ? R.string.switch_off : R.string.switch_on);
    }

    /**
     * The size dialog is wired only when there is more than one label to choose from; a
     * posted-shared album shows the row greyed out and not editable.
     */
    private void setImageSizeLayout(View root, AlbumList.ShareState shareState) {
        // 画像サイズ指定
        mImageSize = root.findViewById(R.id.image_size);
        if (shareState == AlbumList.ShareState.PostedShared) {
            TextView imageSizeTitle = root.findViewById(R.id.image_size_title);
            imageSizeTitle.setTextColor(Color.GRAY);
            mImageSize.setTextColor(Color.GRAY);
        } else {
            // Unless a saved state was restored, an album that is not yet shared starts at the last size entry.
            if (!mStateRestored && !(shareState == AlbumList.ShareState.Shared || shareState == AlbumList.ShareState.LimitedShared)) {
                mShareImageSizeInfo.mCurrentIndex = mShareImageSizeInfo.mStringArray.length - 1;
            }
            if (mShareImageSizeInfo.mStringArray.length > 1) {
                root.findViewById(R.id.image_size_block).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectShareSizeDialogFragment.newInstance(ConfirmShareAlbumFragment.this, REQUEST_CODE_DIALOG_IMAGE_SIZE, mShareImageSizeInfo.mStringArray, mShareImageSizeInfo.mCurrentIndex, photoInfoFlg)
                                .show(getParentFragmentManager(), null);
                    }
                });
            }
        }
        mImageSize.setText(mShareImageSizeInfo.mStringArray[mShareImageSizeInfo.mCurrentIndex]);
    }


    /**
     * The layout dialog always opens at the current index.
     */
    private void setLayoutLayout(View root, AlbumList.ShareState shareState) {
        // グリッドレイアウト指定
        root.findViewById(R.id.share_layout_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectShareLayoutDialogFragment.newInstance(ConfirmShareAlbumFragment.this, REQUEST_CODE_DIALOG_LAYOUT, mShareLayoutInfo.mStringArray, mShareLayoutInfo.mCurrentIndex)
                        .show(getParentFragmentManager(), null);
            }
        });
        // Unless a saved state was restored, an album that is not yet shared starts with ONE_MODE.
        if (!mStateRestored && shareState != AlbumList.ShareState.Shared && shareState != AlbumList.ShareState.LimitedShared && shareState != AlbumList.ShareState.PostedShared) {
            mLayout = ShareSettings.ONE_MODE;
            // The index takes the integer value of ONE_MODE itself, so that value must be a valid
            // position in the layout labels.
            mShareLayoutInfo.mCurrentIndex = mLayout;
        }
        mLayoutText = root.findViewById(R.id.share_layout);
        mLayoutText.setText(mShareLayoutInfo.mStringArray[mShareLayoutInfo.mCurrentIndex]);
    }

    /**
     * Period row; a posted-shared album shows it greyed out with no dialog.
     */
    private void setSharePeriodLayout(View root, AlbumList.ShareState shareState) {
        // 共有期限の設定
        mExpireSettingText = root.findViewById(R.id.share_period);
        // Unless a saved state was restored, an album that is not yet shared starts at period index 0 with MODE_TWO.
        if (!mStateRestored && !(shareState == AlbumList.ShareState.Shared || shareState == AlbumList.ShareState.LimitedShared)) {
            mExpireSetting = ShareSettings.MODE_TWO;
            mSharePeriodInfo.mCurrentIndex = 0;
        }
        mExpireSettingText.setText(mSharePeriodInfo.mStringArray[mSharePeriodInfo.mCurrentIndex]);
        if (shareState == AlbumList.ShareState.PostedShared) {
            TextView shareTitle = root.findViewById(R.id.share_period_title);
            shareTitle.setTextColor(Color.GRAY);
            mExpireSettingText.setTextColor(Color.GRAY);
        } else {
            root.findViewById(R.id.share_period_block).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectSharePeriodDialogFragment.newInstance(ConfirmShareAlbumFragment.this, REQUEST_CODE_DIALOG_SHARE_PERIOD, mSharePeriodInfo.mStringArray, mSharePeriodInfo.mCurrentIndex)
                            .show(getParentFragmentManager(), null);
                }
            });
        }
    }

    private boolean isNetWork() {
        return true;
    }

    /**
     * Maps a numeric result to a dialog: -9 maintenance, 16 or 108 re-login (the only one with a
     * request code), 216 album limit, -2 offline, 314 unsharable item, anything else network.
     */
    private void showErrorDialog(int responseStatus) {
        DialogFragment dialogFragment;
        switch (responseStatus) {
            case -9:
                dialogFragment = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_MAINTENANCE_MODE), this, 0);
                break;
            case 16:
            case 108:
                dialogFragment = MessageDialogFragment.newInstance(new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.ERROR_AUTH_RELOGIN), this, REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN);
                break;
            case 216:
                dialogFragment = AutoDismissMessageDialogFragment.newInstance(new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OVER_ALBUM_COUNT), this, 0);
                break;
            case -2:
                dialogFragment = AutoDismissMessageDialogFragment.newInstance(new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_OFFLINE), this, 0);
                break;
            case 314:
                dialogFragment = AutoDismissMessageDialogFragment.newInstance(new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_CONTAINS_UNSHARABLE_ITEM), this, 0);
                break;
            default:
                dialogFragment = AutoDismissMessageDialogFragment.newInstance(new AutoDismissMessageDialogFragmentInfo(AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_NETWORK), this, 0);
                break;
        }
        dialogFragment.show(getParentFragmentManager(), null);
    }

    /**
     * On the success code the progress dialog stays up while the short URL is fetched; the local
     * share state becomes LimitedShared when a password was set, otherwise Shared, unless the
     * album is posted-shared.
     */
    @Override
    public void onShareAlbumEnd(RequestDispatcher requestDispatcher, ShareSettings shareSettings, String resultCode, String resultUrl) {
        if (resultCode.equals("NSSCS00001")) {
            mShareUrl = resultUrl;
            getShortUrl(resultUrl);
            if (album.getShareState() != AlbumList.ShareState.PostedShared) {
                AlbumList.ShareState shareState;
                String note = shareSettings.getNote();
                if (note == null || note.isEmpty()) {
                    shareState = AlbumList.ShareState.Shared;
                } else {
                    shareState = AlbumList.ShareState.LimitedShared;
                }
                album.setShareState(shareState);
                // The cache stores the state as the integer parsed from the state's value string.
                DataCache.getCacheStore().updateAlbumType(album.getKey(), Integer.parseInt(shareState.getValue()));
            }
        } else {
            // Failure reports against the created album's id when one exists, then reopens the
            // form.
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
            ErrorDialogs.applyErrorCode(resultCode, addedAlbumFlg ? addedAlbumId : album.getKey());
            ErrorDialogs.showApiErrorDialogByName(this, resultCode, 0, isNetWork());
            canClickAllView = true;
        }
    }

    /**
     * Success continues to the short URL; on failure in posted-photos mode, where no form is
     * shown, the activity is also closed after the error dialog's delay.
     */
    @Override
    public void onShareItemEnd(RequestDispatcher requestDispatcher, ShareSettings shareSettings, String resultCode, String resultUrl) {
        if (resultCode.equals("NSSCS00001")) {
            mShareUrl = resultUrl;
            getShortUrl(resultUrl);
        } else {
            if (getArguments().getBoolean(ARGUMENT_POSTED_PHOTOS)) {
                // This is a new Handler, not the field handler, so onPause does not cancel it. The
                // activity, if still attached, finishes after the error dialog's auto-dismiss delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) getActivity().finish();
                    }
                }, getDelayMillis(resultCode));
            }
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
            ErrorDialogs.showApiErrorDialogByName(this, resultCode, 0, isNetWork());
            canClickAllView = true;
        }
    }

    /**
     * On success, records the new album in the cache, switches this fragment into album mode and
     * shares that album; any non-zero result shows an error and reopens the form.
     */
    @Override
    public void onAddItemsToAlbumEnd(RequestDispatcher requestDispatcher, MediaObject mediaObject, String destId, String[] srcIds, int result) {
        if (result != 0) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
            showErrorDialog(result);
            canClickAllView = true;
        } else {
            addedAlbumFlg = true;
            addedAlbumId = mediaObject.getKey();
            // Looked up before mItemIds is cleared below, since the first item supplies the cached
            // thumbnail.
            PhotoItem photoItem = DataCache.getCacheStore().getItem(mItemIds[0]);
            // アルバムをキャッシュに加える
            Album album = new Album();
            album.setAlbumId(mediaObject.getKey());
            // The album name is taken from getMimeType on the returned object.
            album.setAlbumName(mediaObject.getMimeType());
            album.setItemCount(srcIds.length);
            if (photoItem != null) {
                album.setThumbItemId(photoItem.getItemId());
                ThumbUrl thumbUrl = new ThumbUrl();
                thumbUrl.setUrl320240(photoItem.getImageUrl(PhotoItem.ImageSize.Small, photoItem.getOrientation()));
                List<ThumbUrl> thumbUrlList = new ArrayList<>();
                thumbUrlList.add(thumbUrl);
                album.setThumbUrlList(thumbUrlList);
            }
            DataCache.getCacheStore().replaceAlbum(album, null);
            this.album = new AlbumList(AlbumList.ViewType.Album, album);
            // From here on, share() and getShareInfo treat the work as an album share.
            mItemIds = null;

            // 共有情報を更新
            mShareInfo.setOriginalUrl(null);
            mShareInfo.setTitle(mediaObject.getKey());
            RequestDispatcher.getInstance().shareAlbum(mShareInfo, this);
        }
    }

    /**
     * Second step of the item path: the group created by addItemGroup is looked up by list name
     * and receives the items.
     */
    @Override
    public void onAddItemGroupEnd(RequestDispatcher requestDispatcher, MediaObject mediaObject, String name, boolean memberCheck, int result, String listName) {
        if (result != 0) {
            FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
            showErrorDialog(result);
            canClickAllView = true;
        } else {
            addItemsToAlbum(DataCache.getNamedList(listName));
        }
    }

    /**
     * Item ids come from the arguments, not mItemIds, so they are still present even after
     * mItemIds is cleared.
     */
    private void addItemsToAlbum(MediaObject namedList) {
        RequestDispatcher.getInstance().addItemsToAlbum(namedList, null, getArguments().getStringArray(ARGUMENT_ITEM_IDS), this);
    }

    /**
     * No progress dialog is up yet during a rename, so failure only shows the error and reopens
     * the form; success updates the cache and the local name before sharing.
     */
    @Override
    public void onRenameItemGroupEnd(RequestDispatcher requestDispatcher, MediaObject mediaObject, String newName, int resultCode) {
        if (resultCode != 0) {
            showErrorDialog(resultCode);
            canClickAllView = true;
        } else {
            DataCache.getCacheStore().updateAlbumName(mediaObject.getKey(), newName);
            album.setName(newName);
            share();
        }
    }

    /**
     * Always closes progress and reopens the form; success replaces this fragment with the
     * completion screen.
     */
    @Override
    public void onGetShortUrlEnd(RequestDispatcher requestDispatcher, String longUrl, boolean addFlag, int result, String shortUrl) {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS);
        if (result != 0) {
            // Posted-photos mode has no form to return to, so the activity finishes once the
            // matching error dialog has had time to dismiss.
            if (getArguments().getBoolean(ARGUMENT_POSTED_PHOTOS)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                    }
                }, getDelayMillis(result));
            }
            showErrorDialog(result);
        } else {
            shareShortUrl = shortUrl;
            FragmentTransaction transaction;

            // Posted-photos mode is not added to the back stack, so back does not return to the
            // hidden form; the form path can be returned to with back.
            if (getArguments().getBoolean(ARGUMENT_POSTED_PHOTOS)) {
                transaction = getParentFragmentManager().beginTransaction()
                        .replace(getId(), CompleteShareUrlFragment.newInstance(mShareUrl, shareShortUrl, getArguments().getBoolean(ARGUMENT_POSTED_PHOTOS), getArguments().getBoolean(ARGUMENT_POSTED_PHOTOS_ALBUM), mShareInfo), "TAG_COMPLETE_SHARE_URL");
            } else {
                transaction = getParentFragmentManager().beginTransaction()
                        .replace(getId(), CompleteShareUrlFragment.newInstance(mShareUrl, shareShortUrl, getArguments().getBoolean(ARGUMENT_POSTED_PHOTOS), getArguments().getBoolean(ARGUMENT_POSTED_PHOTOS_ALBUM), mShareInfo), "TAG_COMPLETE_SHARE_URL")
                        .addToBackStack(null);
            }
            transaction.commit();
        }
        canClickAllView = true;
    }

    private void getShortUrl(String shareUrl) {
        RequestDispatcher.getInstance().getShortUrlData(shareUrl, true, this);
    }

    /**
     * Copies the form into mShareInfo: album mode sets the title to the album id, item mode sets
     * the original URL to the first item id; visible and enabled flags are always false.
     */
    private ShareSettings getShareInfo(final String[] itemIds) {
        if (mShareInfo == null) mShareInfo = new ShareSettings();
        if (itemIds == null) {
            mShareInfo.setTitle(addedAlbumFlg ? addedAlbumId : album.getKey());
        } else {
            mShareInfo.setOriginalUrl(itemIds[0]);
        }
        mShareInfo.setMessage(mAlbumName.getText().toString());
        mShareInfo.setDisplayMode(mLayout);
        mShareInfo.setMode(mDesign);
        mShareInfo.setNote(mPassword);
        mShareInfo.setSource(mResolutionType);
        mShareInfo.setSharedFlag(mDownloadable);
        // The location switch is stored as the hidden flag, and the camera switch as the auto
        // flag.
        mShareInfo.setHiddenFlag(mMapInfoSwitch.isChecked());
        mShareInfo.setVisibleFlag(false);
        mShareInfo.setEnabledFlag(false);
        mShareInfo.setAutoFlag(mCameraSettingSwitch.isChecked());
        Integer previousLevel = mShareInfo.getLevel();
        mShareInfo.setLevel(mExpireSetting);
        mShareInfo.setExtraText(mCreditName);
        // getLevel() here returns the value just set from mExpireSetting, which is compared with
        // the level the settings held before the write above.
        mShareInfo.setNotifyFlag(itemIds == null && !(mShareInfo.getLevel().equals(ShareSettings.MODE_TWO) || mExpireSetting.equals(previousLevel)));
        return mShareInfo;
    }

    /**
     * Album mode maps the stored mode to an index (MODE_300 to 0, MODE_302 to 2, MODE_303 to 3,
     * else 1); item mode always starts at MODE_301, index 1. Also sets mDesign.
     */
    private ShareDesignInfo getShareDesignInfo(String[] mItemIds, String[] stringArray, TypedArray colorArray) {
        int index;
        if (mItemIds == null) {
            mDesign = mShareInfo.getMode();
            if (mDesign.equals(ShareSettings.MODE_300)) {
                index = 0;
            } else if (mDesign.equals(ShareSettings.MODE_302)) {
                index = 2;
            } else if (mDesign.equals(ShareSettings.MODE_303)) {
                index = 3;
            } else {
                index = 1;
            }
        } else {
            index = 1;
            mDesign = ShareSettings.MODE_301;
        }
        return new ShareDesignInfo(stringArray, colorArray, index);
    }

    /**
     * The view's background must be a GradientDrawable; its fill comes from the colour resource at
     * the current index, with a 2 px frame stroke.
     */
    private void forShareDesign(ImageView imageView, ShareDesignInfo info) {
        TypedValue colorValue = new TypedValue();
        GradientDrawable drawable = (GradientDrawable) imageView.getBackground();
        info.mColorArray.getValue(info.mCurrentIndex, colorValue);
        drawable.setColor(ContextCompat.getColor(getContext(), colorValue.resourceId));
        drawable.setStroke(2, ContextCompat.getColor(getContext(), R.color.share_item_design_frame_color));
    }

    /**
     * Item mode starts at index 0 with MODE_TWO; album mode maps DEFAULT_MODE to 1,
     * DEFAULT_ALT_MODE to 2 and anything else to 0. Also sets mExpireSetting.
     */
    private SharePeriodInfo getSharePeriodInfo(String[] mItemIds, String[] stringArray) {
        Integer mode;
        int index;
        if (mItemIds != null) {
            index = 0;
            mode = ShareSettings.MODE_TWO;
        } else {
            mode = mShareInfo.getLevel();
            if (mode.equals(ShareSettings.DEFAULT_MODE)) {
                index = 1;
            } else if (mode.equals(ShareSettings.DEFAULT_ALT_MODE)) {
                index = 2;
            } else {
                index = 0;
            }
        }
        mExpireSetting = mode;
        return new SharePeriodInfo(stringArray, index);
    }

    /**
     * Album mode takes the stored visible flag, giving index 1 when set; item mode always starts
     * at index 0.
     */
    private ShareInitDispInfo getShareInitDispInfo(String[] mItemIds, String[] stringArray) {
        Integer index;
        if (mItemIds == null) {
            mInitDispFlg = mShareInfo.isVisibleFlag();
            index = mInitDispFlg ? 1 : 0;
        } else {
            index = 0;
        }
        return new ShareInitDispInfo(stringArray, index);
    }

    /**
     * Builds the size holder and sets mResolutionType: album mode keeps the stored source, while
     * item mode uses "original" and scans the items for location data.
     */
    private ShareImageSizeInfo getShareImageSizeInfo(final String[] mItemIds) {
        boolean mContainsGpsNms = false;
        boolean mContainsGps = false;
        String[] stringArray;
        int index = 6;
        String currentResolution = null;

        if (mItemIds == null) {
            currentResolution = mShareInfo.getSource();
            mResolutionType = currentResolution;
            stringArray = getResources().getStringArray(R.array.share_size_texts_original_jpeg_extra_large_size);
            // Only a download-shared album maps its source to an index, for example "1024_768" to
            // 3; otherwise the index stays 6.
            if (mShareInfo.isSharedFlag()) {
                if (currentResolution.equals("originaljpeg")) {
                    index = 1;
                } else if (currentResolution.equals("1600_1200")) {
                    index = 2;
                } else if (currentResolution.equals("1024_768")) {
                    index = 3;
                } else if (currentResolution.equals("640_480")) {
                    index = 4;
                } else if (currentResolution.equals("320_240")) {
                    index = 5;
                } else {
                    index = 0;
                }
            }
        } else {
            mResolutionType = "original";
            // Any located item sets the GPS flag; once an NMS item is found no further item is
            // checked, so for a located non-NMS item followed by a located NMS item both flags end
            // up true.
            for (String itemId : mItemIds) {
                PhotoItem photoItem = DataCache.getCacheStore().getItem(itemId);
                if (!mContainsGpsNms && photoItem != null && photoItem.hasLocation()) {
                    mContainsGpsNms = photoItem.isNms();
                    mContainsGps = true;
                }
            }
            stringArray = getResources().getStringArray(R.array.share_size_texts_original_jpeg_extra_large_size);
        }

        return new ShareImageSizeInfo(mContainsGpsNms, mContainsGps, stringArray, index);
    }

    /**
     * Album mode maps ZERO_MODE to index 0 and anything else to 1; item mode starts at ONE_MODE,
     * index 1. Also sets mLayout.
     */
    private ShareLayoutInfo getShareLayoutInfo(String[] mItemIds, String[] stringArray) {
        Integer mode;
        int index;
        if (mItemIds == null) {
            mode = mShareInfo.getDisplayMode();
            if (mode.equals(ShareSettings.ZERO_MODE)) {
                index = 0;
            } else {
                index = 1;
            }
        } else {
            index = 1;
            mode = ShareSettings.ONE_MODE;
        }
        mLayout = mode;
        return new ShareLayoutInfo(stringArray, index);
    }

    /**
     * The argument is a size label, not a number; it is compared with localized strings, so the
     * size arrays must contain these exact texts. Unknown labels give "original".
     */
    private String getShareResolution(String index) {
        // Side effect: only the no-download label clears mDownloadable.
        mDownloadable = !index.equals(getString(R.string.no_download));
        if (index.equals(getString(R.string.no_download))) {
            // No download keeps the previous resolution code, such as the stored source.
            return mResolutionType;
        } else if (index.equals(getString(R.string.jpeg_original_data))) {
            return "originaljpeg";
        } else if (index.equals(getString(R.string.extra_large_size))) {
            return "1600_1200";
        } else if (index.equals(getString(R.string.large_size))) {
            return "1024_768";
        } else if (index.equals(getString(R.string.normal_size))) {
            return "640_480";
        } else if (index.equals(getString(R.string.small_size))) {
            return "320_240";
        }
        return "original";
    }
    private void hideSoftInput(EditText editText) {
        // Hides the keyboard only when the name field has focus.
        if (editText.isFocused()) {
            InputMethodUtil.hideKeyboard(editText);
        }
    }

    /**
     * Finds the share button's view, a different id on tablets; if it is not in the hierarchy yet,
     * this retries every 50 ms until it is found or onPause clears the handler.
     */
    private void initializeShareButton() {
        if (!FragmentUtil.canManipulateUI(this)) return;
        shareButton = ScreenUtil.isTablet() ? getActivity().findViewById(android.R.id.button1)
                : getActivity().findViewById(R.id.action_share);
        if (shareButton != null) {
            mCameraSettingSwitch.setShareButton(shareButton);
            // Blocks the form while the button is pressed and reopens it on release; returning
            // false lets the normal click still happen.
            shareButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int eventAction = event.getAction();
                    if (v.isClickable() && eventAction == MotionEvent.ACTION_DOWN) {
                        canClickAllView = false;
                    } else if (v.isClickable() && eventAction == MotionEvent.ACTION_UP) {
                        canClickAllView = true;
                    }
                    return false;
                }
            });
        } else {
            handleInitializeShareButton();
        }
        canClickAllView = true;
    }

    /**
     * Schedules the next lookup attempt on the fragment's handler.
     */
    private void handleInitializeShareButton() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initializeShareButton();
            }
        }, 50);
    }
    /**
     * The layout labels and the selected position; the dialog callbacks and onSaveInstanceState
     * read and write the index directly.
     */
    private static class ShareLayoutInfo {
        private String[] mStringArray;
        private int mCurrentIndex;

        public ShareLayoutInfo(String[] stringArray, int currentIndex) {
            mStringArray = stringArray;
            mCurrentIndex = currentIndex;
        }
    }
    /**
     * mColorArray runs parallel to the labels, so each design index selects both its text and its
     * colour resource.
     */
    private static class ShareDesignInfo {
        private String[] mStringArray;
        private TypedArray mColorArray;
        private int mCurrentIndex;

        public ShareDesignInfo(String[] stringArray, TypedArray colorArray, int currentIndex) {
            mStringArray = stringArray;
            mColorArray = colorArray;
            mCurrentIndex = currentIndex;
        }
    }
    /**
     * Initial-display labels and the selected position.
     */
    private static class ShareInitDispInfo {
        private String[] mStringArray;
        private int mCurrentIndex;

        public ShareInitDispInfo(String[] stringArray, int currentIndex) {
            mStringArray = stringArray;
            mCurrentIndex = currentIndex;
        }
    }
    /**
     * Besides the size labels and index, records whether any selected item carries location data
     * and whether one is an NMS item.
     */
    private static class ShareImageSizeInfo {
        private boolean mContainsGpsNms;
        private boolean mContainsGps;
        private String[] mStringArray;
        private int mCurrentIndex;

        public ShareImageSizeInfo(boolean containsGpsNms, boolean containsGps, String[] stringArray, int currentIndex) {
            mContainsGpsNms = containsGpsNms;
            mContainsGps = containsGps;
            mStringArray = stringArray;
            mCurrentIndex = currentIndex;
        }
    }

    /**
     * Period labels and the selected position; the index maps to a mode as in onSelectSharePeriod.
     */
    private static class SharePeriodInfo {
        private String[] mStringArray;
        private int mCurrentIndex;

        public SharePeriodInfo(String[] stringArray, int currentIndex) {
            mStringArray = stringArray;
            mCurrentIndex = currentIndex;
        }
    }

    /**
     * Labels plus a selected position, with the same shape as the other holders.
     */
    private static class ShareUrlInfo {
        private String[] mStringArray;
        private int mCurrentIndex;

        public ShareUrlInfo(String[] stringArray, int currentIndex) {
            mStringArray = stringArray;
            mCurrentIndex = currentIndex;
        }
    }
}
