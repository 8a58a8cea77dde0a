/*
 * Shows a sliding panel with one photo's details and lets the user edit its title, use-file-name
 * flag, rating, tags, comment and shot date, then sends only the changed values to the server.
 * Callers load an item with setItemInfo, which fills the views from cached info or fetches it with
 * ItemInfoTask, and slide the panel with showItemInfo and hideItemInfo. Closing by the close
 * button or the back key starts saveItemInfoIfNeeded. Each write it starts increments
 * mRequestCount, and each completion callback decrements it; only at zero is the shared progress
 * dialog dismissed and, unless the album reports itself loaded, a toast shown and the item info
 * fetched again. Successful rating, tag and shot date writes invalidate the DataCache group albums
 * that depend on the changed value.
 */
package com.velviro.gadget.mypt.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.MyptApplication;
import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.dto.nis.ItemInfo;
import com.velviro.gadget.mypt.dto.nis.NisAPIResponse;
import com.velviro.gadget.mypt.dto.nis.ResUpdateInfo;
import com.velviro.gadget.mypt.dto.nis.ResUpdateShotDate;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.AutoDismissMessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.DatePickDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragmentInfo;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.view.DatePickEditText;
import com.velviro.gadget.mypt.view.ScrollView;

import app.model.ApiResult;
import app.model.ImageSize;
import app.model2.MediaItem;
import app.model2.MediaObject;
import app.nis.request.ApiTask;
import app.nis.request.ImageLoadTask;
import app.nis.request.ItemInfoTask;
import app.nis.request.UpdateCommentTask;
import app.nis.request.UpdateShotDateTask;
import app.util2.DateUtil;
import app.util2.ErrorDialogs;
import app.util2.GalleryViewHelper;
import app.util2.InputMethodUtil;
import app.util2.ScreenUtil;
import app.util2.TextTrimmer;
import app.util2.ValueFormatter;
import api.nis.RequestDispatcher;
import api.request.BaseListItem;
import album.model.AlbumList;
import album.model.PhotoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own callback for the back key, message dialogs, the date picker and both
 * RequestDispatcher writes, so all those results return to this instance; onPause removes it from
 * the dispatcher.
 */
public class MyPhotoItemInfoFragment extends Fragment implements OnBackPressedListener,
		MessageDialogFragment.OnDialogResultListener,
		DatePickDialogFragment.OnDateSetListener,
		RequestDispatcher.SetItemInfoListener, RequestDispatcher.SetItemTagsListener {

	/**
	 * Read by onCreate to build the album; the type is stored as an AlbumList.ViewType ordinal and
	 * falls back to the Album ordinal when absent.
	 */
	public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
	public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
	/**
	 * Slide duration in milliseconds, used by the close button and the back key.
	 */
	public static final long ANIMATION_DURATION = 200;
	/**
	 * Handed to the shot date field as its date picker dialog tag in onCreateView; being
	 * protected, it can be assigned before that call.
	 */
	protected String calledId = "";

	/**
	 * Given to the shot date field so its picker dialog reports back to this fragment.
	 */
	private static final int REQUEST_CODE_DIALOG_DATE_PICK = 2;
	/**
	 * Request code of the warning that onDateSet shows; onDialogResult takes no action for it.
	 */
	private static final int REQUEST_SELECT_FUTURE_DATE = 3;
	/**
	 * onDialogResult logs the user out when a dialog with this request code returns result 0.
	 */
	private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 1;
	/**
	 * Passed to onResultChangeItem; the shot date mode also re-renders the date text on failure
	 * and runs cache invalidation on success.
	 */
	private static final int CHANGE_ITEM_MODE_COMMENT = 0;
	private static final int CHANGE_ITEM_MODE_SHOT_DATE = 1;

	/**
	 * Union of the red-eye bit 0x40 and the two mode bits 0x18; a flash value sharing no bit with
	 * it leaves the flash field empty.
	 */
	private static final int FLASH_FLAG_ALL = 0x58;
	/**
	 * Also serves as the mask for the mode switch, since 0x18 is 0x08 plus 0x10.
	 */
	private static final int FLASH_AUTO_LUMINESCENCE = 0x18; // Auto flash luminescence
	private static final int FLASH_FORCE_LUMINESCENCE = 0x08; // Force flash luminescence
	private static final int FLASH_FORCE_NON_LUMINESCENCE = 0x10; // Force flash non-luminescence
	private static final int FLASH_RED_EYE_REDUCTION = 0x40; // Red-eye reduction

	/**
	 * Saved by onSaveInstanceState; onCreateView re-hides the panel with zero duration when it is
	 * true.
	 */
	private static final String STATE_KEY_IS_HIDDEN = "STATE_KEY_IS_HIDDEN";
	/**
	 * Only the id is saved; onCreateView looks the item and its info up again in DataCache.
	 */
	private static final String STATE_KEY_ITEM_ID = "STATE_KEY_ITEM_ID";
	/**
	 * Lives only in mSavedInstanceState, carrying focus from onConfigurationChanged to onStart,
	 * never in the framework bundle.
	 */
	private static final String STATE_KEY_FOCUSED_ID = "STATE_KEY_FOCUSED_ID";
	private static final String STATE_KEY_IS_AUTO_CHECK_ON = "STATE_KEY_IS_AUTO_CHECK_ON";

	/**
	 * The item on display; null after clearItemInfo, in which case updateItemInfo blanks every
	 * field and saveItemInfoIfNeeded does nothing.
	 */
	private PhotoItem item;
	/**
	 * "from_right_to_left" slides horizontally and any other value vertically; setItemInfoSize
	 * calls equals on it, so setDirection must run before onResume or showItemInfo.
	 */
	private String mDirection;
	/**
	 * After setItemInfoSize exactly one of width and height is nonzero, and hideItemInfo picks its
	 * axis from whether the width is nonzero.
	 */
	private int mItemInfoWidth;
	private int mItemInfoHeight;
	/**
	 * Listener and its id, both handed back unchanged in onHiddenChanged.
	 */
	private OnItemInfoListener mListner;
	private int mListnerId;
	/**
	 * Group the item is viewed in; its type decides which caches each successful write
	 * invalidates, and getItemInfo rebuilds it from type and key.
	 */
	private AlbumList album;
	/**
	 * Read from a resource boolean; widens the horizontal panel from one half to two fifths of the
	 * screen.
	 */
	private boolean mIsTablet;
	private View mLayout;
	private EditText mTitleEditText;
	private CheckBox mUseFileNameCheckBox;
	private EditText mTagEditText;
	private EditText mCommentEditText;
	private DatePickEditText mShotDateEditText;
	private RatingBar mRating;
	/**
	 * Not the framework bundle: holds the focused view id from onConfigurationChanged until
	 * onStart consumes it, and onCreateView clears it when restoring state.
	 */
	private Bundle mSavedInstanceState;
	/**
	 * Number of write requests still pending; saveItemInfoIfNeeded refuses to start while it is
	 * nonzero, and onPause resets it to zero.
	 */
	private int mRequestCount;
	/**
	 * Kept in fields so the latest comment and shot date tasks stay referenced after execute.
	 */
	private UpdateCommentTask updateCommentLogic;
	private UpdateShotDateTask updateShotDateLogic;
	/**
	 * True until the user taps the check box; while true, typing a title checks the box
	 * automatically. Survives recreation through the saved bundle.
	 */
	private boolean mIsAutoCheckOn;

	/**
	 * Platform line separator used to stack the flash descriptions on separate lines.
	 */
	private static final String BR = System.getProperty("line.separator");

	/**
	 * Tag of the progress dialog shown during writes, distinct from "TAG_PROGRESS" used while
	 * setItemInfo loads item info.
	 */
	private static final String TAG_PROGRESS_ITEM_INFO = "TAG_PROGRESS_ITEM_INFO";

	/**
	 * Packs the group type and id into arguments that onCreate reads back into the album; the
	 * bundle is sized for its two entries.
	 */
	public static MyPhotoItemInfoFragment newInstance(int type, String id) {
		Bundle args = new Bundle(2);
		args.putInt(ARGUMENT_ITEM_GROUP_TYPE, type);
		args.putString(ARGUMENT_ITEM_GROUP_ID, id);
		MyPhotoItemInfoFragment instance = new MyPhotoItemInfoFragment();
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Ties the use-file-name box to the title: a non-empty title checks it only while auto-check
	 * is on, an empty title unchecks it whatever the mode, so clearing the title unchecks the box
	 * even after the user tapped it.
	 */
	private final TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (mIsAutoCheckOn && s.length() > 0) {
				mUseFileNameCheckBox.setChecked(true);
			} else if (s.length() == 0) {
				mUseFileNameCheckBox.setChecked(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void hideSoftInput(EditText editText) {
		InputMethodUtil.hideKeyboard(editText);
	}

	/**
	 * Renders the shot date in one of two views: the editable date field when the item reports
	 * isDateUnchanged, otherwise a read-only label. Also called to put the original date back
	 * after a failed shot date write or when a save finds no date change.
	 */
	private void initializeShotDateText() {
		// 撮影日を表示
		TextView shotDate = mLayout.findViewById(R.id.shooting_date_label);
		if (item != null && item.isDateUnchanged()) {
			mShotDateEditText.setVisibility(View.VISIBLE);
			shotDate.setVisibility(View.GONE);
			// When the shot-date flag is unset, the field shows the non_shot_date string instead
			// of a date.
			mShotDateEditText.setText(item.isShotDateFlagSet() ? (item.isDateUnchanged() ?
					DateUtil.formatDateLocalized(item.getShotDate(), true) :
					DateUtil.formatDateTime(item.getShotDate(), true)) : getString(R.string.non_shot_date));
			// Passes the inverse of the shot-date flag as the last argument; saveItemInfoIfNeeded
			// later compares the field's isAllowNoDate with that flag.
			mShotDateEditText.setDate(item != null ? item.getShotDate() : 0, true, !item.isShotDateFlagSet());
		} else {
			mShotDateEditText.setVisibility(View.GONE);
			shotDate.setVisibility(View.VISIBLE);
			// The label stays empty when the shot date is 0.
			shotDate.setText(item != null && item.getShotDate() != 0 ?
					DateUtil.formatDateTime(item.getShotDate(), true) : null);
		}
	}

	/**
	 * Shared completion for the comment and shot date tasks: counts the request down, closes the
	 * progress dialog at zero, and on failure re-renders the date in shot date mode and shows an
	 * error if resumed. On success it branches on the returned method name.
	 */
	private void onResultChangeItem(ApiResult.ResultCode resultCode, String method, ResUpdateInfo resAPI, int mode) {
		mRequestCount--;
		// Keeps a callback arriving after onPause has reset the counter from driving it below
		// zero.
		if (mRequestCount < 0) {
			mRequestCount = 0;
		}
		if (mRequestCount == 0) {
			FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS_ITEM_INFO);
			MyptApplication.setFlag(true);
		}
		// A failed write ends here, without a toast or a reload.
		if (ApiResult.ResultCode.SUCCESS != resultCode) {
			if (isResumed()) {
				if (mode == CHANGE_ITEM_MODE_SHOT_DATE) {
					initializeShotDateText();
				}
				ErrorDialogs.showErrorDialogForType(getContext(),
						getParentFragmentManager(), resultCode);
			}
			return;
		}

		switch (method) {
			// Success path: stops if the album reports itself loaded or other requests are still
			// pending; otherwise toasts, invalidates shot date caches in shot date mode, and
			// reloads the item by the id the response carries.
			case "NSSCS00001":
				if (album.isLoaded()) {
					return;
				}
				// リクエストしたAPIが全て完了してない場合には無視する
				if (mRequestCount != 0) {
					return;
				}
				Toast.makeText(getActivity(), getString(R.string.renamed), Toast.LENGTH_SHORT).show();
				if (mode == CHANGE_ITEM_MODE_SHOT_DATE) {
					onResultChangeShotDate((ResUpdateShotDate) resAPI);
				}
				getItemInfo(resAPI.getItemId());
				break;
			// These four method names show an auto-dismissing file-not-found message instead of
			// the generic error dialog.
			case "NSERO01201":
			case "NSERO01202":
			case "NSERO01203":
			case "NSERO04802":
				if (isResumed()) {
					if (mode == CHANGE_ITEM_MODE_SHOT_DATE) {
						initializeShotDateText();
					}
					AutoDismissMessageDialogFragment dialogFragment = AutoDismissMessageDialogFragment.newInstance(new AutoDismissMessageDialogFragmentInfo(
							AutoDismissMessageDialogFragmentInfo.BaseInfo.ERROR_FILE_NOT_FOUND), this, 0);
					dialogFragment.show(getParentFragmentManager(), null);
				}
				break;
			default:
				// Forcing the counter to zero lets the next save start at once even if other
				// requests from the same save are still pending.
				mRequestCount = 0;
				if (isResumed()) {
					if (mode == CHANGE_ITEM_MODE_SHOT_DATE) {
						initializeShotDateText();
					}
					ErrorDialogs.showApiErrorDialogByName(this, method, 0, true);
				}
				break;
		}
	}

	/**
	 * Invalidates cached groups affected by a new shot date, first the group keyed by the returned
	 * date at the current album's depth, then by album type: a date group also clears its grouped
	 * view and the parent date list, a date list only clears its grouped view, and the unfiled
	 * view drops its own group.
	 */
	private void onResultChangeShotDate(ResUpdateShotDate resAPI) {
		int rootListType = AlbumList.ViewType.depthOf(album.getType());
		DataCache.getCacheStore().invalidateGroupAlbumByMode(
				String.valueOf(resAPI.getShotDate()),
				rootListType);
		if (album.getType() == AlbumList.ViewType.ShotDate ||
				album.getType() == AlbumList.ViewType.NonshotDate) {
			GalleryViewHelper.clearGroupedView(album);
			DataCache.getCacheStore().invalidateGroupAlbum(album.getParentId()); // 日付一覧
		} else if (album.getType() == AlbumList.ViewType.ShotDateList ||
				album.getType() == AlbumList.ViewType.ShotYearDateList ||
				album.getType() == AlbumList.ViewType.ShotYearMonthDateList ||
				album.getType() == AlbumList.ViewType.NonshotDateList ||
				album.getType() == AlbumList.ViewType.NonshotYearDateList ||
				album.getType() == AlbumList.ViewType.NonshotYearMonthDateList) {
			GalleryViewHelper.clearGroupedView(album);
		} else if (album.getType() == AlbumList.ViewType.UnfindAlbumItems) {
			DataCache.getCacheStore().invalidateGroupAlbumByMode(AlbumList.ItemKind.UnfindAlbumItems.getValue(), 0);
		}
		// Root sections are refreshed whatever the album type.
		refreshRootListSections();
	}

	/**
	 * Drops the all-items group and, for normal and shared albums, the parent album group so their
	 * listings reload.
	 */
	private void refreshRootListSections() {
		DataCache.getCacheStore().invalidateGroupAlbum(AlbumList.ItemKind.AllItemList.getValue());
		if (album.getType().equals(AlbumList.ViewType.Album) || album.getType().equals(AlbumList.ViewType.SharedAlbum)) {
			DataCache.getCacheStore().invalidateGroupAlbum(album.getParentId());
		}
	}

	/**
	 * Sizes the panel for its slide direction. Example: a 1080 px wide phone gets 540 px; on a
	 * tablet 1080 / 5 is integer 216, times 2f gives 432 px.
	 */
	private void setItemInfoSize(String direction) {
		if (direction.equals("from_right_to_left")) {
			// アイテムインフォを開く方向が右から左のとき
			mItemInfoHeight = 0;
			mItemInfoWidth = ScreenUtil.getScreenWidth() / 2;
			if (mIsTablet) {
				mItemInfoWidth = (int) (ScreenUtil.getScreenWidth() / 5 * 2f);
			}
			mLayout.getLayoutParams().width = mItemInfoWidth;
		} else {
			// アイテムインフォを縦方向に開くとき
			mItemInfoWidth = 0;
			// Vertical panels take half the screen height and have their x reset to 0.
			mItemInfoHeight = ScreenUtil.getScreenHeight() / 2;
			mLayout.setX(0);
			mLayout.getLayoutParams().height = mItemInfoHeight;
		}
		// Needed because the layout params were changed in place, which alone does not trigger a
		// new layout.
		mLayout.requestLayout();
	}

	/**
	 * Copies every field of the current item into the views, or blanks them all when item is null;
	 * coded values go through enum lookups and fall back to raw text or empty text.
	 */
	private void updateItemInfo() {
		// 閲覧数と拍手数をセット
		String view2 = item != null ? item.getViewCount() : null;
		String like2 = item != null ? item.getLikeCount() : null;
		// The view and like counts show only when both are present; one missing hides the whole
		// block.
		if (view2 != null && like2 != null) {
			mLayout.findViewById(R.id.count_block).setVisibility(View.VISIBLE);
			((TextView) (mLayout.findViewById(R.id.browsingNumber))).setText(view2);
			((TextView) (mLayout.findViewById(R.id.clappingNumber))).setText(like2);
		} else {
			mLayout.findViewById(R.id.count_block).setVisibility(View.GONE);
		}
		// タイトルをセット
		mTitleEditText.setText(item != null ? item.getCaption() : null);
		// Must follow the title setText, which fires mWatcher and may check the box; this puts
		// back the item's own flag. Example: title "Beach" with auto-check on checks the box, then
		// this restores false if the item's flag is false.
		mUseFileNameCheckBox.setChecked(item != null ? item.isCaptionFlag() : false);
		// 説明をセット
		mCommentEditText.setText(item != null ? item.getComment() : null);
		// キーワードをセット
		mTagEditText.setText(item != null ? item.getTag() : null);
		// 評価をセット
		mRating.setRating(item != null ? item.getRating() : 0);
		// ファイル名をセット
		((TextView) (mLayout.findViewById(R.id.file_name))).setText(item != null ? item.getPlaybackFileName() : null);
		// 撮影日時をセット
		initializeShotDateText();
		// アップロード日時をセット
		((TextView) (mLayout.findViewById(R.id.uploaded_date))).setText(item != null && item.getUploadDate() != 0 ?
				DateUtil.formatDateTime(item.getUploadDate(), false) : null);
		// ファイルサイズをセット
		((TextView) (mLayout.findViewById(R.id.file_size))).setText(item != null && item.getFileSize() > 0 ?
				ValueFormatter.formatFileSize(item.getFileSize(), false) : null);
		// 画像サイズをセット
		((TextView) (mLayout.findViewById(R.id.image_size))).setText(item != null
				&& item.getResW() > 0 && item.getResH() > 0 ?
				item.getResW() + "x" + item.getResH() : null);
		// カメラ名をセット
		((TextView) (mLayout.findViewById(R.id.camera))).setText(item != null ? item.getModel() : null);
		// メーカー名をセット
		((TextView) (mLayout.findViewById(R.id.maker))).setText(item != null ? item.getMake() : null);
		// レンズ名をセット
		((TextView) (mLayout.findViewById(R.id.lens))).setText(item != null ? item.getLensName() : null);
		// F値をセット
		((TextView) (mLayout.findViewById(R.id.f_number))).setText(
				item != null ? ValueFormatter.formatAperture(item.getFNumber(), true) : null);
		// 露出時間(シャッタースピード）をセット
		((TextView) (mLayout.findViewById(R.id.shutter_speed))).setText(item != null ? item.getExposureTime() : null);
		// 焦点距離をセット
		((TextView) (mLayout.findViewById(R.id.focal_length))).setText(
				item != null ? ValueFormatter.formatFocalLength(item.getFocalLength()) : null);
		// ISO値をセット
		((TextView) (mLayout.findViewById(R.id.iso))).setText(item != null ? item.getIso() : null);
		// 露出補正値をセット
		if (item != null) {
			String value = ValueFormatter.formatExposure(item.getExposureBiasValue());
			((TextView) (mLayout.findViewById(R.id.exposure_bias_value))).setText(value);
		} else {
			((TextView) (mLayout.findViewById(R.id.exposure_bias_value))).setText(null);
		}
		// シーンモードをセット
		PhotoItem.SceneMode scene = PhotoItem.SceneMode.fromCode(item != null ? item.getDigitalImageProgramMode() : null);
		if (scene != null) {
			((TextView) (mLayout.findViewById(R.id.scene_mode))).setText(scene.getNameResId());
		} else {
			((TextView) (mLayout.findViewById(R.id.scene_mode))).setText(null);
		}
		// AFエリアモードをセット
		PhotoItem.FocusMode focus = PhotoItem.FocusMode.fromCode(item != null ? item.getAfAreaMode() : null);
		if (focus != null) {
			((TextView) (mLayout.findViewById(R.id.af_area_mode))).setText(focus.getNameResId());
		} else {
			((TextView) (mLayout.findViewById(R.id.af_area_mode))).setText(null);
		}
		// 測光モードをセット
		PhotoItem.MeteringMode metering = PhotoItem.MeteringMode.fromCode(item != null ? item.getMeteringMode() : null);
		if (metering != null) {
			((TextView) (mLayout.findViewById(R.id.metering_mode))).setText(metering.getNameResId());
		} else {
			((TextView) (mLayout.findViewById(R.id.metering_mode))).setText(null);
		}
		// ホワイトバランスをセット
		String whiteBalanceSource = item != null ? item.getWhiteBalance() : null;
		// A known white balance code shows its resource name; an unknown code ending in "K", such
		// as "5200K", is shown as is; anything else stays empty.
		if (whiteBalanceSource != null) {
			PhotoItem.WhiteBalance whiteBalance = PhotoItem.WhiteBalance.fromCode(whiteBalanceSource);
			if (whiteBalance != null) {
				((TextView) (mLayout.findViewById(R.id.white_balance))).setText(whiteBalance.getNameResId());
			} else if ("K".equals(whiteBalanceSource.substring(whiteBalanceSource.length() - 1))) {
				((TextView) (mLayout.findViewById(R.id.white_balance))).setText(whiteBalanceSource);
			} else {
				((TextView) (mLayout.findViewById(R.id.white_balance))).setText(null);
			}
		} else {
			((TextView) (mLayout.findViewById(R.id.white_balance))).setText(null);
		}
		// フラッシュの有無
		StringBuilder flash = new StringBuilder();
		// -1 marks a missing flash value and skips the whole decoding.
		int flashValue = item != null && item.getFlash() != null ? Integer.valueOf(item.getFlash()) : -1;
		// Example: 0x58 passes the mask, 0x40 adds red-eye, and 0x58 & 0x18 = 0x18 adds auto
		// luminescence on a second line.
		if (flashValue != -1 && (flashValue & FLASH_FLAG_ALL) != 0) {
			if ((flashValue & FLASH_RED_EYE_REDUCTION) != 0) {
				flash.append(getString(R.string.flash_red_eye_reduction));
			}
			// Switches on the two mode bits only: 0x08 forced on, 0x10 forced off, 0x18 auto; 0
			// adds nothing. Example: 0x49 gives red-eye plus forced luminescence.
			switch (flashValue & FLASH_AUTO_LUMINESCENCE) {
				case FLASH_FORCE_LUMINESCENCE:
					if (flash.length() > 0) {
						flash.append(BR);
					}
					flash.append(getString(R.string.flash_force_luminescence));
					break;
				case FLASH_FORCE_NON_LUMINESCENCE:
					if (flash.length() > 0) {
						flash.append(BR);
					}
					flash.append(getString(R.string.flash_force_non_luminescence));
					break;
				case FLASH_AUTO_LUMINESCENCE:
					if (flash.length() > 0) {
						flash.append(BR);
					}
					flash.append(getString(R.string.flash_auto_luminescence));
					break;
			}
		}
		((TextView) (mLayout.findViewById(R.id.flash))).setText(flash.toString());
		flash.setLength(0);
		// アクティブD-ライティングをセット
		PhotoItem.ActiveDLighting adLighting = PhotoItem.ActiveDLighting.fromCode(item != null ? item.getActiveDLighting() : null);
		if (adLighting != null) {
			((TextView) (mLayout.findViewById(R.id.active_d_lighting))).setText(adLighting.getNameResId());
		} else {
			((TextView) (mLayout.findViewById(R.id.active_d_lighting))).setText(null);
		}
		// ピクチャーコントロールをセット
		PhotoItem.PictureStyleAlt style = PhotoItem.PictureStyleAlt.fromCode(item != null ? item.getPcFullName() : null);
		if (style != null) {
			((TextView) (mLayout.findViewById(R.id.picture_control))).setText(style.getNameResId());
		} else {
			((TextView) (mLayout.findViewById(R.id.picture_control))).setText(item != null ? item.getPcFullName() : null);
		}
		// ベースをセット
		PhotoItem.PictureStyle baseStyle = PhotoItem.PictureStyle.fromCode(item != null ? item.getPcBaseName() : null);
		if (baseStyle != null) {
			((TextView) (mLayout.findViewById(R.id.base))).setText(baseStyle.getNameResId());
		} else {
			((TextView) (mLayout.findViewById(R.id.base))).setText(item != null ? item.getPcBaseName() : null);
		}
		// クイック調整をセット
		((TextView) (mLayout.findViewById(R.id.quick_setting))).setText(item != null ? item.getPcQuickSetting() : null);
		// 緯度をセット
		String latitude = item != null ? item.getDispLatitude() : null;
		// The last character is the hemisphere: "N" picks the north format, anything else the
		// southern one, and the rest is the format argument. Example: "35.68N" formats "35.68" as
		// north latitude.
		if (latitude != null) {
			int formatId = R.string.north_latitude;
			if (!"N".equals(latitude.substring(latitude.length() - 1))) {
				formatId = R.string.sourthern_latitude;
			}
			((TextView) (mLayout.findViewById(R.id.latitude))).setText(
					getString(formatId, latitude.substring(0, latitude.length() - 1)));
		} else {
			((TextView) (mLayout.findViewById(R.id.latitude))).setText(null);
		}
		// 経度をセット
		String longitude = item != null ? item.getDispLongitude() : null;
		// Same rule for longitude: "E" picks east, anything else west.
		if (longitude != null) {
			int formatId = R.string.east_longitude;
			if (!"E".equals(longitude.substring(longitude.length() - 1))) {
				formatId = R.string.west_longitude;
			}
			((TextView) (mLayout.findViewById(R.id.longitude))).setText(
					getString(formatId, longitude.substring(0, longitude.length() - 1)));
		} else {
			((TextView) (mLayout.findViewById(R.id.longitude))).setText(null);
		}
		// 高度をセット
		if (item != null && item.getAltitude() != null) {
			// Altitude is inserted unchanged into the meter format string.
			String value = getString(R.string.meter, item.getAltitude());
			((TextView) (mLayout.findViewById(R.id.altitude))).setText(value);
		} else {
			((TextView) (mLayout.findViewById(R.id.altitude))).setText(null);
		}
		// 方向をセット
		PhotoItem.CompassDirection direction = PhotoItem.CompassDirection.fromCode(item != null ? item.getDirection() : null);
		if (direction != null) {
			((TextView) (mLayout.findViewById(R.id.direction))).setText(direction.getNameResId());
		} else {
			((TextView) (mLayout.findViewById(R.id.direction))).setText(null);
		}
		// 場所をセット
		((TextView) (mLayout.findViewById(R.id.poi))).setText(item != null ? item.getPlaceName() : null);
	}

	/**
	 * Fetches one item's info asynchronously and, on exactly one result, rebuilds the album from
	 * its type and key, merges the info into the current item and redraws. Called after writes
	 * finish; errors are shown only while resumed.
	 */
	protected void getItemInfo(String itemId) {
		List<String> itemIds = new ArrayList<>();
		itemIds.add(itemId);
		ItemInfoTask task = new ItemInfoTask(itemIds, ImageSize.getDefault());
		task.setCallback(new ItemInfoTask.ItemsListener() {
			@Override
			public void onResult(ApiResult.ResultCode resultCode, List<ItemInfo> items) {
				if (ApiResult.ResultCode.SUCCESS != resultCode) {
					if (isResumed()) {
						ErrorDialogs.showErrorDialogForType(getContext(),
								getParentFragmentManager(), resultCode);
					}
					return;
				}
				if (items.size() == 1) {
					album = AlbumList.of(album.getType(), album.getKey());
					MyPhotoItemInfoFragment.this.item.applyInfo(items.get(0));
					updateItemInfo();
				}
			}

			@Override
			public void onResult(ApiResult.ResultCode resultCode, String method, NisAPIResponse nisAPIResponse) {
			}
		});
		ItemInfoTask.enqueue(task);
	}

	/**
	 * Blanks the panel; later saves return early because item is null.
	 */
	public void clearItemInfo() {
		item = null;
		updateItemInfo();
	}

	/**
	 * Slides the panel from its resting place out by its own width or height, and hides the
	 * fragment only in onAnimationEnd, so onHiddenChanged fires after the slide. The keyboard is
	 * hidden at once; onCreateView passes 0 to jump straight to hidden.
	 */
	public void hideItemInfo(long duration) {
		Animator animator = mItemInfoWidth != 0 ?
				ObjectAnimator.ofFloat(mLayout, "translationX", 0, mItemInfoWidth) :
				ObjectAnimator.ofFloat(mLayout, "translationY", 0, mItemInfoHeight);
		animator.setDuration(duration);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				getParentFragmentManager()
						.beginTransaction()
						.hide(MyPhotoItemInfoFragment.this)
						.commit();
			}
		});
		animator.start();

		hideSoftInput(mTitleEditText);
		hideSoftInput(mCommentEditText);
		hideSoftInput(mTagEditText);
	}

	/**
	 * Consumes the back key only while resumed and visible; the slide-out starts before the save,
	 * and both read the views, which remain intact during the animation.
	 */
	@Override
	public boolean onBackPressed() {
		boolean result = false;
		if (isResumed() && !isHidden()) {
			hideItemInfo(ANIMATION_DURATION);
			saveItemInfoIfNeeded();
			result = true;
		}
		return result;
	}

	/**
	 * Records the focused view id, then rebuilds the view by detaching and reattaching;
	 * commitAllowingStateLoss allows this after state is saved. The transaction is only scheduled,
	 * so applyDialogDate still acts on the current date field.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// フォーカス中のビューのIDを保存してから、レイアウトを作り直す
		mSavedInstanceState = new Bundle();
		View focusedView = getView().findFocus();
		if (focusedView != null && focusedView.getId() != View.NO_ID) {
			mSavedInstanceState.putInt(STATE_KEY_FOCUSED_ID, focusedView.getId());
		}
		getParentFragmentManager()
				.beginTransaction()
				.detach(this)
				.attach(this)
				.commitAllowingStateLoss();
		if (mShotDateEditText != null) {
			mShotDateEditText.applyDialogDate();
		}
	}

	/**
	 * Reads the tablet flag and builds the album from the arguments; auto-check starts on for a
	 * fresh fragment and comes from the bundle on recreation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIsTablet = getResources().getBoolean(R.bool.is_tablet);
		album = AlbumList.of(
				AlbumList.ViewType.fromOrdinal(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE,
						AlbumList.ViewType.Album.ordinal())),
				getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
		mIsAutoCheckOn = savedInstanceState != null ? savedInstanceState.getBoolean(STATE_KEY_IS_AUTO_CHECK_ON) : true;
	}

	/**
	 * Inflates the panel, wires its controls and, when recreated, restores the item from DataCache
	 * by saved id and re-hides it if it was hidden. A fresh fragment shows nothing until
	 * setItemInfo runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.fragment_item_info, container, false);
		(mLayout.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideItemInfo(ANIMATION_DURATION);
				saveItemInfoIfNeeded();
			}
		});

		mTitleEditText = mLayout.findViewById(R.id.title);
		mUseFileNameCheckBox = mLayout.findViewById(R.id.checkBox);
		// Any tap on the box turns auto-check off for the rest of this fragment's life, so later
		// title edits no longer check it.
		mUseFileNameCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsAutoCheckOn) {
					mIsAutoCheckOn = false;
				}
			}
		});
		mTitleEditText.addTextChangedListener(mWatcher);
		mTagEditText = mLayout.findViewById(R.id.tag);
		mCommentEditText = mLayout.findViewById(R.id.comment);
		mRating = mLayout.findViewById(R.id.rating);
		// Shared albums show the rating without letting the user change it.
		if (AlbumList.ViewType.SharedAlbum.equals(album.getType())) {
			mRating.setIsIndicator(true);
		}
        // The date field routes its picker dialog back to this fragment with
        // REQUEST_CODE_DIALOG_DATE_PICK.
        mShotDateEditText = (DatePickEditText) mLayout.findViewById(R.id.shooting_date_edit_text);
		mShotDateEditText.setTargetFragment(this);
		mShotDateEditText.setRequestCode(REQUEST_CODE_DIALOG_DATE_PICK);
		mShotDateEditText.setFormatMode(0);
		mShotDateEditText.setDatePickDialogTag(calledId);

		String itemId;
		if (savedInstanceState != null) {
			// Restore saved from previous state
			if (savedInstanceState.containsKey(STATE_KEY_ITEM_ID)) {
				itemId = savedInstanceState.getString(STATE_KEY_ITEM_ID);
				item = DataCache.getCacheStore().getItem(itemId);
				item.applyInfo(DataCache.getCacheStore().getItemInfo(item.getItemId()));
			}
			if (savedInstanceState.getBoolean(STATE_KEY_IS_HIDDEN)) {
				hideItemInfo(0);
			}
			// onCreateView(または復旧処理)が終わったのでクリアする
			mSavedInstanceState = null;
		}
		if (item != null) {
			updateItemInfo();
		}
		return mLayout;
	}

	/**
	 * Shows the future-date message when asked to validate, but applies the picked date to the
	 * field in every case.
	 */
	@Override
	public void onDateSet(long dateTime, boolean convertFormat, boolean validateNoDate) {
		if (validateNoDate) {
			MessageDialogFragmentInfo info = new MessageDialogFragmentInfo(MessageDialogFragmentInfo.BaseInfo.SELECT_FUTURE_DATE);
			MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(info, this, REQUEST_SELECT_FUTURE_DATE);
			dialogFragment.show(getParentFragmentManager(), null);
		}
		mShotDateEditText.setDateAndText(dateTime, convertFormat, false);
	}

	@Override
	public void onDialogResult(MessageDialogFragment dialog, int requestCode, int resultCode, Bundle data) {
		if (resultCode == 0 && requestCode == REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN) {
			FragmentUtil.logout(getActivity());
		}
	}

	/**
	 * Resizes and refreshes the menu when shown while resumed, and tells the listener; close
	 * notifications arrive after the slide-out because the hide is committed in onAnimationEnd,
	 * while open notifications come as the show transaction runs.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (isResumed()) {
			if (!hidden) {
				setItemInfoSize(mDirection);
			}
			getActivity().supportInvalidateOptionsMenu();
		}
		if (mListner != null && !hidden) {
			mListner.onItemInfoOpenEnd(mListnerId);
		}
		if (mListner != null && hidden) {
			mListner.onItemInfoCloseEnd(mListnerId);
		}
	}

	/**
	 * Cancels all pending item info and image loads, unregisters from the dispatcher, closes both
	 * progress dialogs and resets the request count, so late write results no longer drive this
	 * instance's dialogs.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (!isDetached()) {
			ItemInfoTask.cancelAll();
			ImageLoadTask.cancelAll();
			RequestDispatcher.getInstance().removeListener(this);
			// 残っているプログレスダイアログを閉じる
			Fragment prefragment = getParentFragmentManager().findFragmentByTag("TAG_PROGRESS");
			if (prefragment != null) {
				((ProgressDialogFragment) prefragment).dismissAllowingStateLoss();
			}
			prefragment = getParentFragmentManager().findFragmentByTag(TAG_PROGRESS_ITEM_INFO);
			if (prefragment != null) {
				((ProgressDialogFragment) prefragment).dismissAllowingStateLoss();
			}
			mRequestCount = 0;
		}
	}

	/**
	 * Re-sizes on every resume, which needs mDirection already set.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getActivity().supportInvalidateOptionsMenu();
		setItemInfoSize(mDirection);
	}

	/**
	 * Saves only the item id, hidden state and auto-check flag; view contents are rebuilt from
	 * DataCache.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (item != null) {
			outState.putString(STATE_KEY_ITEM_ID, item.getItemId());
		}
		outState.putBoolean(STATE_KEY_IS_HIDDEN, isHidden());
		outState.putBoolean(STATE_KEY_IS_AUTO_CHECK_ON, mIsAutoCheckOn);
	}

	/**
	 * Completion of the title, flag and rating write. Example: title and tags both changed gives a
	 * count of 2; this result brings it to 1 without dismissing or toasting, and the later one
	 * closes the dialog, toasts and reloads. Errors are shown only by the last result.
	 */
	@Override
	public void onSetItemInfoEnd(RequestDispatcher dispatcher, MediaObject object, MediaItem item,
								 String message, boolean checked, int value, int errorCode) {
		--mRequestCount;
		if (mRequestCount == 0) {
			FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS_ITEM_INFO);
			MyptApplication.setFlag(true);
		}
		if (errorCode != 0) {
			if (mRequestCount == 0 && isResumed()) {
				ErrorDialogs.showApiErrorDialog(this, errorCode, 0, true);
			}
			return;
		}
		if (mRequestCount == 0) {
			Toast.makeText(getActivity(), getString(R.string.renamed), Toast.LENGTH_SHORT).show();
		}
		// Invalidates the group keyed by the returned value at the current album's depth, then
		// clears rating views by album type.
		int rootListType = AlbumList.ViewType.depthOf(album.getType());
		DataCache.getCacheStore().invalidateGroupAlbumByMode(
				String.valueOf(value),
				rootListType);
		if (album.getType() == AlbumList.ViewType.Rating) {
			GalleryViewHelper.clearGroupedView(album);
			DataCache.getCacheStore().invalidateGroupAlbum(album.getParentId()); // rating list
		} else if (album.getType() == AlbumList.ViewType.RatingList) {
			GalleryViewHelper.clearGroupedView(album);
		} else if (album.getType() == AlbumList.ViewType.UnfindAlbumItems) {
			DataCache.getCacheStore().invalidateGroupAlbumByMode(AlbumList.ItemKind.UnfindAlbumItems.getValue(), 0);
		}
		refreshRootListSections();
		if (album.isLoaded()) {
			return;
		}
		// リクエストしたAPIが全て完了してない場合には無視する
		if (mRequestCount != 0) {
			return;
		}
		// item here is the MediaItem parameter, not the field, so the reload uses its key.
		getItemInfo(item.getKey());
	}

	/**
	 * Completion of the tag write; counting, dialog and error handling match onSetItemInfoEnd.
	 */
	@Override
	public void onSetItemTagsEnd(RequestDispatcher dispatcher, MediaObject object, MediaItem item, String errorMessage, int errorCode) {
		--mRequestCount;
		if (mRequestCount == 0) {
			FragmentUtil.dismissDialogFragment(getParentFragmentManager(), TAG_PROGRESS_ITEM_INFO);
			MyptApplication.setFlag(true);
		}
		if (errorCode != 0) {
			if (mRequestCount == 0 && isResumed()) {
				ErrorDialogs.showApiErrorDialog(this, errorCode, 0, true);
			}
			return;
		}
		if (mRequestCount == 0) {
			Toast.makeText(getActivity(), getString(R.string.renamed), Toast.LENGTH_SHORT).show();
		}
		int rootListType = AlbumList.ViewType.depthOf(album.getType());
		if (item.getExtension() != null) {
			// Each comma-separated tag's group is invalidated; split with limit 0 drops trailing
			// empty strings, so "sea,sunset," yields two tags.
			String[] tags = item.getExtension().split(",", 0);
			for (String tag : tags) {
				DataCache.getCacheStore().invalidateGroupAlbumByMode(
						tag,
						rootListType);
			}
		}
		if (album.getType() == AlbumList.ViewType.Tag) {
			GalleryViewHelper.clearGroupedView(album);
			DataCache.getCacheStore().invalidateGroupAlbum(album.getParentId()); // tag list
		} else if (album.getType() == AlbumList.ViewType.TagList) {
			GalleryViewHelper.clearGroupedView(album);
		} else if (album.getType() == AlbumList.ViewType.UnfindAlbumItems) {
			DataCache.getCacheStore().invalidateGroupAlbumByMode(AlbumList.ItemKind.UnfindAlbumItems.getValue(), 0);
		}
		if (album.isLoaded()) {
			return;
		}
		// リクエストしたAPIが全て完了してない場合には無視する
		if (mRequestCount != 0) {
			return;
		}
		getItemInfo(item.getKey());
	}

	/**
	 * Restores the focus recorded in onConfigurationChanged once, then drops it so later starts
	 * leave focus alone.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// onConfigurationChanged()で保存したフォーカスを復元する
		if (mSavedInstanceState != null) {
			View v = getView();
			int focusedId = mSavedInstanceState.getInt(STATE_KEY_FOCUSED_ID, View.NO_ID);
			if (focusedId != View.NO_ID) {
				View focusedView = v.findViewById(focusedId);
				if (focusedView != null) {
					focusedView.requestFocus();
				}
			}
			// 復元は一度だけ行うのでnullにする
			mSavedInstanceState = null;
		}
	}

	/**
	 * Compares the edited views with the item and sends one request per changed part: title with
	 * flag and rating, tags, comment and shot date. Does nothing when the item is missing or not
	 * loaded, or while earlier requests are pending.
	 */
	public void saveItemInfoIfNeeded() {
		if (item == null || !item.isInfoLoaded()) {
			return;
		}
		if (mRequestCount != 0) {
			return;
		}

		// Trimmed text is written back, which fires mWatcher and can check the box before the flag
		// comparison below.
		mTitleEditText.setText(TextTrimmer.trimSpaces(mTitleEditText.getText().toString()));
		mTagEditText.setText(TextTrimmer.trimSpaces(mTagEditText.getText().toString()));

		boolean isTitleChanged;
		// Empty and null count as equal, so an empty field against a null caption is no change.
		if (TextUtils.isEmpty(mTitleEditText.getText())
				&& TextUtils.isEmpty(item.getCaption()) ||
				TextUtils.equals(mTitleEditText.getText().toString(), item.getCaption())) {
			isTitleChanged = false;
		} else {
			isTitleChanged = true;
		}
		if (!isTitleChanged) {
			// The flag and rating travel in the same request as the title, so a difference in
			// either counts as a title change; the rating float is truncated, 3.5 becoming 3.
			if ((mUseFileNameCheckBox.isChecked() != item.isCaptionFlag()) ||
					(int) mRating.getRating() != item.getRating()) {
				isTitleChanged = true;
			}
		}

		boolean isTagChanged;
		if (TextUtils.isEmpty(mTagEditText.getText())
				&& TextUtils.isEmpty(item.getTag()) ||
				TextUtils.equals(mTagEditText.getText().toString(), item.getTag())) {
			isTagChanged = false;
		} else {
			isTagChanged = true;
		}

		boolean isCommentChanged;
		if (TextUtils.isEmpty(mCommentEditText.getText())
				&& TextUtils.isEmpty(item.getComment()) ||
				TextUtils.equals(mCommentEditText.getText().toString(), item.getComment())) {
			isCommentChanged = false;
		} else {
			isCommentChanged = true;
		}
		boolean isShotDateChanged;
		String strDate = mShotDateEditText.getText().toString();
		// Applies only to items in date-edit mode; counts as changed when the text is not the
		// no-date string and the day key differs, or when the item's flag equals the field's
		// isAllowNoDate.
		if (item.isDateUnchanged() && (!TextUtils.equals(strDate, getString(R.string.non_shot_date)) &&
				DateUtil.toDateKey(mShotDateEditText.getDateTime(), true) != DateUtil.toDateKey(item.getShotDate(), true) ||
				item.isShotDateFlagSet() == mShotDateEditText.isAllowNoDate())) {
			isShotDateChanged = true;
		} else {
			isShotDateChanged = false;
		}
		BaseListItem dir = BaseListItem.createForType(65539, album.getParentId());
		api.request.PhotoItem file = new api.request.PhotoItem(item.getItemId());

		// Any change sets the application flag before the first request starts.
		if (isTitleChanged || isTagChanged || isCommentChanged || isShotDateChanged) {
			MyptApplication.setFlag(true);
		}

		// The count is zero on entry, so a title change always opens the progress dialog and
		// unloads the album first.
		if (isTitleChanged) {
			ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(this, 0, true);
			fragment.show(getParentFragmentManager(), TAG_PROGRESS_ITEM_INFO);
			++mRequestCount;

			album.unload();
			RequestDispatcher.getInstance()
					.setItemInfo(dir, file, mTitleEditText.getText().toString(),
							mUseFileNameCheckBox.isChecked(), (int) mRating.getRating(), this);
		}
		// Later parts open the dialog and unload the album only if no earlier part did in this
		// call, so one dialog covers the whole save.
		if (isTagChanged) {
			if (mRequestCount == 0) {
				ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(this, 0, true);
				fragment.show(getParentFragmentManager(), TAG_PROGRESS_ITEM_INFO);

				album.unload();
			}
			++mRequestCount;

			RequestDispatcher.getInstance()
					.setItemTags(dir, file, mTagEditText.getText().toString(), this);
		}
		if (isCommentChanged) {
			if (mRequestCount == 0) {
				ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(this, 0, true);
				fragment.show(getParentFragmentManager(), TAG_PROGRESS_ITEM_INFO);

				album.unload();
			}
			++mRequestCount;

			// Result goes through onResultChangeItem in comment mode, with the response cast to
			// ResUpdateInfo.
			updateCommentLogic = new UpdateCommentTask(item.getItemId(), mCommentEditText.getText().toString());
			updateCommentLogic.setCallback(new ApiTask.Callback() {
				@Override
				public void onResult(ApiResult.ResultCode resultCode, String method, NisAPIResponse resAPI) {
					onResultChangeItem(resultCode, method, (ResUpdateInfo) resAPI, CHANGE_ITEM_MODE_COMMENT);
				}
			});
			updateCommentLogic.execute();
		}
		if (isShotDateChanged) {
			if (mRequestCount == 0) {
				ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(this, 0, true);
				fragment.show(getParentFragmentManager(), TAG_PROGRESS_ITEM_INFO);

				album.unload();
			}
			++mRequestCount;

			List<String> ids = new ArrayList<>();
			ids.add(item.getItemId());
			updateShotDateLogic = new UpdateShotDateTask(ids, mShotDateEditText.getDateTime());
			updateShotDateLogic.setCallback(new ApiTask.Callback() {
				@Override
				public void onResult(ApiResult.ResultCode resultCode, String method, NisAPIResponse resAPI) {
					onResultChangeItem(resultCode, method, (ResUpdateInfo) resAPI, CHANGE_ITEM_MODE_SHOT_DATE);
				}
			});
			// A shot date change runs last; without one the date view is reset to the item's
			// original value.
			updateShotDateLogic.execute();
		} else {
			//初期状態の日付表示に戻す
			initializeShotDateText();
		}
	}

	/**
	 * Must run before onResume and showItemInfo, which read it.
	 */
	public void setDirection(String direction) {
		mDirection = direction;
	}

	/**
	 * Switches the panel to the cached instance of the given item; cached info fills the views at
	 * once, otherwise a progress dialog stays up while ItemInfoTask fetches it. Needs the views
	 * from onCreateView, since it hides the keyboard on them.
	 */
	public void setItemInfo(PhotoItem item) {
		hideSoftInput(mTitleEditText);
		hideSoftInput(mCommentEditText);
		hideSoftInput(mTagEditText);

		this.item = DataCache.getCacheStore().getItem(item.getItemId());
		ItemInfo info = DataCache.getCacheStore().getItemInfo(item.getItemId());

		if (info != null) {
			this.item.applyInfo(info);
			updateItemInfo();
		} else {
			ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(this, 1);
			fragment.show(getParentFragmentManager(), "TAG_PROGRESS");

			List<String> itemIds = new ArrayList<>();
			itemIds.add(item.getItemId());
			ItemInfoTask task = new ItemInfoTask(itemIds, ImageSize.getDefault());
			task.setCallback(new ItemInfoTask.ItemsListener() {
				@Override
				public void onResult(ApiResult.ResultCode resultCode, String method, NisAPIResponse resAPI) {

				}

				@Override
				public void onResult(ApiResult.ResultCode resultCode, List<ItemInfo> items) {
					// Dismissed before checking the result, so the dialog closes on failure too.
					FragmentUtil.dismissDialogFragment(getParentFragmentManager(), "TAG_PROGRESS");
					if (ApiResult.ResultCode.SUCCESS != resultCode) {
						if (isResumed()) {
							ErrorDialogs.showErrorDialogForType(getContext(),
									getParentFragmentManager(), resultCode);
						}
						return;
					}
					if (items.size() == 1) {
						album = AlbumList.of(album.getType(), album.getKey());
						MyPhotoItemInfoFragment.this.item.applyInfo(items.get(0));
						updateItemInfo();
					}
				}
			});
			ItemInfoTask.enqueue(task);
		}
	}

	public void setItemInfoListener(OnItemInfoListener listener, int id) {
		mListner = listener;
		mListnerId = id;
	}

	/**
	 * Sizes and shows the fragment, scrolls to the top and slides in from the off-screen offset to
	 * 0; the axis follows mDirection, which agrees with the size just computed.
	 */
	public void showItemInfo(long duration) {
		setItemInfoSize(mDirection);
		getParentFragmentManager()
				.beginTransaction()
				.show(this)
				.commit();

		// 一番上にスクロールさせる
		((ScrollView) (mLayout.findViewById(R.id.scroll))).setScrollY(0);

		Animator animator = mDirection.equals("from_right_to_left") ?
				ObjectAnimator.ofFloat(mLayout, "translationX", mItemInfoWidth, 0) :
				ObjectAnimator.ofFloat(mLayout, "translationY", mItemInfoHeight, 0);
		animator.setDuration(duration);
		animator.start();
	}

	/**
	 * Callbacks carry the id given to setItemInfoListener so one listener can tell several panels
	 * apart.
	 */
	public interface OnItemInfoListener {
		void onItemInfoOpenEnd(int itemInfoId);

		void onItemInfoCloseEnd(int itemInfoId);
	}
}
