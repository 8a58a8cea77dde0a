/*
 * Tracks two flags for a page fragment, whether it is resumed and whether it is the current page,
 * and fires onResumeCurrentPage and onPauseCurrentPage as they change together. setCurrentPage
 * switches the page flag, while onResume and onPause switch the resumed flag. When the fragment
 * was recreated from saved state, onResume also runs onRestoredResume, which ends the action mode
 * and dismisses dialogs kept under two fixed tags. Subclasses get helpers that find and dismiss
 * dialogs in the parent fragment manager, including the one tagged TAG_PROGRESS.
 */
package com.velviro.gadget.mypt.fragment;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velviro.gadget.mypt.fragment.dialog.ProgressDialogFragment;

public abstract class TabFragment extends Fragment {
    private boolean mIsCurrentPage;
    private boolean mResumed;
    /**
     * Set in onCreate from whether saved state exists, and cleared by onRestoredResume, so restore
     * handling runs on the first resume only unless setIsRestoreFragment sets it again.
     */
    private boolean isRestoreFragment = false;
    /**
     * Created in an instance initializer, so every instance gets its own progress dialog before
     * the constructor body runs.
     */
    protected ProgressDialogFragment progressDialog;
    {progressDialog = ProgressDialogFragment.newInstance(this, 1); }

    /**
     * Runs after onResume has returned, so it checks mResumed and the current page again in case
     * onPause or a page change came first.
     */
    private final Runnable mOnVisibleDispacher = new Runnable() {
        @Override public void run() {
            if (!mResumed || !mIsCurrentPage) {
                return;
            }
            onResumeCurrentPage();
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * dispatcher runs on that thread.
     */
    private final Handler mHandler = new Handler();

    protected TabFragment() {
    }

    public boolean isCurrentPage() {
        return mIsCurrentPage;
    }

    protected boolean resumed() {
        return mResumed;
    }

    /**
     * 対象Fragment内のActionModeを終わらせる
     */
    protected void finishActionMode() {
        //do nothing
    }

    protected boolean isRestoreFragment() {
        return isRestoreFragment;
    }

    protected void setIsRestoreFragment(boolean isRestoreFragment) {
        this.isRestoreFragment = isRestoreFragment;
    }

    public void setCurrentPage(boolean isCurrentPage) {
        // A repeat call with the same value returns here, so the page callbacks fire only on a
        // real change.
        if (mIsCurrentPage == isCurrentPage) {
            return;
        }
        mIsCurrentPage = isCurrentPage;
        // While not resumed only the flag is stored; onResume posts the dispatcher later if this
        // page is current.
        if (!mResumed) {
            return;
        }
        if (isCurrentPage) {
            // Cancels a dispatcher still pending from onResume, so onResumeCurrentPage is not
            // called twice for the same resume.
            mHandler.removeCallbacks(mOnVisibleDispacher);
            onResumeCurrentPage();
        } else {
            onPauseCurrentPage();
            finishActionMode();
        }
    }

    protected void onResumeCurrentPage() {

    }

    protected void onPauseCurrentPage() {

    }

    protected void onRestoredResume() {
        // Cleared first so a later resume does not repeat this cleanup.
        isRestoreFragment = false;
        finishActionMode();
        dismissDialogByTag("TAG_KEEP_ACTION_MODE");
        dismissDialogByTag("TAG_KEEP_ACTION_MODE_IN_SELECT_ALBUM_DIALOG");
    }

    protected void dismissDialogByTag(String tag) {
        Fragment targetFragment = getParentFragmentManager()
                .findFragmentByTag(tag);
        if (targetFragment == null) {
            return;
        }
        // A fragment under the tag that is not a dialog is left alone.
        if (!(targetFragment instanceof DialogFragment)) {
            return;
        }
        DialogFragment dialog = (DialogFragment) targetFragment;
        if (!dialog.isDetached()) {
            dialog.dismiss();
        }
    }

    protected void hideProgressDialog() {
        FragmentUtil.dismissDialogFragment(getParentFragmentManager(),
                "TAG_PROGRESS");
    }

    protected boolean isShowProgressDialog() {
        if (getParentFragmentManager().findFragmentByTag("TAG_PROGRESS")
                == null) {
            return false;
        } else {
            // The cast assumes any fragment under TAG_PROGRESS is a DialogFragment.
            DialogFragment dialog = (DialogFragment) getParentFragmentManager()
                    .findFragmentByTag("TAG_PROGRESS");
            return dialog.getShowsDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the fragment is being recreated, which makes onResume run
        // onRestoredResume.
        isRestoreFragment = savedInstanceState != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        if (isCurrentPage()) {
            mHandler.postDelayed(mOnVisibleDispacher, 0);
        }
        if (isRestoreFragment) {
            onRestoredResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        // Only the current page gets onPauseCurrentPage, matching the check in onResume.
        if (isCurrentPage()) {
            onPauseCurrentPage();
        }
    }

}
