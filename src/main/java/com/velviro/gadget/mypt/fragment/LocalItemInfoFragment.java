/*
 * Shows a sliding panel with a local media item's file details and camera settings, read from
 * DataCache by type and key. The host builds it with newInstance and calls setDirection before the
 * fragment resumes. It then calls setItemInfo or clearItemInfo to fill the text views, and
 * showItemInfo or hideItemInfo to slide the panel in or out. The slide moves the layout by the
 * panel's own width or height, which setItemInfoSize computes on resume and on each show. A hide
 * ends in a fragment hide transaction, and onHiddenChanged then reports to the listener.
 */
package com.velviro.gadget.mypt.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.fragment.dialog.MessageDialogFragment;
import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;
import com.velviro.gadget.mypt.view.ScrollView;

import app.model3.LocalMediaItem;
import app.model2.MediaObject;
import app.util2.DateUtil;
import app.util2.ScreenUtil;
import app.util2.ValueFormatter;

public class LocalItemInfoFragment extends Fragment implements OnBackPressedListener, MessageDialogFragment.OnDialogResultListener {

    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";

    /**
     * In milliseconds, as passed to ObjectAnimator.setDuration by the close button and by
     * onBackPressed.
     */
    public static final long ANIMATION_DURATION = 200L;

    /**
     * Inclusive range of light source values that have an entry in wb_strings2; value n uses index
     * n - 1.
     */
    private static final int LIGHT_SOURCE_MIN = 1;
    private static final int LIGHT_SOURCE_MAX = 16;

    private static final int WHITE_BALANCE_AUTO = 0;
    private static final int WHITE_BALANCE_MANUAL = 1;

    /**
     * Mask over the red-eye bit and the two flash-mode bits; a flash value with none of these bits
     * set shows no flash text.
     */
    private static final int FLASH_FLAG_ALL = 88;
    private static final int FLASH_FORCE_LUMINESCENCE = 8;
    private static final int FLASH_FORCE_NON_LUMINESCENCE = 16;
    private static final int FLASH_AUTO_LUMINESCENCE = 24;
    private static final int FLASH_RED_EYE_REDUCTION = 64;

    private static final int REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN = 1;

    private static final String STATE_KEY_ITEM_TYPE = "STATE_KEY_ITEM_TYPE";
    private static final String STATE_KEY_ITEM_ID = "STATE_KEY_ITEM_ID";
    private static final String STATE_KEY_FOCUSED_ID = "STATE_KEY_FOCUSED_ID";
    private static final String STATE_KEY_IS_HIDDEN = "STATE_KEY_IS_HIDDEN";
    private static final String STATE_KEY_IS_AUTO_CHECK_ON = "STATE_KEY_IS_AUTO_CHECK_ON";

    /**
     * Goes between the red-eye line and the flash-mode line when both are shown.
     */
    private static final String BR = System.getProperty("line.separator");

    private static final String TAG_PROGRESS = "TAG_PROGRESS";

    private boolean mIsTablet;
    private Bundle mSavedInstanceState;
    private View mLayout;

    private String mDirection;
    private MediaObject mGroup;
    private LocalMediaItem mItem;
    /**
     * After setItemInfoSize exactly one of these two is nonzero, and hideItemInfo uses that to
     * choose the slide axis.
     */
    private int mItemInfoWidth;
    private int mItemInfoHeight;
    private OnItemInfoListener mListner;
    /**
     * Handed back unchanged in every listener callback.
     */
    private int mListnerId;

    private boolean mIsAutoCheckOn;

    /**
     * The hide animation now allowed to finish the hide; showItemInfo clears it so a cancelled
     * hide does not hide the fragment.
     */
    private Animator mHideAnimator;

    /**
     * Both callbacks fire from onHiddenChanged each time the hidden state changes, even when the
     * fragment is not resumed.
     */
    public interface OnItemInfoListener {
        abstract void onItemInfoOpenEnd(int listnerId);
        abstract void onItemInfoCloseEnd(int listnerId);
    }

    public LocalItemInfoFragment() {
    }

    public static LocalItemInfoFragment newInstance(final int type, final String groupId) {
        Bundle args = new Bundle(2);
        args.putInt(ARGUMENT_ITEM_GROUP_TYPE, type);
        args.putString(ARGUMENT_ITEM_GROUP_ID, groupId);
        LocalItemInfoFragment fragment = new LocalItemInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Right-to-left panels get a width: two fifths of the screen on tablets, using integer
     * division first (1080 gives 216 * 2 = 432), or half on phones (540). Other panels get half
     * the screen height and x reset to 0. The direction must not be null here, so setDirection has
     * to run before onResume or showItemInfo.
     */
    private void setItemInfoSize(final String direction) {
        if (direction.equals("from_right_to_left")) {
            mItemInfoWidth = mIsTablet ? (int) (ScreenUtil.getScreenWidth() / 5 * 2.0F) : ScreenUtil.getScreenWidth() / 2;
            mItemInfoHeight = 0;
            mLayout.getLayoutParams().width = mItemInfoWidth;
        } else {
            mItemInfoWidth = 0;
            mItemInfoHeight = ScreenUtil.getScreenHeight() / 2;
            mLayout.setX(0);
            mLayout.getLayoutParams().height = mItemInfoHeight;
        }
        mLayout.requestLayout();
    }

    /**
     * Every field is null-safe, so clearItemInfo blanks the panel. Dates of 0, sizes of 0 or less
     * and missing dimensions also show empty; 4000 by 3000 shows "4000x3000".
     */
    private void updateItemInfo() {
        TextView fileName = mLayout.findViewById(R.id.file_name);
        fileName.setText((mItem != null) ? mItem.getName() : null);
        TextView createDate = mLayout.findViewById(R.id.create_date);
        createDate.setText((mItem != null && mItem.getCreateDate() != 0L) ? DateUtil.formatDateTime(mItem.getCreateDate(), false) : null);
        TextView fileSize = mLayout.findViewById(R.id.file_size);
        fileSize.setText((mItem != null && mItem.getFileSize() > 0L) ? ValueFormatter.formatFileSize(mItem.getFileSize(), false) : null);
        TextView imageSize = mLayout.findViewById(R.id.image_size);
        imageSize.setText((mItem != null && mItem.getWidth() > 0 && mItem.getHeight() > 0) ? mItem.getWidth() + "x" + mItem.getHeight() : null);
        TextView camera = mLayout.findViewById(R.id.camera);
        camera.setText((mItem != null) ? mItem.getCameraModel() : null);
        TextView maker = mLayout.findViewById(R.id.maker);
        maker.setText((mItem != null) ? mItem.getMaker() : null);
        TextView lens = mLayout.findViewById(R.id.lens);
        lens.setText((mItem != null) ? mItem.getLens() : null);
        TextView fNumber = mLayout.findViewById(R.id.f_number);
        fNumber.setText((mItem != null) ? ValueFormatter.formatAperture(mItem.getFNumber(), true) : null);
        TextView shutterSpeed = mLayout.findViewById(R.id.shutter_speed);
        shutterSpeed.setText((mItem != null) ? ValueFormatter.formatShutter(mItem.getShutterSpeed(), true) : null);
        TextView focalLength = mLayout.findViewById(R.id.focal_length);
        focalLength.setText((mItem != null) ? ValueFormatter.formatFocalLength(mItem.getFocalLength()) : null);
        TextView exposureBias = mLayout.findViewById(R.id.exposure_bias_value);
        exposureBias.setText((mItem != null) ? ValueFormatter.formatExposure(mItem.getExposureBias()) : null);

        StringBuilder whiteBalance = new StringBuilder();
        // A white balance key wins over the numeric mode. The trimmed key is matched in wb_keys
        // and replaced by the title at the same index in wb_strings1; an unmatched key is shown as
        // is.
        String wbOriginal = (mItem != null && mItem.getWhiteBalanceKey() != null) ? mItem.getWhiteBalanceKey().trim() : null;
        int wbType = (mItem != null) ? mItem.getWhiteBalanceMode() : -1;
        if (!TextUtils.isEmpty(wbOriginal)) {
            String[] origins = getResources().getStringArray(R.array.wb_keys);
            String[] titles = getResources().getStringArray(R.array.wb_strings1);
            for (int i = 0; i < origins.length; i++) {
                if (origins[i].equals(wbOriginal)) {
                    wbOriginal = titles[i];
                    break;
                }
            }
            whiteBalance.append(wbOriginal);
        } else if (wbType == WHITE_BALANCE_AUTO)
            whiteBalance.append(getString(R.string.wb_auto));
        else if (wbType == WHITE_BALANCE_MANUAL) {
            // Reached only with a non-null item, since wbType is -1 otherwise. Light source 3, for
            // example, shows wb_strings2[2]; out-of-range values fall back to the generic manual
            // text.
            if (LIGHT_SOURCE_MIN <= mItem.getLightSource() && mItem.getLightSource() <= LIGHT_SOURCE_MAX)
                whiteBalance.append(getResources().getStringArray(R.array.wb_strings2)[mItem.getLightSource() - 1]);
            else
                whiteBalance.append(getString(R.string.wb_manual));
        }
        TextView wbValue = mLayout.findViewById(R.id.white_balance);
        wbValue.setText(whiteBalance.toString());
        // The builder is cleared and reused for the flash text.
        whiteBalance.setLength(0);

        // For example, 72 sets the red-eye bit (64), and 72 & 0x18 = 8 adds the forced-flash line
        // after a separator. A value of 24 yields only the auto line.
        int flashType = (mItem != null) ? mItem.getFlash() : -1;
        if (flashType != -1 && (flashType & FLASH_FLAG_ALL) != 0) {
            if ((flashType & FLASH_RED_EYE_REDUCTION) != 0)
                whiteBalance.append(getString(R.string.flash_red_eye_reduction));
            // Bits 3 and 4 hold the flash mode
            int flage = flashType & 0x18;
            if (flage == FLASH_FORCE_LUMINESCENCE) {
                if (whiteBalance.length() > 0)
                    whiteBalance.append(BR);
                whiteBalance.append(getString(R.string.flash_force_luminescence));
            } else if (flage == FLASH_FORCE_NON_LUMINESCENCE) {
                if (whiteBalance.length() > 0)
                    whiteBalance.append(BR);
                whiteBalance.append(getString(R.string.flash_force_non_luminescence));
            } else if (flage == FLASH_AUTO_LUMINESCENCE) {
                if (whiteBalance.length() > 0)
                    whiteBalance.append(BR);
                whiteBalance.append(getString(R.string.flash_auto_luminescence));
            }
        }
        TextView flash = mLayout.findViewById(R.id.flash);
        flash.setText(whiteBalance.toString());
        whiteBalance.setLength(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsTablet = getResources().getBoolean(R.bool.is_tablet);
        getParentFragmentManager().getBackStackEntryCount();

        // The same type and id given to newInstance select the group from DataCache.
        mGroup = DataCache.loadList(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE), getArguments().getString(ARGUMENT_ITEM_GROUP_ID));

        // Defaults to true on first creation and is restored from saved state afterwards.
        mIsAutoCheckOn = (savedInstanceState != null) ? savedInstanceState.getBoolean(STATE_KEY_IS_AUTO_CHECK_ON) : true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_local_item_info, parent, false);

        View closeButton = mLayout.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideItemInfo(ANIMATION_DURATION);
            }
        });

        // The item is reloaded by the type and key written in onSaveInstanceState. A panel saved
        // while hidden is hidden again with a zero-length hide animation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_KEY_ITEM_TYPE))
                mItem = (LocalMediaItem) DataCache.loadItem(savedInstanceState.getInt(STATE_KEY_ITEM_TYPE), savedInstanceState.getString(STATE_KEY_ITEM_ID));

            if (savedInstanceState.getBoolean(STATE_KEY_IS_HIDDEN))
                hideItemInfo(0L);

            // Also drops any focus bundle left by onConfigurationChanged when real saved state is
            // present.
            mSavedInstanceState = null;
        }

        if (mItem != null)
            updateItemInfo();

        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Filled only by onConfigurationChanged. Focus goes back to the view with the recorded id
        // once the recreated view exists, and the bundle is then cleared.
        if (mSavedInstanceState != null) {
            View view = getView();
            int focusedId = mSavedInstanceState.getInt(STATE_KEY_FOCUSED_ID, -1);
            if (focusedId != -1) {
                View focused = view.findViewById(focusedId);
                if (focused != null)
                    focused.requestFocus();
            }

            mSavedInstanceState = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any progress dialog under TAG_PROGRESS is dismissed, allowing state loss because pausing
        // may come after state is saved.
        if (!isDetached()) {
            Fragment progress = getParentFragmentManager().findFragmentByTag(TAG_PROGRESS);
            if (progress != null)
                ((ProgressDialogFragment) progress).dismissAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().supportInvalidateOptionsMenu();

        // Recomputes the panel size on every resume, which can follow a configuration change.
        setItemInfoSize(mDirection);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Only a resumed, now-visible fragment is resized; the options menu is refreshed on either
        // change while resumed.
        if (isResumed()) {
            if (!hidden)
                setItemInfoSize(mDirection);

            getActivity().supportInvalidateOptionsMenu();
        }

        if (mListner != null && !hidden)
            mListner.onItemInfoOpenEnd(mListnerId);

        if (mListner != null && hidden)
            mListner.onItemInfoCloseEnd(mListnerId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the type and key are stored; onCreateView reloads the item itself from DataCache.
        if (mItem != null) {
            outState.putInt(STATE_KEY_ITEM_TYPE, mItem.getType());
            outState.putString(STATE_KEY_ITEM_ID, mItem.getKey());
        }

        outState.putBoolean(STATE_KEY_IS_HIDDEN, isHidden());

        outState.putBoolean(STATE_KEY_IS_AUTO_CHECK_ON, mIsAutoCheckOn);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Records the focused view's id, then detaches and reattaches the fragment. The view is
        // re-inflated for the new configuration, and onStart restores focus.
        mSavedInstanceState = new Bundle();

        View focused = getView().findFocus();
        if (focused != null && focused.getId() != -1)
            mSavedInstanceState.putInt(STATE_KEY_FOCUSED_ID, focused.getId());

        getParentFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }

    @Override
    public boolean onBackPressed() {
        boolean backHandled = false;

        // Consumes the back press only while resumed and visible, starting the animated hide.
        if (isResumed() && !isHidden()) {
            hideItemInfo(ANIMATION_DURATION);
            backHandled = true;
        }

        return backHandled;
    }

    @Override
    public void onDialogResult(MessageDialogFragment dialog, int requestCode, int resultCode, Bundle data) {
        // Only result code 0 on the relogin dialog request leads to FragmentUtil.logout.
        if (resultCode == 0) {
            if (requestCode == REQUEST_CODE_DIALOG_ERROR_AUTH_RELOGIN)
                FragmentUtil.logout(getActivity());
        }
    }

    public void setDirection(final String direction) {
        mDirection = direction;
    }

    public void setItemInfo(final int type, final String id) {
        // Loaded item replaces the current one and the text views are refilled at once, so the
        // view must already exist.
        mItem = (LocalMediaItem) DataCache.loadItem(type, id);
        updateItemInfo();
    }

    public void setItemInfoListener(final OnItemInfoListener listner, final int listnerId) {
        mListner = listner;
        mListnerId = listnerId;
    }

    public void clearItemInfo() {
        mItem = null;
        updateItemInfo();
    }

    /**
     * A running hide is detached from mHideAnimator before cancel. Its end callback then sees a
     * different animator and skips the hide transaction.
     */
    public void showItemInfo(final long duration) {
        if (mHideAnimator != null) {
            Animator hideAnimator = mHideAnimator;
            mHideAnimator = null;
            hideAnimator.cancel();
        }

        setItemInfoSize(mDirection);

        getParentFragmentManager().beginTransaction().show(this).commit();

        // Each opening starts at the top of the scroll content.
        ScrollView scrollView = mLayout.findViewById(R.id.scroll);
        scrollView.setScrollY(0);

        // The slide starts offset by the panel's full width or height and ends at 0.
        ObjectAnimator animator = mDirection.equals("from_right_to_left") ?
                ObjectAnimator.ofFloat(mLayout, "translationX", mItemInfoWidth, 0) :
                ObjectAnimator.ofFloat(mLayout, "translationY", mItemInfoHeight, 0);
        animator.setDuration(duration);
        animator.start();
    }

    public void hideItemInfo(final long duration) {
        // Slides from 0 to the panel size on the axis chosen by setItemInfoSize.
        ObjectAnimator animator = (mItemInfoWidth != 0) ?
                ObjectAnimator.ofFloat(mLayout, "translationX", 0, mItemInfoWidth) :
                ObjectAnimator.ofFloat(mLayout, "translationY", 0, mItemInfoHeight);
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ends from stale or cancelled hides are ignored; only the current hide commits
                // the fragment hide, which then triggers onHiddenChanged.
                if (mHideAnimator != animation)
                    return;
                mHideAnimator = null;
                getParentFragmentManager().beginTransaction().hide(LocalItemInfoFragment.this).commitAllowingStateLoss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mHideAnimator = animator;
        animator.start();
    }

}
