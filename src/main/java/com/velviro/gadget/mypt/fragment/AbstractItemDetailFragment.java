/*
 * Provides the shared base for a single-item detail page with a pager and an info panel. onCreate
 * resolves the group like the list pages and takes the current index from saved state or
 * arguments. The action bar auto-hides: mDismisser hides it and notifies the subclass,
 * dismissActionBar runs it now or later on mHandler, and the menu listener holds off hiding while
 * a menu is open. mHandler is not created here and must be set before any hide is scheduled.
 * setLayoutParams places pager and info panel side by side or stacked according to a string
 * resource.
 */
package com.velviro.gadget.mypt.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.R;
import com.velviro.gadget.mypt.datastore.DataCache;
import com.velviro.gadget.mypt.view.ItemViewPager;

import app.util2.UploadServiceHelper;

import app.model2.MediaObject;

import album.model.AlbumList;

public abstract class AbstractItemDetailFragment extends Fragment {

    public static final String ARGUMENT_ITEM_GROUP_ID = "ARGUMENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_ITEM_GROUP_TYPE = "ARGUMENT_ITEM_GROUP_TYPE";
    public static final String ARGUMENT_ITEM_ID = "ARGUMENT_ITEM_ID";
    public static final String ARGUMENT_ITEM_INDEX = "ARGUMENT_ITEM_INDEX";
    public static final String ARGUMENT_PARENT_ITEM_GROUP_ID = "ARGUMENT_PARENT_ITEM_GROUP_ID";
    public static final String ARGUMENT_PARENT_ITEM_GROUP_TYPE = "ARGUMENT_PARENT_ITEM_GROUP_TYPE";

    MediaObject mGroup;
    AlbumList album;
    int mIndex;
    int mRequestedRotation;
    int mRotation;
    LinearLayout mItemBlock;
    FrameLayout mItemInfo;
    ItemViewPager mPager;
    Handler mHandler;
    Toast mToast;
    ActionMode mActionMode;
    UploadServiceHelper.FileUploadRequest mUploadInfo;
    String selectedItemId;
    int mLastRequestedIndex = -1;
    /**
     * -1 means no slideshow position is pending; onResume applies any other value once and resets
     * it.
     */
    int mSlideShowLastIndex = -1;
    /**
     * Milliseconds, since it is passed as the postDelayed delay.
     */
    static final int ACTION_BAR_DISMISS_TIME = 4000;
    static final int PAGE_MARGIN_IN_DIP = 30;

    final Runnable mDismisser = new Runnable() {
        @Override
        public void run() {
            final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            // Without a support action bar nothing is hidden and dismissActionBarFinished is not
            // called.
            if (actionBar == null) {
                return;
            } else {
                actionBar.hide();
            }
            dismissActionBarFinished();
        }
    };

    final ActionBar.OnMenuVisibilityListener mOnMenuVisibilityListener = new ActionBar.OnMenuVisibilityListener() {
        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
            // Any pending hide is cancelled while a menu is shown; closing it starts a fresh 4000
            // ms countdown.
            mHandler.removeCallbacks(mDismisser);
            if (!isVisible) dismissActionBar(ACTION_BAR_DISMISS_TIME);
        }
    };

    /**
     * A delay of 0 cancels pending hides and hides synchronously; a nonzero delay adds a post
     * without removing earlier ones.
     */
    void dismissActionBar(int delay) {
        if (delay == 0) {
            mHandler.removeCallbacks(mDismisser);
            mDismisser.run();
        } else {
            mHandler.postDelayed(mDismisser, delay);
        }
    }

    public abstract void dismissActionBarFinished();
    public abstract boolean isNetwork();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the arrangement so it follows item_info_direction for the new configuration.
        setLayoutParams();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Here a missing type argument reads as 0 for the cache lookup, while the fallback album
        // still defaults to ViewType.Album.
        mGroup = DataCache.loadList(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE), getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
        if (mGroup == null) {
            album = AlbumList.of(AlbumList.ViewType.fromOrdinal(getArguments().getInt(ARGUMENT_ITEM_GROUP_TYPE, AlbumList.ViewType.Album.ordinal())), getArguments().getString(ARGUMENT_ITEM_GROUP_ID));
        }
        // A saved index takes priority, so the page shown before recreation wins over the index
        // passed in.
        mIndex = savedInstanceState != null ? savedInstanceState.getInt("STATE_KEY_ITEM_INDEX") : getArguments().getInt(ARGUMENT_ITEM_INDEX);
        mUploadInfo = (savedInstanceState != null && savedInstanceState.getParcelable("STATE_KEY_UPLOAD_INFO") != null) ? (UploadServiceHelper.FileUploadRequest) savedInstanceState.getParcelable("STATE_KEY_UPLOAD_INFO") : null;

        // Null when no item id was passed.
        selectedItemId = getArguments().getString(ARGUMENT_ITEM_ID, null);

        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops every pending message, including a scheduled mDismisser, so nothing hides the
        // action bar while paused.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity)getActivity()).getSupportActionBar().addOnMenuVisibilityListener(mOnMenuVisibilityListener);

        setupActionBar(((AppCompatActivity)getActivity()).getSupportActionBar());

        // The slideshow's last position is copied to both mIndex and the pager, then reset so it
        // is applied only once.
        if (mSlideShowLastIndex != -1) {
            mIndex = mSlideShowLastIndex;
            mPager.setCurrentItem(mSlideShowLastIndex);
            mSlideShowLastIndex = -1;

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("STATE_KEY_ITEM_INDEX", mIndex);
        if (mUploadInfo != null) outState.putParcelable("STATE_KEY_UPLOAD_INFO", mUploadInfo);
    }

    private void setupActionBar(ActionBar actionBar) {
        // SHOW_CUSTOM is in the mask but not the options, so home, up and title are turned on and
        // any custom view is turned off.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    void setLayoutParams() {
        // "from_right_to_left" puts pager and info side by side with the pager at 0 width; any
        // other value stacks them with the pager at 0 height, while the info panel wraps its
        // content in both cases.
        if (getResources().getString(R.string.item_info_direction).equals("from_right_to_left")) {
            mItemBlock.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mPager.getLayoutParams();
            param.width = 0;param.height = LinearLayout.LayoutParams.MATCH_PARENT;
            mPager.setLayoutParams(param);

            LinearLayout.LayoutParams infoParam = (LinearLayout.LayoutParams) mItemInfo.getLayoutParams();
            infoParam.width = LinearLayout.LayoutParams.WRAP_CONTENT;infoParam.height = LinearLayout.LayoutParams.MATCH_PARENT;
            mItemInfo.setLayoutParams(infoParam);

        } else {
            mItemBlock.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mPager.getLayoutParams();
            param.width = LinearLayout.LayoutParams.MATCH_PARENT;param.height = 0;
            mPager.setLayoutParams(param);

            LinearLayout.LayoutParams infoParam = (LinearLayout.LayoutParams) mItemInfo.getLayoutParams();
            infoParam.width = LinearLayout.LayoutParams.MATCH_PARENT;infoParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            mItemInfo.setLayoutParams(infoParam);
        }
    }
}
